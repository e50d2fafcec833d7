/*
 * Growable character buffer whose public chars array holds the data and count the used length.
 * Appends grow the array when needed, and toString copies the first count characters into a new
 * String.
 */
package unnamed;

public final class CharBuilder {
    public char[] chars;
    public int count;

    public CharBuilder(int capacity) {
        this.chars = new char[capacity];
        this.count = 0;
    }

    public final CharBuilder appendString(String value) {
        // A null argument is appended as the four characters "null"; an empty string appends
        // nothing.
        if (value == null) {
            value = "null";
        }
        int len;
        if ((len = value.length()) > 0) {
            int newNeeded;
            if ((newNeeded = this.count + len) > this.chars.length) {
                this.grow(newNeeded);
            }
            value.getChars(0, len, this.chars, this.count);
            this.count = newNeeded;
        }
        return this;
    }

    public final void appendChar(char c) {
        // grow(count) always yields a larger array here, since the new size is at least (length +
        // 1) * 3 / 2.
        if (this.count == this.chars.length) {
            this.grow(this.count);
        }
        this.chars[this.count] = c;

        this.count++;
    }

    public final String toString() {
        return new String(this.chars, 0, this.count);
    }

    private void grow(int minCapacity) {
        // For a length of 10 this gives 33 >> 1 = 16; for length 0 it gives 1. A larger
        // minCapacity wins.
        int newCapacity = ((this.chars.length + 1) * 3) >> 1;
        if (minCapacity > newCapacity) {
            newCapacity = minCapacity;
        }
        char[] oldChars = this.chars;
        char[] newChars = new char[newCapacity];
        System.arraycopy(oldChars, 0, newChars, 0, Math.min(oldChars.length, newCapacity));
        this.chars = newChars;
    }

    public final void setLength(int newLength) {
        if (newLength > this.chars.length) {
            this.grow(newLength);
        }
        // Shrinking only lowers count; growing exposes whatever the array held past the old count,
        // zeros for fresh space.
        this.count = newLength;
    }
}
