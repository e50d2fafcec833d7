package unnamed;

import java.io.Reader;

/**
 * Reader over a string; close drops the reference.
 */
public final class StringCharReader extends Reader {
    private String data;
    private int length;
    private int position;

    public StringCharReader(String str) {
        this.data = str;
        this.length = str.length();
        this.position = 0;
    }

    public final int read(char[] cArr, int i, int i2) {
        int min = Math.min(this.length - this.position, i2);
        if (min > 0) {
            this.data.getChars(this.position, this.position + min, cArr, i);
            this.position += min;
        } else if (i2 > 0) {
            min = -1;
        }
        return min;
    }

    public final void close() {
        this.data = null;
    }
}
