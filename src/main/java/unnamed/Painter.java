/*
 * Static drawing helpers for skinned frames. drawLabel measures its text, shifts the translation
 * to honor RIGHT and BOTTOM anchors, then calls drawScrollbar, which paints the frame and leaves
 * the translation and clip on its inner area so the text drawn afterwards lands inside.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Painter {
    /**
     * Doubled wherever both the top and the bottom strip must be counted.
     */
    private static int borderSize = 3;

    private Painter() {
    }

    public static int getBorderSize() {
        return borderSize;
    }

    /**
     * Draws a skinned frame of the given height and width and leaves the graphics translated and
     * clipped to its inner area; callers draw inside afterwards.
     */
    public static void drawScrollbar(Graphics graphics, int height, int width, int style) {
        // style 1 uses the alternate set of skin parts
        int partOffset = style == 1 ? 4 : 0;
        HtmlElement.fillGradientSpan(graphics, partOffset + 14, 0, width - (borderSize << 1), width, borderSize);
        HtmlElement.fillGradient(graphics, partOffset + 15, 0, borderSize, width - 1, height);
        HtmlElement.fillGradientSpan(graphics, partOffset + 16, height + borderSize, width, width - (borderSize << 1), borderSize);
        // Shifting by borderSize makes y 0 the top of the inner area for the edge lines and for
        // the callers.
        graphics.translate(0, borderSize);
        graphics.setColor(SkinLoader.getSkinColorAt(partOffset + 14));
        graphics.drawLine(0, 0, 0, height);
        graphics.setColor(SkinLoader.getSkinColor(partOffset + 16, 1));
        graphics.drawLine(width - 1, 0, width - 1, height);
        graphics.drawLine(width - 2, height + 1, width - 2, height + 1);
        graphics.clipRect(0, 0, width, height);
    }

    public static void drawLabel(Graphics graphics, String text, int anchor) {
        Font largePlainFont = FontCache.getLargePlainFont();
        graphics.setFont(largePlainFont);
        int stringWidth = largePlainFont.stringWidth(text) + 10;
        int height = largePlainFont.getHeight();
        // 10 pixels of padding give 5 on each side, matching the x of 5 used for drawString.
        int offsetX = (anchor & Graphics.RIGHT) != 0 ? -stringWidth : 0;
        // Bottom anchoring lifts the label by its text height plus both border strips.
        int offsetY = (anchor & Graphics.BOTTOM) != 0 ? -height - (borderSize << 1) : 0;
        // A label that would start above the clip is pushed down to the clip top: height 12 gives
        // offsetY -18, and with clipY -10 aboveClip is -8, so offsetY becomes -10.
        int aboveClip = offsetY - graphics.getClipY();
        if (aboveClip < 0) {
            offsetY -= aboveClip;
        }
        graphics.translate(offsetX, offsetY);
        Painter.drawScrollbar(graphics, height, stringWidth, 1);
        graphics.setColor(0);
        graphics.drawString(text, 5, 0, 0);
    }
}
