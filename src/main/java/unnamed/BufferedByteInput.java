/*
 * Serves single bytes from a 2048-byte array that is refilled with one bulk read from the wrapped
 * stream once every buffered byte has been handed out. The array forms of read go through the
 * single-byte read, so they copy byte by byte and never call the source directly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedByteInput extends InputStream {
    private InputStream source;
    private byte[] buffer = new byte[2048];
    private int count;
    private int bufferPos;

    public BufferedByteInput(InputStream inputStream) {
        if (inputStream == null) {
            throw new NullPointerException();
        }
        this.source = inputStream;
        this.bufferPos = 0;
        this.count = 0;
    }

    public final int read() throws IOException {
        // Refill only when bufferPos has caught up with count; at end of stream count is zeroed so
        // a later call asks the source again.
        if (this.bufferPos == this.count) {
            this.bufferPos = 0;
            int read = this.source.read(this.buffer, 0, this.buffer.length);
            if (read == -1) {
                this.count = 0;
                return -1;
            }
            this.count = read;
        }
        byte[] bArr = this.buffer;
        int i = this.bufferPos;
        this.bufferPos = i + 1;
        // The mask keeps bytes 0x80 to 0xFF positive, so -1 can only mean end of stream.
        return bArr[i] & 255;
    }

    public final int available() {
        // Counts only bytes already buffered, not what the source could still supply.
        return this.count - this.bufferPos;
    }

    public final void close() throws IOException {
        if (this.source != null) {
            this.source.close();
        }
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        for (int pos = off; pos < off + len; pos++) {
            int read = read();
            if (read == -1) {
                // With nothing copied the result is -1; otherwise it is the partial count, e.g.
                // off 4 with the stream ending after two bytes returns 2.
                return pos == off ? -1 : pos - off;
            }
            b[pos] = (byte) read;
        }
        return len;
    }
}
