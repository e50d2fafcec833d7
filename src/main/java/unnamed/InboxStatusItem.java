/*
 * Two-row list item: the first row holds a count with a plural word, or a fixed title when the
 * count is zero or below, and the second a RichText line. layout builds the strings, the second
 * row and the height from MainController.onlineCount and the width. paint only draws what layout
 * last stored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InboxStatusItem extends View {
    private int count;
    private String text;       // e.g. "4 новых сообщения"
    private RichText line;     // второй ряд (с "..." при обрезке)
    private final int fontHeight; // small plain font height
    private int textWidth;     // ширина text для рисования подчёркивания

    public InboxStatusItem() {
        fontHeight = FontCache.getSmallPlainFont().getHeight();
        height = fontHeight;
        width = DeviceInfo.getScreenWidth();
        backColor = 0xffffff;
        spacing = 1;
        // Runs after width is set, because layout derives the available text width from it.
        layout();
    }

    public final synchronized void paint(Graphics g, int selected, boolean isSelected) {
        g.setFont(FontCache.getSmallPlainFont());
        g.setColor(0xff);
        MainScreen main = MainScreen.instance;
        if (main != null) {
            SpriteSheet sheet = main.displayConfig;
            if (sheet != null) {
                MainController.getInstance();
                // Frame 1 of the screen's sheet is drawn at (5, 2) unless requests are pending
                // while the shared list index is non-zero.
                if (!MainController.hasPendingRequests() || ListScreen.sharedIndex == 0) {
                    sheet.draw(g, 1, 5, 2);
                }
            }
        }
        int textX = MainScreen.iconWidth + 5 + 4;
        g.drawString(text, textX, 2, Graphics.TOP | Graphics.LEFT);
        // The underline sits at y = fontHeight, two pixels above the row's text bottom, and spans
        // the textWidth measured in layout.
        g.drawLine(textX, 2 + fontHeight - 2, textX + textWidth, 2 + fontHeight - 2);

        if (!DeviceInfo.touchScreen) {
            SpriteSheet sheet = SpriteSheet.getEmoticons();
            if (sheet != null) {
                // Frame 3 is right-aligned 4 px from the clip edge; on non-touch devices layout
                // reserves frameWidth − 1 pixels of text width for it.
                sheet.draw(g, 3, g.getClipWidth() - sheet.frameWidth - 4, 3);
            }
        }
        RichText ln = line;
        if (ln != null) {
            int dx = MainScreen.iconWidth - 5 + 15 + 3;
            int dy = 2 + fontHeight;
            // Translating lets the RichText paint at its own origin; the reverse translate
            // restores the caller's origin.
            g.translate(dx, dy);
            ln.paint(g, 0, false);
            g.translate(-dx, -dy);
        }
    }

    public final synchronized void layout() {
        count = MainController.onlineCount;
        Font f = FontCache.getSmallPlainFont();
        // Width left after fixed paddings (6+4+5+4) and the icon column of MainScreen.iconWidth.
        int avail = width - 6 - 4 - 5 - 4 - MainScreen.iconWidth;

        if (count > 0) {
            int rightReserve = 0;
            if (!DeviceInfo.touchScreen) {
                SpriteSheet s = SpriteSheet.getEmoticons();
                if (s != null) rightReserve = s.frameWidth - 1;
            }
            text = WapTextUtils.truncateWithEllipsis(
                    count + " " + PluralText.pluralForm(2, count),
                    "", avail - rightReserve, f);

            String dialogName = MainController.getInstance().getStatusText();
            Vector out = new Vector();
            // wrapText returns false when the text did not fit, hence the negation; only the first
            // wrapped line is kept, and "..." after color code 0 marks the cut.
            boolean truncated = !SmileParser.wrapText(dialogName, 0, false, false, true, out, null, avail, null);
            if (out.size() > 0) {
                RichText bi = (RichText) out.firstElement();
                if (truncated) {
                    bi.addColorCode(0);
                    bi.addItem("...");
                }
                line = bi;
            } else {
                line = null;
            }
        } else {
            text = "Я.Онлайн";
            RichText bi = new RichText();
            bi.addColorCode(ColorUtil.defaultColor);
            bi.addItem(WapTextUtils.truncateWithEllipsis("Нет новых сообщений", "", avail - 20, f));
            line = bi;
        }
        // The height is always two font rows plus 4 px, whichever branch ran.
        height = (fontHeight << 1) + 4;
        textWidth = f.stringWidth(text);
    }
}
