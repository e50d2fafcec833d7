/*
 * Performs blocking HTTP requests and returns the whole response body, or null on failure. fetch
 * opens a GET connection, while post wraps its body as one multipart form field named "data" and
 * sends it by POST. Each request first waits until GameCanvas.painted is true and stores the
 * status in responseCode. The body is read to the announced length, or until end of stream when no
 * length is given. Stream and connection are closed on every path.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {

    /**
     * Set to -1 when no connection could be opened; otherwise it holds the status of the last
     * request, including non-200 ones that return null.
     */
    public int responseCode;

    public HttpClient() {
        responseCode = 0;
    }

    public final byte[] fetch(String url) {
        return request(url, null, 0);
    }

    public final byte[] post(String url, byte body[]) {
        // body must not be null, since its length is added to the counter before any request is
        // made. It is counted even if the request later fails.
        ScrollCounter.getInstance().addX(body.length);
        return request(url, body, 1);
    }

    private byte[] request(String url, byte body[], int mode) {
        HttpConnection connection = null;
        InputStream input = null;
        // Polls every 100 ms with no timeout, so a call blocks until the canvas has painted.
        while (!GameCanvas.painted) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) { }
        }

        byte result[];
        OutputStream output;
        int length;
        int count;
        try {
            // Failures while opening or writing are swallowed here. They show up as a null
            // connection, or as an exception when the response code is read, which the outer catch
            // turns into null.
            try {
                if (mode == 1) {
                    byte multipart[] = buildMultipart("data", body);
                    connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", BOUNDARY_HEADER);
                    connection.setRequestProperty("Content-Length", Integer.toString(multipart.length));
                    output = connection.openOutputStream();
                    output.write(multipart);
                    output.close();
                } else {
                    connection = (HttpConnection) Connector.open(url);
                }
            } catch (Exception ex) {

            }
            if (connection == null) {
                responseCode = -1;
                return null;
            }
            responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                return null;
            }
            Thread.yield();
            input = connection.openInputStream();
            if (input == null) {
                return null;
            }
            Thread.yield();
            // HttpConnection.getLength returns -1 when the length is unknown, and that, like 0,
            // sends reading to the growing-array loop below.
            length = (int) connection.getLength();
            if (length > 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 1024));
                byte chunk[] = new byte[1024];
                int total;
                // Each read asks for at most the bytes still due and stops early at end of stream,
                // so a short body returns fewer bytes than announced.
                for (total = 0; total != length;) {
                    count = input.read(chunk, 0, Math.min(chunk.length, length - total));
                    if (count == -1) {
                        break;
                    }
                    buffer.write(chunk, 0, count);
                    total += count;
                }
                result = buffer.toByteArray();

            } else {
                result = new byte[0];
                byte chunk[] = new byte[1024];
                for (count = input.read(chunk); count != -1; count = input.read(chunk)) {
                    // Each chunk reallocates the whole result. For example, three reads of 1024
                    // bytes copy 1024, 2048 and then 3072 bytes.
                    byte grown[] = new byte[result.length + count];
                    System.arraycopy(result, 0, grown, 0, result.length);
                    System.arraycopy(chunk, 0, grown, result.length, count);
                    result = grown;
                }

            }
            return result;
        } catch (Exception ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignore) { }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Builds a single form part with the same boundary that BOUNDARY_HEADER declares. It returns
     * null for null data or when writing fails.
     */
    private static byte[] buildMultipart(String name, byte data[]) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte result[] = null;
        try {
            out.write("--1BEF0A57BE\r\nContent-Disposition: form-data; name=\"".getBytes("UTF-8"));
            out.write(name.getBytes("UTF-8"));
            out.write(quoteBytes);
            out.write(crlfBytes);
            out.write(crlfBytes);
            out.write(data);
            out.write(crlfBytes);
            out.write("--1BEF0A57BE--\r\n".getBytes("UTF-8"));
            result = out.toByteArray();
        } catch (Exception ignore) { }
        return result;
    }

    /**
     * Must name the same boundary string that buildMultipart writes.
     */
    private static final String BOUNDARY_HEADER = "multipart/form-data; boundary=1BEF0A57BE";
    private static final byte quoteBytes[] = { '"' };
    private static final byte crlfBytes[] = { '\r', '\n' };

}
