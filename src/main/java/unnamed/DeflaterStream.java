package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

/**
 * The zlib output side of stream compression (XEP-0138), on JZlib's deflater.
 */
public final class DeflaterStream extends OutputStream {
    /** The zlib flush mode of flush(); 2 (Z_SYNC_FLUSH) sends all data written so far. */
    public int mode;
    private final OutputStream out;
    private final Deflater deflater = new Deflater();
    private final byte[] buf = new byte[512];

    public DeflaterStream(OutputStream out) {
        this.out = out;
        deflater.init(JZlib.Z_DEFAULT_COMPRESSION);
    }

    /**
     * Runs the deflater once into buf and writes what it produced; returns the output count.
     */
    private int deflate(int flush) throws IOException {
        deflater.setOutput(buf, 0, buf.length);
        int err = deflater.deflate(flush);
        // Z_BUF_ERROR means there was no room or nothing to do; it is not treated as a failure.
        if (err != JZlib.Z_OK && err != JZlib.Z_BUF_ERROR && err != JZlib.Z_STREAM_END) {
            throw new IOException("deflate: " + deflater.msg);
        }
        int produced = deflater.next_out_index;
        if (produced > 0) {
            out.write(buf, 0, produced);
        }
        return produced;
    }

    public final void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // The loop runs until every input byte is consumed, so b may be reused once write returns.
        deflater.setInput(b, off, len, false);
        while (deflater.avail_in > 0) {
            deflate(JZlib.Z_NO_FLUSH);
        }
    }

    public final void flush() throws IOException {
        // With the default mode 0 (Z_NO_FLUSH), flush only flushes the underlying stream, and
        // deflated data may stay inside the deflater.
        if (mode != JZlib.Z_NO_FLUSH) {
            // A full buffer may leave more output behind, so the flush is repeated until it isn't.
            while (deflate(mode) == buf.length) {
            }
        }
        out.flush();
    }

    /** Plain bytes written so far. */
    public final long getTotalIn() {
        return deflater.total_in;
    }

    /** Compressed bytes sent so far. */
    public final long getTotalOut() {
        return deflater.total_out;
    }

    public final void close() throws IOException {
        deflater.end();
        // Also closes the underlying stream.
        out.close();
    }
}
