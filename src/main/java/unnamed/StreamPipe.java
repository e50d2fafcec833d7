/*
 * Wraps a stream connection. writeText sends a text buffer at one byte per char under a lock
 * shared by all instances, and readBytes reads only what is already available; both report byte
 * counts to ScrollCounter. After wrapStreams, input goes through a CountingInputStream and output
 * through a DeflaterStream, and the totals in and out are reported instead of raw counts.
 * startAsync closes output, input and connection on a new thread.
 */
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
    /**
     * Shared by every instance and grown to the largest text written so far. It is only touched
     * while lock is held.
     */
    private static byte buffer[] = new byte[512];

    /**
     * Wraps the streams only once; a second call sees the counting stream and returns.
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

    public StreamPipe(StreamConnection connection) throws IOException {
        this.connection = connection;
        input = connection.openInputStream();
        output = connection.openOutputStream();
    }

    public final void writeText(CharBuilder text, boolean encodeUtf8) throws IOException {
        synchronized (lock) {
            CharBuilder encoded = encodeUtf8 ? WapTextUtils.toUtf8(text) : text;
            int length = encoded.count;
            if (length > buffer.length) {
                buffer = new byte[length];
            }
            byte bytes[] = buffer;
            char chars[] = encoded.chars;
            // Keeps only the low byte of each char. With encodeUtf8 the text is first converted by
            // WapTextUtils.toUtf8, so each char then carries a single byte value.
            for (int k = length - 1; k >= 0; k--) {
                bytes[k] = (byte) chars[k];
            }

            output.write(buffer, 0, length);
            if (!(output instanceof DeflaterStream)) {
                ScrollCounter.getInstance().addX(length);
            } else {
                int totalIn = (int) ((DeflaterStream) output).getTotalIn();
                int totalOut = (int) ((DeflaterStream) output).getTotalOut();
                ScrollCounter.getInstance().trackMove(totalIn, totalOut);
            }
            output.flush();
            return;
        }
    }

    public final int readBytes(byte data[]) throws IOException {
        int available = input.available();
        // Returns 0 instead of blocking when nothing is buffered; otherwise it reads up to the
        // smaller of available and data.length.
        if (available == 0) {
            return 0;
        }
        if (available > data.length) {
            available = data.length;
        }
        int count = input.read(data, 0, available);
        if (!(input instanceof CountingInputStream)) {
            ScrollCounter.getInstance().addY(count);
        } else {
            int totalIn = (int) ((CountingInputStream) input).getTotalIn();
            int totalOut = (int) ((CountingInputStream) input).getTotalOut();
            if (count > 0) {
                ScrollCounter.getInstance().trackPointer(totalIn, totalOut);
            }
        }
        return count;
    }

    /**
     * Closes everything on a background thread, then sleeps 500 ms so the close can start before
     * the caller goes on.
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
        } catch (Throwable e) {	}
        try {
            input.close();
        } catch (Throwable e) { }
        try {
            connection.close();
        } catch (Throwable e) { }
    }
}
