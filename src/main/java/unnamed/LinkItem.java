/*
 * Shows one chat Message as wrapped text and extracts what a user can follow from it: http and
 * https URLs first, then phone numbers reduced to digits. The first paint only starts layout
 * through SmileParser; later paints draw the text plus an icon when the message is flagged or
 * marked. Layout height is mirrored into the message's position field, and layout callbacks
 * refresh the chat screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LinkItem extends TextBlock implements LayoutListener {

    public Message item;
    private byte retries;
    private ChatScreen source;

    public LinkItem(Message msg, ChatScreen screen) {
        this.item = msg;
        this.source = screen;
        this.textHeight = msg.position;
    }

    public final Vector getLinks() {
        Vector links = new Vector();
        String text = this.item.text;
        text = extractScheme(text, links, "http://");
        text = extractScheme(text, links, "https://");
        addParts(text, links);
        return links.isEmpty() ? null : links;
    }

    /**
     * Matches are blanked in a same-length copy, keeping indices aligned, so the later phone scan
     * cannot take digits from inside a URL. A URL ends at a space, tab, CR, LF or no-break space
     * (160).
     */
    private static String extractScheme(String text, Vector links, String marker) {
        if (text == null) {
            return null;
        }
        StringBuffer clean = new StringBuffer(text);
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int start = text.indexOf(marker, pos);
            if (start < 0) {
                break;
            }
            int end = start;
            while (end < len) {
                char ch = text.charAt(end);
                if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == 160) {
                    break;
                }
                end++;
            }
            links.addElement(text.substring(start, end));
            for (int i = start; i < end; i++) {
                clean.setCharAt(i, ' ');
            }
            pos = end;
        }
        return clean.toString();
    }

    private static void addParts(String text, Vector links) {
        if (text == null) {
            return;
        }
        int[] match = WapTextUtils.findPhoneNumber(text, 0);
        while (match != null) {
            String number = text.substring(match[0], match[1]);
            number = WapTextUtils.keepDigits(number);
            links.addElement(number);
            match = WapTextUtils.findPhoneNumber(text, match[1] + 1);
        }
    }

    public final int getTextColor() {
        return this.item.getColor();
    }

    public final int getBackgroundColor() {
        return 0xFFFFFF;
    }

    public final void paint(Graphics g, int y, boolean selected) {
        try {
            if (this.lines == null) {
                int maxWidth = this.source.getContentWidth()
                        - SpriteSheet.getSmallIcons().frameWidth;
                SmileParser.getInstance().showMessage(this, maxWidth);
                this.item.hidden = false;
                return;
            }
            super.paint(g, y, selected);
            if (!this.lines.isEmpty()) {
                if (this.item.flagged || this.item.marked) {
                    int lineHeight = ((RichText) this.lines.firstElement()).getHeight();
                    SpriteSheet smallIcons = SpriteSheet.getSmallIcons();
                    int iconX = g.getClipX()
                            + g.getClipWidth()
                            - smallIcons.frameWidth + 2;
                    // Subtraction binds before the shift: line height 20 and frame height 12 give
                    // (20 - 12) >> 1 = 4, centring the icon on the first line.
                    int iconY = lineHeight - smallIcons.frameHeight >> 1;
                    smallIcons.draw(g, this.item.flagged ? 39 : 53, iconX, iconY);
                }
            }
        } catch (Throwable e) {
        }
    }

    protected final void updateHeight() {
        super.updateHeight();
        this.item.position = this.textHeight;
    }

    public final void onLayoutDone(boolean force) {
        this.updateHeight();
        // retries starts at 0, so the first unforced call refreshes; the counter then restarts at
        // 5, so every sixth unforced call refreshes. A forced call skips the decrement and
        // refreshes at once.
        if (force || --this.retries < 0) {
            this.retries = 5;
            ChatScreen.refreshScreen();
        }
    }
}
