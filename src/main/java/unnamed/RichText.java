/*
 * Lays out one row of mixed items from left to right: strings, Integer control codes, images and
 * nested views. A code whose high byte is 0 draws a frame of the host sprite sheet. Other codes
 * change the color, alignment, underline, bold, italic, strike, skip or run-coloring state for the
 * items that follow. Width and height are cached in the inherited fields, and every addItem or
 * setItem clears them so the next query recomputes them from the items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichText extends View {
    /**
     * Used for row height and for run-colored text. Plain text is drawn with a bold or italic font
     * from FontCache instead.
     */
    protected Font font;
    /**
     * Sprite sheet whose frames the code-0 items draw. Without it, those items draw nothing.
     */
    private SpriteSheet host;
    public boolean highlighted;
    /**
     * Items in paint order. Null slots, such as those left when setItem grows the vector, are
     * skipped.
     */
    public final Vector items;
    public int startX;
    /**
     * Item indices that get a highlight background while the row has focus.
     */
    private Vector highlightIndices;

    public RichText() {
        font = FontCache.getMediumPlainFont();
        highlighted = false;
        startX = 0;
        highlightIndices = new Vector();
        items = new Vector();
        backColor = 16777215;
        padding = 0;
    }

    public RichText(SpriteSheet host) {
        this();
        this.host = host;
    }

    private int getHostWidth() {
        return host == null ? 0 : host.frameWidth;
    }

    // Integer items carry a control code in the high byte: 0 draws a sprite frame,
    // 0x01 sets the color from the low 24 bits, the others switch text styles.
    public void paint(Graphics g, int index, boolean hasFocus) {
        boolean rightAlign = false;
        boolean underline = false;
        boolean bold = false;
        boolean italic = false;
        boolean wrapped = false;
        boolean strikethrough = false;
        boolean skipText = false;
        // textX is the pen position. Left-aligned items draw at it and then advance it;
        // right-aligned items first move it left by their own width.
        int textX = this.startX;
        // Both offsets centre content vertically, for example a row 20 high with a 14-pixel font
        // gives textY 3.
        int iconY = (getHeight() - (host == null ? 0 : host.frameHeight)) >> 1;
        int textY = (getHeight() - font.getHeight()) >> 1;
        int hostWidth = getHostWidth();
        g.setFont(font);
        int itemCount = items.size();

        for (int i = 0; i < itemCount; ++i) {
            Object item;
            if ((item = items.elementAt(i)) != null) {
                if (item instanceof String) {
                    if (!skipText) {
                        String text = (String) item;
                        int textLength;
                        int j;
                        char ch;
                        int runEnd;
                        int substringLength;
                        if (wrapped) {
                            // The index parameter is reused to hold the color in effect, so each
                            // run can take its color from it and the color can be restored
                            // afterwards.
                            index = g.getColor();
                            runEnd = 0;

                            // Draws runs of characters sharing the same high byte; non-Latin-1 runs get a remapped color
                            for (int pos = 0; pos < text.length(); pos = runEnd) {
                                runEnd = pos;
                                ch = text.charAt(pos);
                                textLength = text.length();

                                // A run ends at the first character whose high byte differs from
                                // that of the run's first character. For "ab", then two Cyrillic
                                // letters, then "c", the runs are "ab", the two letters, and "c".
                                for (; runEnd < textLength; ++runEnd) {
                                    j = ch & '\uff00';
                                    if (j != (text.charAt(runEnd) & '\uff00')) {
                                        break;
                                    }
                                }

                                // Runs of characters above 255 get a color from
                                // ColorUtil.remapColor, while Latin-1 runs keep the saved color.
                                // Runs are measured with this.font, not with a bold or italic
                                // font.
                                if (ch > 255) {
                                    g.setColor(ColorUtil.remapColor(index));
                                } else {
                                    g.setColor(index);
                                }

                                substringLength = font.substringWidth(text, pos, runEnd - pos);
                                if (rightAlign) {
                                    textX -= substringLength;
                                }

                                g.drawSubstring(text, pos, runEnd - pos, textX, textY, Graphics.TOP | Graphics.LEFT);
                                if (!rightAlign) {
                                    textX += substringLength;
                                }
                            }

                            g.setColor(index);
                        } else {
                            // An item is highlighted only when its index is in highlightIndices
                            // and the row has focus.
                            boolean isHighlighted =
                                    highlightIndices.contains(new Integer(i)) && hasFocus;
                            substringLength = 0;
                            // The width comes from the same styled font that draws the text, so
                            // right-aligned text ends exactly at the previous textX.
                            textLength = FontCache.getStyledFont(bold, italic).stringWidth(text);
                            if (rightAlign) {
                                textX -= textLength;
                            }

                            Font savedFont = g.getFont();
                            Font styledFont = FontCache.getStyledFont(bold, italic);
                            g.setFont(styledFont);
                            // In strikethrough mode the current color is saved in j. A highlighted
                            // item first gets a filled box, then its text is drawn white;
                            // otherwise the text uses color 254.
                            if (strikethrough) {
                                j = g.getColor();
                                if (isHighlighted) {
                                    g.setColor(3238597);
                                    g.fillRect(textX - 1, textY, textLength + 2, styledFont.getHeight());
                                }

                                g.setColor(isHighlighted ? 16777215 : 254);
                            } else {
                                j = substringLength;
                            }

                            g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
                            if (underline || strikethrough) {
                                // Underline and strikethrough draw the same line, on the last
                                // pixel row of the font height.
                                substringLength = textY + styledFont.getHeight() - 1;
                                g.drawLine(textX, substringLength, textX + textLength, substringLength);
                            }

                            if (!rightAlign) {
                                textX += textLength;
                            }

                            // The previous font comes back, so later items and run-colored text do
                            // not inherit bold or italic.
                            g.setFont(savedFont);
                            if (strikethrough) {
                                g.setColor(j);
                            }
                        }
                    }
                } else {
                    int code;
                    if (item instanceof Integer) {
                        // The switch looks only at the high byte. For a sprite item the whole
                        // value, whose high byte is 0, is the frame number.
                        switch ((code = ((Integer) item).intValue()) & -16777216) {
                            case 0:
                                if (this.host != null) {
                                    if (rightAlign) {
                                        // For right alignment, the frame and its gap are reserved
                                        // before drawing, so the frame ends 2 pixels left of the
                                        // previous textX.
                                        textX -= hostWidth + 2;
                                    }

                                    this.host.draw(g, code, textX, iconY);
                                    if (!rightAlign) {
                                        textX += hostWidth + 2;
                                    }
                                }
                                break;
                            case 16777216:
                                g.setColor(code & 16777215);
                                break;
                            case 33554432:
                                rightAlign = true;
                                // From here on, items stack leftward from the right edge of the
                                // clip. With a clip width of 176, a 40-pixel string draws at x
                                // 135.
                                textX = g.getClipWidth() - 1;
                                break;
                            case 50331648:
                                underline = !underline;
                                break;
                            case 67108864:
                                wrapped = true;
                                break;
                            case 83886080:
                                wrapped = false;
                                break;
                            case 100663296:
                                // Draws a thin rectangle outline across the row's vertical middle,
                                // spanning almost the whole clip width.
                                g.drawRect(0, (getHeight() >> 1) - 1, g.getClipWidth() - 2, 2);
                                break;
                            case 117440512:
                                bold = !bold;
                                break;
                            case 134217728:
                                italic = !italic;
                                break;
                            case 150994944:
                                strikethrough = !strikethrough;
                                break;
                            case 167772160:
                                // While skipText is on, strings are neither drawn nor, in
                                // getWidth, measured; all other items still draw.
                                skipText = !skipText;
                        }
                    } else if (item instanceof ImageItem) {
                        boolean needsHighlight =
                                highlightIndices.contains(new Integer(i)) && hasFocus;
                        ImageItem image = (ImageItem) item;
                        code = (getHeight() - image.getHeight()) >> 1;
                        // Right-aligned, the image ends at textX, as text and sprites do.
                        if (rightAlign) {
                            textX -= image.getWidth();
                        }
                        int oldColor = 0;
                        if (needsHighlight) {
                            oldColor = g.getColor();
                            g.setColor(3238597);
                            g.fillRect(textX - 2, code - 2, image.getWidth() + 4, image.getHeight() + 4);
                        }

                        g.translate(0, code);
                        image.paint(g, textX, false);
                        g.translate(0, -code);
                        if (!rightAlign) {
                            textX += image.getWidth();
                        }
                        if (needsHighlight) {
                            g.setColor(oldColor);
                        }
                    } else if (item instanceof View) {
                        int oldClipX = g.getClipX();
                        int oldClipY = g.getClipY();
                        int oldClipWidth = g.getClipWidth();
                        int oldClipHeight = g.getClipHeight();
                        ((View) item).paint(g, 0, false);
                        // A nested view may change the clip, so the saved clip is set again.
                        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    }
                }
            }
        }

    }

    public final int getWidth() {
        // A positive width is returned as cached. A value of 0, set by addItem and setItem,
        // triggers a new sum.
        if (width > 0) {
            return width;
        } else {
            // The sum starts at 1 and measures every string with the plain styled font, whatever
            // bold or italic codes appear.
            int totalWidth = 1;
            int hostWidth = getHostWidth();
            int count = items.size();
            boolean skipText = false;
            Font plainFont = FontCache.getStyledFont(false, false);

            for (int i = 0; i < count; ++i) {
                Object item;
                if ((item = items.elementAt(i)) != null) {
                    if (item instanceof String) {
                        if (!skipText) {
                            totalWidth += plainFont.stringWidth((String) item);
                        }
                    } else if (item instanceof Integer && host != null) {
                        switch (((Integer) item).intValue() & -16777216) {
                            case 0:
                                // as painted: the frame width plus a 2-pixel gap
                                totalWidth += hostWidth + 2;
                                break;
                            case 167772160:
                                skipText = !skipText;
                        }
                    } else if (item instanceof ImageItem) {
                        totalWidth += ((ImageItem) item).getWidth();
                    }
                }
            }

            // Example: a 12-pixel string plus one sprite code with 16-pixel frames gives 1 + 12 +
            // 18 = 31.
            width = totalWidth;
            return totalWidth;
        }
    }

    public final void setItem(Object item, int index) {
        width = 0;
        height = 0;
        // Growing the vector fills the gap with nulls, which paint, getWidth and getHeight all
        // skip.
        if (index >= items.size()) {
            items.setSize(index + 1);
        }

        items.setElementAt(item, index);
    }

    public final int getHeight() {
        // Height is cached like width. It stays 0, and is recomputed on every call, while no item
        // adds any height.
        if (height != 0) {
            return height;
        } else {
            int count = items.size();

            for (int i = 0; i < count; ++i) {
                int itemHeight = 0;
                Object item;
                if ((item = items.elementAt(i)) != null) {
                    if (item instanceof String) {
                        itemHeight = font.getHeight();
                    } else if (item instanceof Integer) {
                        // Only sprite codes have height: the frame height plus 4, or 4 with no
                        // host. All other codes add 0.
                        if ((((Integer) item).intValue() & -16777216) == 0) {
                            itemHeight = host == null ? 4 : host.frameHeight + 4;
                        }
                    } else if (item instanceof View) {
                        itemHeight = ((View) item).getHeight();
                    }

                    // The row takes the height of its tallest item, for example a 16-pixel font
                    // and a 16-pixel sprite frame give 20.
                    if (itemHeight > height) {
                        height = itemHeight;
                    }
                }
            }

            return height;
        }
    }

    public final void addItem(Object item) {
        width = 0;
        height = 0;
        items.addElement(item);
    }

    /**
     * The value is stored unchanged. A code below 0x01000000 is a sprite frame number; higher
     * codes are control codes.
     */
    public final void addCode(int code) {
        addItem(new Integer(code));
    }

    /**
     * color must fit in 24 bits, because higher bits change the control byte. For example, a color
     * of 0x02000000 turns the item into the underline code 0x03000000.
     */
    public final void addColorCode(int color) {
        addItem(new Integer(16777216 | color));
    }

    public final void toggleUnderline() {
        addItem(new Integer(50331648));
    }

    public final void toggleBold() {
        addItem(new Integer(117440512));
    }

    public final void toggleItalic() {
        addItem(new Integer(134217728));
    }

    public final void toggleStrike() {
        addItem(new Integer(150994944));
    }

    /**
     * Besides setting the public highlighted flag, this appends the same toggle code that flips
     * skipText in paint.
     */
    public final void setWrapped() {
        highlighted = true;
        addItem(new Integer(167772160));
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y, boolean sameItem) {
    }
}
