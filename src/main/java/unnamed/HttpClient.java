package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {

    public int responseCode;

    public HttpClient() {
        responseCode = 0;
    }

    public final byte[] fetch(String s) {
        return request(s, null, 0);
    }

    public final byte[] post(String s, byte abyte0[]) {
        ScrollCounter.getInstance().addX(abyte0.length);
        return request(s, abyte0, 1);
    }

    private byte[] request(String s, byte abyte0[], int i) {
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        // Blocks every request until the display has been painted at least once.
        while (!GameCanvas.painted) {
            try {
                Thread.sleep(100L);
            } catch (Exception exception2) { }
        }

        byte abyte2[];
        OutputStream outputstream;
        int k;
        int i1;
        try {
            try {
                // Mode 1 sends the body as multipart POST; any other mode is a plain open with no
                // body.
                if (i == 1) {
                    byte abyte1[] = buildMultipart("data", abyte0);
                    httpconnection = (HttpConnection) Connector.open(s, 3, true);
                    httpconnection.setRequestMethod("POST");
                    httpconnection.setRequestProperty("Content-Type", BOUNDARY_HEADER);
                    httpconnection.setRequestProperty("Content-Length", Integer.toString(abyte1.length));
                    outputstream = httpconnection.openOutputStream();
                    outputstream.write(abyte1);
                    outputstream.close();
                } else {
                    httpconnection = (HttpConnection) Connector.open(s);
                }
            } catch (Exception ex) {

            }
            // An exception while opening leaves the connection null, reported as response code -1.
            if (httpconnection == null) {
                responseCode = -1;
                return null;
            }
            responseCode = httpconnection.getResponseCode();
            if (responseCode != 200) {
                return null;
            }
            Thread.yield();
            inputstream = httpconnection.openInputStream();
            if (inputstream == null) {
                return null;
            }
            Thread.yield();
            k = (int) httpconnection.getLength();
            // With a known length, reading stops at exactly that many bytes or at early end of
            // stream.
            if (k > 0) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(Math.min(k, 1024));
                byte abyte3[] = new byte[1024];
                int j1;
                for (j1 = 0; j1 != k;) {
                    i1 = inputstream.read(abyte3, 0, Math.min(abyte3.length, k - j1));
                    if (i1 == -1) {
                        break;
                    }
                    bytearrayoutputstream.write(abyte3, 0, i1);
                    j1 += i1;
                }
                abyte2 = bytearrayoutputstream.toByteArray();

            } else {
                // Unknown length: the array is regrown on every read, so large bodies copy
                // quadratically.
                abyte2 = new byte[0];
                byte abyte3[] = new byte[1024];
                for (i1 = inputstream.read(abyte3); i1 != -1; i1 = inputstream.read(abyte3)) {
                    int k1 = i1;
                    byte abyte4[] = abyte3;
                    byte abyte5[] = abyte2;
                    byte abyte6[] = new byte[abyte2.length + k1];
                    System.arraycopy(abyte5, 0, abyte6, 0, abyte5.length);
                    System.arraycopy(abyte4, 0, abyte6, abyte5.length, k1);
                    abyte2 = abyte6;
                }

            }
            return abyte2;
        } catch (Exception ex) {
            return null;
        } finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (Exception ignore) { }
            }
            if (httpconnection != null) {
                try {
                    httpconnection.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Null body gives null; an encoding failure also returns null.
     */
    private static byte[] buildMultipart(String s, byte abyte0[]) {
        if (abyte0 == null) {
            return null;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte1[] = null;
        try {
            bytearrayoutputstream.write("--1BEF0A57BE\r\nContent-Disposition: form-data; name=\"".getBytes("UTF-8"));
            bytearrayoutputstream.write(s.getBytes("UTF-8"));
            bytearrayoutputstream.write(quoteBytes);
            bytearrayoutputstream.write(crlfBytes);
            bytearrayoutputstream.write(crlfBytes);
            bytearrayoutputstream.write(abyte0);
            bytearrayoutputstream.write(crlfBytes);
            // The closing delimiter must use the same boundary as BOUNDARY_HEADER.
            bytearrayoutputstream.write("--1BEF0A57BE--\r\n".getBytes("UTF-8"));
            abyte1 = bytearrayoutputstream.toByteArray();
        } catch (Exception ignore) { }
        return abyte1;
    }

    private static final String BOUNDARY_HEADER = "multipart/form-data; boundary=1BEF0A57BE";
    private static final byte quoteBytes[] = { '"' };
    private static final byte crlfBytes[] = { '\r', '\n' };

}
