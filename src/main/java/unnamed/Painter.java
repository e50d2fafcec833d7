package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Painter {
    private static int borderSize = 3;

    private Painter() {
    }

    public static int getBorderSize() {
        return borderSize;
    }

    /**
     * Draws a skinned frame of height i and width i2 and leaves the graphics translated and
     * clipped to its inner area; callers draw inside afterwards.
     */
    public static void drawScrollbar(Graphics graphics, int i, int i2, int i3) {
        // style 1 uses the alternate set of skin parts
        int i4 = i3 == 1 ? 4 : 0;
        HtmlElement.fillGradientSpan(graphics, i4 + 14, 0, i2 - (borderSize << 1), i2, borderSize);
        HtmlElement.fillGradient(graphics, i4 + 15, 0, borderSize, i2 - 1, i);
        HtmlElement.fillGradientSpan(graphics, i4 + 16, i + borderSize, i2, i2 - (borderSize << 1), borderSize);
        graphics.translate(0, borderSize);
        graphics.setColor(SkinLoader.getSkinColorAt(i4 + 14));
        graphics.drawLine(0, 0, 0, i);
        graphics.setColor(SkinLoader.getSkinColor(i4 + 16, 1));
        graphics.drawLine(i2 - 1, 0, i2 - 1, i);
        graphics.drawLine(i2 - 2, i + 1, i2 - 2, i + 1);
        graphics.clipRect(0, 0, i2, i);
    }

    public static void drawLabel(Graphics graphics, String str, int i) {
        Font largePlainFont = FontCache.getLargePlainFont();
        graphics.setFont(largePlainFont);
        int stringWidth = largePlainFont.stringWidth(str) + 10;
        int height = largePlainFont.getHeight();
        // Flag 8 anchors the label at its right edge, flag 32 at its bottom; the width includes 5
        // pixels of padding on each side.
        int clipY = (i & 8) != 0 ? -stringWidth : 0;
        int i2 = (i & 32) != 0 ? -height - (borderSize << 1) : 0;
        int clipY2 = i2 - graphics.getClipY();
        // Never place the label above the current clip top, so it is pushed down until its top
        // edge is visible.
        if (clipY2 < 0) {
            i2 -= clipY2;
        }
        graphics.translate(clipY, i2);
        Painter.drawScrollbar(graphics, height, stringWidth, 1);
        graphics.setColor(0);
        graphics.drawString(str, 5, 0, 0);
    }
}
