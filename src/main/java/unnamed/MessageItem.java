/*
 * Lays out and paints one row of the mail list, either for a thread or for a single message. A
 * thread row shows its parent name as a prefix and a cached image as its icon; a message row shows
 * sender and subject, with a sprite icon taken from its attachment label. Both constructors fill
 * title, subtitle and icon and then call layout, which splits the text into at most two lines and
 * sets the height. paint only draws those precomputed lines. isMessage selects how the icon is
 * drawn, and unread adds a grey rule along the bottom of the row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents single message item in the chatlog list
 * Knows how to paint itself
 */
public final class MessageItem
        extends View {
    public final boolean isMessage;
    private final String subtitle;
    public boolean unread;

    private String title, icon;

    private boolean truncated;
    private String firstLine, secondLine;
    /**
     * Set only by the message constructor, which uses it as an initial height that layout then
     * replaces.
     */
    private static int lineHeight;
    public Object source;

    public MessageItem(MailThread thread) {
        this.width = DeviceInfo.getScreenWidth();
        // The parent name is truncated in bold to (width - 8) / 2, since subtraction binds before
        // the shift; e.g. width 240 gives 116 px. The thread title is then appended untruncated,
        // and layout does any further cutting.
        this.title = WapTextUtils.truncateWithEllipsis(thread.parent.displayName, "",
                this.width - 8 >> 1, FontCache.getSmallBoldFont()) + " - "
                + thread.title;
        this.subtitle = thread.sender;
        this.icon = thread.parent.iconPath;
        this.backColor = 0xFFFFFF;
        this.isMessage = false;
        // Keeps the thread or mail the row was built from for callers.
        this.source = thread;
        this.spacing = 1;
        this.layout();
    }

    public MessageItem(MailMessage mail) {
        MessageItem.lineHeight = FontCache.getSmallPlainFont().getHeight();
        this.title = mail.sender.getDisplayName() + ": " + mail.subject;
        this.icon = mail.getAttachmentLabel();
        this.source = mail;
        this.height = MessageItem.lineHeight;
        this.width = DeviceInfo.getScreenWidth();
        this.backColor = 0xFFFFFF;
        this.subtitle = mail.firstLine;
        this.isMessage = true;
        this.spacing = 1;
        this.layout();
    }

    private void layout() {
        // Text column width is screen width + 1 - iconWidth; e.g. a 240 px screen and 20 px icons
        // give 221, so the bold title wraps at 203 px.
        int textWidth = DeviceInfo.getScreenWidth() - 4 + 5 - MainScreen.iconWidth;
        Font normal = FontCache.getSmallPlainFont();
        Font bold = FontCache.getSmallBoldFont();
        Vector temp = new Vector();
        // Two lines are used only on portrait screens at least 200 px wide; otherwise the title is
        // cut to a single bold line.
        if (DeviceInfo.screenWidth >= 200 && !DeviceInfo.isLandscape()) {
            WapTextUtils.wrapTextInto(this.title, bold, temp, textWidth - 15 - 3);
            this.firstLine = (String) temp.firstElement();

            if (temp.size() <= 1) {
                this.secondLine = (subtitle == null) ? null :
                        WapTextUtils.truncateWithEllipsis(subtitle, "", textWidth, normal);
                // truncated marks the second line as the plain-font subtitle line rather than a title
                // continuation.
                this.truncated = true;
            } else {
                // The length of the first wrapped line serves as the offset into title for the
                // remainder. The remainder is rewrapped narrower by the width of "...", so the
                // suffix still fits.
                int firstLineChars = ((String) temp.firstElement()).length();
                temp.setSize(0);

                WapTextUtils.wrapTextInto(this.title.substring(firstLineChars), bold, temp, textWidth - 15 - 3
                        - bold.stringWidth("..."));
                // trim drops whitespace left at the break; "..." is appended only when the
                // remainder needed more than one line.
                this.secondLine = ((String) temp.firstElement()).trim();
                if (temp.size() > 1) {
                    this.secondLine = new StringBuffer()
                            .append(this.secondLine)
                            .append("...")
                            .toString();
                }
                this.truncated = false;
            }
        } else {
            WapTextUtils.wrapTextInto(this.title, bold, temp, textWidth - 15 - 3);
            this.firstLine = WapTextUtils.truncateWithEllipsis(this.title, "",
                    textWidth - 15 - 3,
                    bold);
            this.secondLine = null;
        }

        // e.g. bold 14 px and plain 12 px: title plus subtitle gives 14+12+4 = 30; a title alone
        // gives 18, which is raised to the 20 px minimum.
        this.height = Math.max(
                20,
                bold.getHeight() // height of bold (title) text
                        + ((this.secondLine == null) ? 0 : (this.truncated ?
                        normal.getHeight() // height of regular text, if truncated
                        :
                        bold.getHeight())) // height of bold text
                        + 4
        );
    }

    public final void paint(Graphics g, int width, boolean isSelected) {
        Font boldFont = FontCache.getSmallBoldFont();

        // The icon is drawn 5 px left of the icon column width, 2 px from the top.
        int offset = MainScreen.iconWidth - 5;
        g.setFont(boldFont);
        if (this.icon != null) {
            if (isMessage) {
                SpriteCache.drawIcon(g, icon, offset, 2);
            } else {
                Image avatar = ImageCache.getImage(this.icon);
                if (avatar != null) {
                    g.drawImage(avatar, offset, 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Text starts 18 px right of the icon's x.
        offset += 18;

        if (this.firstLine != null) {
            g.drawString(firstLine, offset, 2, Graphics.TOP | Graphics.LEFT);
        }

        // The second line starts directly below the bold first line.
        int lineY = 2 + boldFont.getHeight();
        if (this.secondLine != null) {
            // if truncated, paint in regular font
            if (this.truncated) {
                g.setFont(FontCache.getSmallPlainFont());
            }
            g.drawString(secondLine, offset, lineY, Graphics.TOP | Graphics.LEFT);
            if (this.truncated) {
                lineY += FontCache.getSmallPlainFont().getHeight();
            } else {
                lineY += boldFont.getHeight();
            }
        }

        if (this.unread) {
            // The unread rule starts back at the icon's x and runs to 7 px from the right edge, on
            // the row's last pixel line below marginTop.
            offset -= 18;
            g.setColor(0xDBDBDB);
            g.drawLine(offset, marginTop + height - 1,
                    this.width - 7, marginTop + height - 1);
        }
    }
}
