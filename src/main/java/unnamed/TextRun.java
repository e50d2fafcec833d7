/*
 * Mutable holder pairing a text span's offset and length with a Font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextRun {
    public int offset;
    public int length;
    public String text;
    public Font font;
}
