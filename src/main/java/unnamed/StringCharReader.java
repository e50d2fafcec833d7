/*
 * Reader over a String that copies chars in bulk with getChars and advances position; close drops
 * the string.
 */
package unnamed;

import java.io.Reader;

public final class StringCharReader extends Reader {
    private String data;
    private int length;
    private int position;

    public StringCharReader(String text) {
        this.data = text;
        this.length = text.length();
        this.position = 0;
    }

    public final int read(char[] buffer, int offset, int count) {
        int copied = Math.min(this.length - this.position, count);
        if (copied > 0) {
            this.data.getChars(this.position, this.position + copied, buffer, offset);
            this.position += copied;
        } else if (count > 0) {
            copied = -1;
        }
        return copied;
    }

    public final void close() {
        this.data = null;
    }
}
