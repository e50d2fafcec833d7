package unnamed;

import java.io.Reader;

/**
 * Reads bytes as chars one to one, ISO-8859-1 style, up to limit; callers set limit and position
 * directly.
 */
public final class ByteArrayCharReader extends Reader {
    private final byte[] data;
    public int limit;
    public int position;

    public ByteArrayCharReader(byte[] bArr) {
        this.data = bArr;
        this.limit = 0;
        this.position = 0;
    }

    public final int read(char[] cArr, int i, int i2) {
        // Reads stop at limit, not the array end.
        int min = Math.min(this.limit - this.position, i2);
        if (min > 0) {
            for (int i3 = 0; i3 < min; i3++) {
                cArr[i + i3] = (char) (this.data[this.position + i3] & 255);
            }
            this.position += min;
        } else {
            // -1 marks the end only when chars were requested; a zero-length read returns 0.
            min = i2 > 0 ? -1 : min;
        }
        return min;
    }

    public final void close() {
    }
}
