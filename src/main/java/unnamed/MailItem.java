/*
 * Draws the mail summary row of the main list and recomputes its text and size when the unread
 * count changes. Callers set unreadCount and then call refresh. refresh builds the title, height,
 * text and icon offsets, status text and title width that paint reads. Both methods are
 * synchronized on the item, so a paint does not interleave with a layout update. unreadCount
 * starts at -1, so the first refresh, from the constructor, shows the loading status; 0 shows the
 * other status text, and a positive count shows a pluralised count title.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Mail summary item of the main list
 */
public final class MailItem
        extends View {
    public int unreadCount = -1;
    private String title;

    /**
     * Measured once per item from the small plain font; every height and vertical offset below
     * derives from it.
     */
    private final int lineHeight = FontCache.getSmallPlainFont().getHeight();
    private int textOffset, iconOffset; // Y-axis offsets of the text & icon
    private int titleWidth;
    private String statusText;

    public MailItem() {
        // width must be set before refresh, because the title truncation width is computed from
        // it.
        width = DeviceInfo.getScreenWidth();
        backColor = 0xFFFFFF;
        spacing = 3;
        refresh(false);
    }

    public final synchronized void paint(Graphics g, int width, boolean isSelected) {
        g.setFont(FontCache.getSmallPlainFont());
        g.setColor(0xFF);

        // Paint text & icon
        int top = textOffset + 1;

        MainScreen mainStage = MainScreen.instance;
        if (mainStage != null) {
            SpriteSheet displayConfig = mainStage.displayConfig;

            // The icon (frame 0 at x 5) is skipped only when subscriptions exist and the shared
            // list index is 0.
            if (displayConfig != null && (!FolderManager.hasSubscriptions() || ListScreen.sharedIndex != 0)) {
                displayConfig.draw(g, 0, 5, 1 + iconOffset);
            }
        }
        g.drawString(title, 9 + MainScreen.iconWidth, top, Graphics.LEFT | Graphics.TOP);
        // Underlines the title 2 px above the bottom of its text line, spanning titleWidth as
        // computed at the end of refresh.
        g.drawLine(9 + MainScreen.iconWidth, top + lineHeight - 2, 9 + MainScreen.iconWidth + titleWidth, top + lineHeight - 2);

        SpriteSheet sprite;
        // On non-touch devices, frame 2 of the emoticon sheet is drawn 4 px in from the right clip
        // edge; refresh reserves its width when truncating the title.
        if (!DeviceInfo.touchScreen) {
            if ((sprite = SpriteSheet.getEmoticons()) != null) {
                sprite.draw(g, 2, g.getClipWidth() - sprite.frameWidth - 4, top + 1);
            }
        }

        if (statusText != null) {
            g.setColor(ColorUtil.defaultColor);
            // Status text sits on the second line at iconWidth+13, 4 px right of the title's x.
            g.drawString(statusText,
                    MainScreen.iconWidth - 5 + 15 + 3, top + lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public synchronized void refresh(boolean oneLine) {
        if (unreadCount > 0) {
            Font font = FontCache.getSmallPlainFont();

            int arrowImgWidth = 0;
            SpriteSheet sprite;
            if (!DeviceInfo.touchScreen) {
                if ((sprite = SpriteSheet.getEmoticons()) != null) {
                    arrowImgWidth = sprite.frameWidth - 1;
                }
            }

            // Title width leaves room for margins, the icon column and the arrow image; e.g. width
            // 240, iconWidth 20, arrow 10 gives 240-19-20-10 = 191 px.
            title = WapTextUtils.truncateWithEllipsis(unreadCount + " " +
                            PluralText.pluralForm(1, unreadCount),
                    "", width - 6 - 4 -
                            5 - 4 - MainScreen.iconWidth - arrowImgWidth, font);

            // One-line mode is one text line tall, or two on touch screens for a larger tap
            // target, and carries no status text.
            if (oneLine) {
                if (DeviceInfo.touchScreen) {
                    height = lineHeight << 1;
                } else {
                    height = lineHeight;
                }

                // The row is kept at least iconHeight+3 tall; when it is raised to that minimum,
                // the icon sits at the top.
                if (height < MainScreen.iconHeight + 3) {
                    height = MainScreen.iconHeight + 3;
                    iconOffset = 0;
                } else {
                    // Compute offsets for text and icon
                    iconOffset = Math.max(0, ((height - MainScreen.iconHeight) >> 1) - 1);
                }
                // e.g. height 16 and lineHeight 12 give (4>>1)-1 = 1; when lineHeight equals
                // height, the -1 result is clamped to 0.
                textOffset = Math.max(0, ((height - lineHeight) >> 1) - 1);
                statusText = null;
            } else {
                // Two-line mode with a count still shows the loading status under it.
                height = lineHeight << 1;
                statusText = "Загрузка...";
                textOffset = 0;
            }
        } else {
            title = "Почта";
            height = lineHeight << 1;
            // Status text: 'No new messages' or 'Loading...'
            statusText = unreadCount < 0 ? "Загрузка..." : "Нет новых писем";
            textOffset = 0;
        }
        // Recomputed last, from whichever title was chosen, because paint uses it for the
        // underline length.
        titleWidth = FontCache.getSmallPlainFont().stringWidth(title);
    }
}
