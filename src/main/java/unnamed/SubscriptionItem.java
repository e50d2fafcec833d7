/*
 * Draws the subscriptions summary row and recomputes its layout from unreadCount, using the same
 * scheme as the mail row but with its own icon frames, spacing and status texts. refresh first
 * calls FeedScreen.checkRefresh and then sets the title, height, spacing, offsets, status text and
 * titleWidth that paint reads. Both methods are synchronized on the item. unreadCount defaults to
 * 0, so the constructor's refresh shows the all-read status; a negative count shows loading, and a
 * positive one shows a pluralised count.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SubscriptionItem
        extends View {
    public int unreadCount;
    private String title;

    private final int lineHeight = FontCache.getSmallPlainFont().getHeight();
    private int textOffset, iconOffset; // Y-axis offsets of the text & icon
    private int titleWidth;
    private String statusText;

    public SubscriptionItem() {
        // width must be set before refresh, because the title truncation budget is computed from
        // it.
        width = DeviceInfo.getScreenWidth();
        backColor = 0xFFFFFF;
        refresh(false);
    }

    public final synchronized void paint(Graphics g, int width, boolean isSelected) {
        g.setFont(FontCache.getSmallPlainFont());
        g.setColor(0xFF);

        // Paint text & icon
        int top = 1 + textOffset;
        MainScreen mainStage = MainScreen.instance;
        // Frame 2 at x 4 is drawn whenever a display config exists, with no condition on the list
        // index.
        if (mainStage != null && mainStage.displayConfig != null) {
            mainStage.displayConfig.draw(g, 2, 4, 1 + iconOffset);
        }
        g.drawString(title, MainScreen.iconWidth + 5 + 4, top, Graphics.LEFT | Graphics.TOP);
        // Underline 2 px above the bottom of the title line, spanning titleWidth as computed at
        // the end of refresh.
        g.drawLine(MainScreen.iconWidth + 5 + 4, top + lineHeight - 2, MainScreen.iconWidth + 5 + 4 + titleWidth, top + lineHeight - 2);

        SpriteSheet sprite;
        if (!DeviceInfo.touchScreen) {
            // The right-edge arrow uses frame 4 of the emoticon sheet and appears only on
            // non-touch devices.
            if ((sprite = SpriteSheet.getEmoticons()) != null) {
                sprite.draw(g, 4, g.getClipWidth() - sprite.frameWidth - 4, top + 1);
            }
        }

        if (statusText != null) {
            g.setColor(ColorUtil.defaultColor);
            g.drawString(statusText, MainScreen.iconWidth - 5 + 15 + 3, top + lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public synchronized void refresh(boolean oneLine) {
        // Runs on every refresh, before unreadCount is read.
        FeedScreen.checkRefresh();
        if (unreadCount > 0) {
            Font font = FontCache.getSmallPlainFont();

            int arrowImgWidth = 0;
            SpriteSheet sprite;
            if (!DeviceInfo.touchScreen) {
                if ((sprite = SpriteSheet.getEmoticons()) != null) {
                    arrowImgWidth = sprite.frameWidth - 1;
                }
            }
            // Same budget as the mail row: width minus 19 px of margins, the icon column and the
            // arrow width.
            title = WapTextUtils.truncateWithEllipsis(unreadCount + " " +
                            PluralText.pluralForm(1, unreadCount),
                    "", width - 6 - 4 -
                            5 - 4 -
                            MainScreen.iconWidth -
                            arrowImgWidth, font);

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
                textOffset = Math.max(0, ((height - lineHeight) >> 1) - 1);
                statusText = null;
                // One-line rows use 1 px spacing; two-line rows use 5.
                spacing = 1;
            } else {
                textOffset = 0;
                spacing = 5;
                height = lineHeight << 1;
                statusText = "Загрузка...";
            }
        } else {
            textOffset = 0;
            spacing = 5;
            title = "Подписки";
            height = lineHeight << 1;
            // Only exactly 0 shows the all-read text; a negative count means data is still
            // loading.
            statusText = unreadCount == 0 ? "Все прочитаны" : "Загрузка...";
        }
        // Recomputed last, from whichever title was chosen, for the underline in paint.
        titleWidth = FontCache.getSmallPlainFont().stringWidth(title);
    }
}
