package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class StreamPipe implements Runnable {

    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private static final Object lock = new Object();
    private static byte buffer[] = new byte[512];

    /**
     * Wraps only once: an already counting input means the streams are already wrapped.
     */
    public final void wrapStreams() {
        if (input instanceof CountingInputStream) {
            return;
        } else {
        	input = new CountingInputStream(input);
            output = new DeflaterStream(output);
            ((DeflaterStream) output).mode = 2;
            return;
        }
    }

    public StreamPipe(StreamConnection streamconnection) throws IOException {
        connection = streamconnection;
        input = streamconnection.openInputStream();
        output = streamconnection.openOutputStream();
    }

    /**
     * The shared static buffer is guarded by lock and grows only, never shrinks.
     */
    public final void writeText(CharBuilder charbuffer, boolean flag) throws IOException {
        synchronized (lock) {
            CharBuilder charbuffer1 = flag ? WapTextUtils.toUtf8(charbuffer) : charbuffer;
            int i = charbuffer1.count;
            if (i > buffer.length) {
                buffer = new byte[i];
            }
            byte abyte0[] = buffer;
            char ac[] = charbuffer1.chars;
            for (int k = i - 1; k >= 0; k--) {
                // Each char is truncated to its low byte, so text must already be byte-sized, as
                // after UTF-8 conversion.
                abyte0[k] = (byte) ac[k];
            }

            output.write(buffer, 0, i);
            if (!(output instanceof DeflaterStream)) {
                ScrollCounter.getInstance().addX(i);
            } else {
                int j = (int) ((DeflaterStream) output).getTotalIn();
                int i1 = (int) ((DeflaterStream) output).getTotalOut();
                ScrollCounter.getInstance().trackMove(j, i1);
            }
            output.flush();
            return;
        }
    }

    /**
     * Never blocks: returns 0 when nothing is available and reads at most the array length.
     */
    public final int readBytes(byte abyte0[]) throws IOException {
        int i = input.available();
        if (i == 0) {
            return 0;
        }
        if (i > abyte0.length) {
            i = abyte0.length;
        }
        int j = input.read(abyte0, 0, i);
        if (!(input instanceof CountingInputStream)) {
            ScrollCounter.getInstance().addY(j);
        } else {
            int k = (int) ((CountingInputStream) input).getTotalIn();
            int l = (int) ((CountingInputStream) input).getTotalOut();
            if (j > 0) {
                ScrollCounter.getInstance().trackPointer(k, l);
            }
        }
        return j;
    }

    /**
     * Closing happens on a new thread; the caller waits half a second to give it a head start.
     */
    public final void startAsync() {
        new Thread(this).start();
        try {
			Thread.sleep(500L);
		} catch (Exception ignore) { }
    }

    public final void run() {
        try {
            output.close();
        } catch (Throwable throwable) {	}
        try {
            input.close();
        } catch (Throwable throwable1) { }
        try {
            connection.close();
        } catch (Throwable throwable2) { }
    }
}
