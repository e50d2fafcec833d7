/*
 * Draws a message header block: a top row with the source's icon, its display name cut to fit and
 * a relative date, then the given text wrapped to the block width. The constructor fixes the
 * width, height and wrapped lines once, and paintAt draws from them at the given position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageHeader extends View {

    private String senderName, dateLabel, iconPath;

    private Vector lines;

    public MessageHeader(MailSource source, String text, long timestamp) {
        // Width is the screen width less 2 px on each side and one more; for example, 176 gives
        // 171.
        width = (DeviceInfo.getScreenWidth() - (2 * 2)) - 1;
        Font f = FontCache.getSmallBoldFont();
        // leave room for the date, an ellipsis and the icon
        dateLabel = WapTextUtils.formatRelativeDate(timestamp);
        // ln reserves the date width plus 5, an ellipsis and the 18 px icon column; the name gets
        // the width that is left.
        int ln = f.stringWidth(dateLabel) + 5;
        ln += f.stringWidth("...");
        ln += 18;
        senderName = (source == null ? "" : WapTextUtils.truncateWithEllipsis(source.displayName, "", width - ln, f));
        this.iconPath = (source == null ? null : source.iconPath);
        // now construct the body 
        lines = new Vector();
        WapTextUtils.wrapTextInto(text, f, lines, width);
        // One line for the top row plus the text lines, plus 5. For example, a 14 px font and two
        // text lines give 47, padded below to 51 so the top row is 18 px tall like the icon.
        height = (ln = f.getHeight()) * (lines.size() + 1) + 5;
        if (ln < 18)
            height += (18 - ln);
    }

    public final void paintAt(Graphics g, int x, int y) {

        marginLeft = x;
        marginTop = y;
        Font font = FontCache.getSmallBoldFont();
        g.setFont(font);
        g.setColor(SkinLoader.getSkinColor(26, 1));
        g.fillRect(x, y, width, height);
        // The 3 px gradient ends one pixel above the separator line drawn 2 px from the bottom.
        HtmlElement.fillGradient(g, 29, x, y + height - 3 - 2, width, 3);
        g.setColor(SkinLoader.getSkinColorAt(8));
        g.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
        g.setColor(0x000000);
        Image photo;
        y += 2;
        if (iconPath != null && (photo = ImageCache.getImage(iconPath)) != null)
            g.drawImage(photo, x + 2, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(senderName, x + 2 + 1 + 18, y, Graphics.LEFT | Graphics.TOP);
        if (dateLabel != null)
            g.drawString(dateLabel, x + width - 2, y, Graphics.RIGHT | Graphics.TOP);
        int lineHeight = font.getHeight();
        // This matches the constructor's padding, so the text starts at least 18 px below the top
        // row.
        y += (lineHeight < 18 ? 18 : lineHeight);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x + 2, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
        }
    }
}
