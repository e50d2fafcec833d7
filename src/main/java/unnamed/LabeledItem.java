/*
 * Draws a one-row item: an optional sprite-sheet icon at the left, then text clipped to the area
 * right of it. The row height is the taller of the icon frame and the small font, and both are
 * centred vertically in it. Subclasses supply the icon frame and may override the text. center
 * shifts the whole row right by half of its spare width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class LabeledItem extends View {
    protected int rowHeight;
    protected int iconY;
    protected int textY;
    protected int iconWidth;
    protected SpriteSheet icon;
    private int textShift;
    protected int bold;

    protected abstract int getIconFrame();

    public LabeledItem(SpriteSheet icon) {
        bold = 0;
        this.icon = icon;
        int textHeight = FontCache.getSmallPlainFont().getHeight();
        int iconHeight = 0;
        if (icon != null) {
            iconHeight = icon.frameHeight;
            iconWidth = icon.frameWidth;
        }

        // For example, a 16-pixel icon with a 12-pixel font gives rowHeight 16, iconY 0 and textY
        // 2.
        height = rowHeight = iconHeight > textHeight ? iconHeight : textHeight;
        iconY = (rowHeight - iconHeight) / 2;
        textY = (rowHeight - textHeight) / 2;
        width = DeviceInfo.getScreenWidth();
    }

    public int getBold() {
        return bold;
    }

    protected Font getFont() {
        return getBold() == 0 ? FontCache.getSmallPlainFont() : FontCache.getSmallBoldFont();
    }

    public void paint(Graphics g, int offset, boolean selected) {
        String text = getText();
        g.setFont(getFont());
        g.translate(textShift, 0);
        if (icon != null) {
            icon.draw(g, getIconFrame(), 0, iconY);
        }

        // The clip keeps the text off the icon, and offset scrolls the text left inside that clip.
        g.clipRect(2 + iconWidth,
                0, g.getClipWidth(), rowHeight);
        g.drawString(text,
                2 + iconWidth - offset, textY, Graphics.TOP | Graphics.LEFT);
        g.translate(-textShift, 0);
    }

    public final void center() {
        // With width 176 and a content width of 100, the row shifts right by 38 pixels. Content
        // wider than the row gives no shift.
        textShift = Math.max(0, width - getWidth()) >> 1;
    }

    public final void setBold(boolean bold) {
        this.bold =
                bold ? 1 : 0;
    }

    /**
     * Adds 4 pixels of spacing to the text and icon widths. Any failure while measuring gives 0.
     */
    public int getWidth() {
        try {
            String text;
            return ((text = getText()) == null ? 0
                    : getFont().stringWidth(text)) + iconWidth + 4;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public int getHeight() {
        return rowHeight;
    }

    public final int getBackColor() {
        return 16777215;
    }

    public void onSelect() {
    }

    public String getText() {
        return "";
    }
}
