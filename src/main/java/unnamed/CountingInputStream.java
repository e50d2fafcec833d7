package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * The zlib input side of stream compression (XEP-0138), on JZlib's inflater. Unlike JZlib's own
 * streams, available() counts the inflated bytes ready to read, and read() returns whatever one
 * pass inflates instead of waiting to fill the whole array.
 */
public final class CountingInputStream extends InputStream {
    private final InputStream in;
    private final Inflater inflater = new Inflater();
    private final byte[] inBuf = new byte[512];
    private final byte[] outBuf = new byte[1024];
    private int outPos;
    private int outLimit;
    private boolean eof;

    public CountingInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Inflates the input already received into outBuf; with block set, waits for input until at
     * least one byte is inflated or the stream ends.
     */
    private void inflateMore(boolean block) throws IOException {
        // Loops until some inflated bytes are ready. eof stops further inflating, but bytes
        // already in outBuf stay readable.
        while (outPos == outLimit && !eof) {
            // A pass that filled outBuf may have left inflated bytes in the inflater's window, so the
            // next pass runs before any more input is read.
            if (inflater.avail_in == 0 && outLimit < outBuf.length) {
                // Without block, only what the stream reports as available is read, so available()
                // never waits; when nothing is available it returns with outBuf empty.
                int count = block ? inBuf.length : in.available();
                if (count <= 0) {
                    return;
                }
                if (count > inBuf.length) {
                    count = inBuf.length;
                }
                // Only the bytes actually read go to the inflater.
                count = in.read(inBuf, 0, count);
                if (count < 0) {
                    eof = true;
                    return;
                }
                inflater.setInput(inBuf, 0, count, false);
            }
            inflater.setOutput(outBuf, 0, outBuf.length);
            int err = inflater.inflate(JZlib.Z_SYNC_FLUSH);
            // Each pass starts again at the front of outBuf, which is fully read by then.
            outPos = 0;
            outLimit = inflater.next_out_index;
            // Z_BUF_ERROR only means no progress was possible; it is not a failure, and the loop
            // reads more input.
            if (err == JZlib.Z_STREAM_END) {
                eof = true;
            } else if (err != JZlib.Z_OK && err != JZlib.Z_BUF_ERROR) {
                throw new IOException("inflate: " + inflater.msg);
            }
        }
    }

    public final int available() throws IOException {
        inflateMore(false);
        return outLimit - outPos;
    }

    public final int read() throws IOException {
        inflateMore(true);
        // -1 only at the end of the stream.
        if (outPos == outLimit) {
            return -1;
        }
        return outBuf[outPos++] & 0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        inflateMore(true);
        int count = outLimit - outPos;
        if (count == 0) {
            return -1;
        }
        if (count > len) {
            count = len;
        }
        System.arraycopy(outBuf, outPos, b, off, count);
        outPos += count;
        return count;
    }

    /** Compressed bytes read so far. */
    public final long getTotalIn() {
        return inflater.total_in;
    }

    /** Inflated bytes produced so far. */
    public final long getTotalOut() {
        return inflater.total_out;
    }

    public final void close() throws IOException {
        // Also closes the underlying stream.
        inflater.end();
        in.close();
    }
}
