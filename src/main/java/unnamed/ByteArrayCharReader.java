/*
 * Reader over a byte array that turns each byte from position up to the public limit into a char
 * in the range 0 to 255; limit starts at 0, so nothing is readable until a caller sets it.
 */
package unnamed;

import java.io.Reader;

public final class ByteArrayCharReader extends Reader {
    private final byte[] data;
    public int limit;
    public int position;

    public ByteArrayCharReader(byte[] data) {
        this.data = data;
        this.limit = 0;
        this.position = 0;
    }

    public final int read(char[] buffer, int offset, int length) {
        int count = Math.min(this.limit - this.position, length);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                buffer[offset + i] = (char) (this.data[this.position + i] & 255);
            }
            this.position += count;
        } else {
            // -1 signals exhaustion only when chars were requested; a zero-length request returns
            // the count unchanged.
            count = length > 0 ? -1 : count;
        }
        return count;
    }

    public final void close() {
    }
}
