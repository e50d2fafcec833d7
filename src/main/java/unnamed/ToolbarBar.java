/*
 * Header strip with two modes. In normal mode it shows a presence icon, a speech-bubble box with
 * up to two wrapped lines of the App.settings signature, and the avatar, mapped to commands 10, 0
 * and 1. In image mode it shows a scrolling row of cells: camera and file browse when available
 * (types 2 and 3), then up to three thumbnails from the "avacache" record store (types 4 to 6).
 * selectNext past the avatar enters image mode and selectPrevious from cell 0 leaves it; both then
 * refresh MainScreen's commands.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yandex.mobile.mail.App;

public final class ToolbarBar extends View {
    /**
     * It is static and overwritten each time a bar is built, so every bar shares the last computed
     * cell size.
     */
    public static int itemSize = 48;
    private Vector lines;                              // строки статуса
    private final int iconY;
    private final int bodyHeight;
    private boolean imageMode;
    public int selected = 0;
    private final SpriteSheet iconSprite;              // 1×2 кадра
    /**
     * Raw bytes of the recent images, indexed by type − 4 through getImageData.
     */
    private byte[][] imageData;
    private Image[] images = new Image[0];
    private int itemCount = 3;
    /**
     * Horizontal shift, zero or negative, that keeps the selected image-mode cell visible; it is
     * reset to 0 outside image mode.
     */
    private int scrollOffset = 0;
    private int optionCount = 2;

    public ToolbarBar() {
        // Размеры зависят от высоты малого plain-шрифта
        Font f = FontCache.getSmallPlainFont();
        // Two font rows plus 8 px, forced odd by OR 1: a 15-px font gives 38 | 1 = 39.
        itemSize = ((f.getHeight() << 1) + 4 + 4) | 1;
        height = itemSize;
        width = DeviceInfo.getScreenWidth();
        lines = new Vector(5);
        // Subtraction binds tighter than the shift, so this is (height − 2h) / 2, the top margin
        // centring two text rows: 39 − 30 = 9, shifted to 4.
        iconY = height - 2 * f.getHeight() >> 1;
        bodyHeight = 2 * f.getHeight();
        spacing = 15;
        iconSprite = new SpriteSheet("_injar116", 1, 2);
        updateLines();
        updateColor();
    }

    public final synchronized void paint(Graphics g, int offset, boolean isSelected) {
        Image avatar = MainScreen.avatarImage;
        int screenW = g.getClipWidth();
        // The bar adopts the clip width as its own and rewraps the status lines when it changes.
        if (screenW != width) {
            width = screenW;
            updateLines();
        }

        if (imageMode && isSelected) {
            g.setColor(SkinLoader.getSkinColor(26, 1));
            int cell = this.selected * (itemSize + 3);
            // Example: width 176, itemSize 39, cell 4 gives cell = 168; 168 + 39 > 176, so
            // scrollOffset = 176 − 213 = −37 and the highlight runs from x 136 to 175.
            if (cell + itemSize > width) {
                // Сдвиг влево — выбранная ячейка полностью видна
                scrollOffset = width - (cell + itemSize + 6);
            } else if (cell + scrollOffset < 0) {
                // Ячейка ушла за левый край — сброс прокрутки
                scrollOffset = 0;
            }
            g.fillRect(cell + 2 + 3 + scrollOffset, 0, itemSize, itemSize);
        } else {
            scrollOffset = 0;
        }

        if (imageMode) {
            int x = 5 + scrollOffset;
            int inSize = itemSize - 6;
            g.setColor(0x57CE);
            // Centres a sprite frame within a cell and serves as both the x and y offset.
            int iconOff = itemSize - iconSprite.frameHeight >> 1;
            int origLen = images.length;

            for (int i = 0; i < itemCount; i++) {
                int type = getItemType(i);
                if (type == 3 || type == 2) {
                    // Плейсхолдер: квадрат + значок из iconSprite
                    g.fillRect(x + 3, 3, inSize, inSize);
                    // Frame 0 is drawn for the camera cell and frame 1 for the browse cell.
                    iconSprite.draw(g, type == 2 ? 0 : 1, iconOff + x, iconOff);
                } else {
                    // Миниатюра по центру ячейки
                    try {
                        int idx = type - 4;
                        // Type 4 maps to images[0]. The bounds check skips types beyond the
                        // decoded thumbnails, and a null thumbnail from a failed decode throws and
                        // is caught.
                        if (idx < origLen) {
                            Image img = images[idx];
                            g.drawImage(img, x + (itemSize - img.getWidth()) / 2, (itemSize - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Cells are itemSize wide with 3-px gaps, the same pitch getActionAt uses for hit
                // testing.
                x += 3 + itemSize;
            }
            return;
        }

        // Значок статуса
        SpriteSheet ribbon = SpriteSheet.getSmallIcons();
        if (ribbon != null) {
            g.setColor(isSelected && this.selected == 0 ? SkinLoader.getSkinColor(26, 1) : 0xffffff);
            int iconX = 5 + DeviceInfo.getPlatformVariant();
            int stateY = iconY;
            int barHeight = bodyHeight;
            g.drawLine(iconX - 2, stateY, iconX - 2 + 22 - 3, stateY);
            g.fillRect(iconX - 3, stateY + 1 , 22, barHeight - 2);
            g.drawLine(iconX - 2, stateY + barHeight - 1, iconX - 2 + 22 - 3, stateY + barHeight - 1);
            int frameOff = barHeight - ribbon.frameHeight + 1 >> 1;
            // The presence status is used directly as the frame index; its low 4 bits pick the
            // column and the higher bits the row of the small-icon sheet.
            ribbon.draw(g, MainController.getPresenceStatus(), iconX, frameOff + 3);
        }

        // Avatar
        int avatarX = screenW - itemSize + scrollOffset;
        // scrollOffset is always 0 here, because the image-mode branch returned and the normal
        // branch reset it, so the avatar cell is flush with the right edge.
        if (isSelected && this.selected == 2) {
            g.setColor(SkinLoader.getSkinColor(26, 1));
            g.fillRect(avatarX - 3, 0, itemSize, itemSize);
        }
        if (avatar != null) {
            g.drawImage(avatar, avatarX + (itemSize - avatar.getWidth()) / 2 - 3, 3, Graphics.TOP | Graphics.LEFT);
        } else {
            int inSize = itemSize - 6;
            Image fallback = ImageCache.getScaledImage("_injar505", inSize, inSize);
            if (fallback != null) {
                g.drawImage(fallback, avatarX, 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Status text box
        int textOff = 20 + DeviceInfo.getPlatformVariant();
        g.setColor(isSelected && this.selected == 1 ? SkinLoader.getSkinColor(26, 1) : 0xffffff);
        int boxX = 3 + iconY + 1 + textOff;
        // The box spans from after the icon column to the avatar cell, less padding and the
        // platform variant.
        int boxW = screenW - itemSize - 6 - 6 - 2 - textOff;
        g.drawLine(boxX + 1, iconY, boxX + boxW - 2, iconY);
        g.fillRect(boxX, iconY + 1, boxW, bodyHeight - 2);
        g.drawLine(boxX + 1, iconY + bodyHeight - 1, boxX + boxW - 2, iconY + bodyHeight - 1);
        try {
            g.fillTriangle(boxX + boxW, bodyHeight - 7, boxX + boxW + 7, bodyHeight - 9, boxX + boxW, bodyHeight + 1);
        } catch (Exception ignore) {
        }

        Font f = FontCache.getSmallPlainFont();
        g.setFont(f);
        g.setColor(0x0000000);
        int lineH = f.getHeight();
        int y = iconY + 2 - 2;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 3 + iconY + 2 + 1 + textOff, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
        }
    }

    private static String getStatusText() {
        try {
            return App.settings.getSignature();
        } catch (Exception e) {
            return "";
        }
    }

    public final synchronized void updateLines() {
        try {
            String text = getStatusText();
            if (text.length() > 0) {
                Font f = FontCache.getSmallPlainFont();
                lines.setSize(0);
                // The wrap width keeps room for "..." so the ellipsis added below fits on the
                // second line.
                WapTextUtils.wrapTextInto(text, f, lines,
                        width - itemSize - 6 - 6 - 4 - f.stringWidth("...") - 20 - DeviceInfo.getPlatformVariant());
                // Only two lines fit in bodyHeight, so extra lines are cut and the second line
                // gets "..." appended.
                if (lines.size() > 2) {
                    lines.setSize(2);
                    lines.setElementAt(lines.lastElement() + "...", 1);
                }
            } else {
                lines.removeAllElements();
            }
        } catch (Throwable ignore) {
        }
    }

    public final void updateColor() {
        backColor = SkinLoader.getSkinColor(22, 1);
    }

    /**
     * Entering image mode recounts the options and reloads recent images from storage each time;
     * leaving restores the three normal targets and drops image data. selected is reset to 0
     * either way.
     */
    public final void setImageMode(boolean mode) {
        if (mode) {
            selected = 0;
            try {
                int optionCount = 0;
                this.optionCount = 0;
                if (CameraCanvas.isSnapshotSupported()) {
                    optionCount++;
                    this.optionCount++;
                }
                if (FileAccess.isAvailable()) {
                    optionCount++;
                    this.optionCount++;
                }
                itemCount = optionCount;

                // Недавние изображения из хранилища "avacache"
                byte[] data = RecordStoreHelper.readRecord("avacache", 0);
                String[] recentKeys = new String[3];
                byte[][] recentData = new byte[3][];
                int imageCount = 0;
                if (data != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    // Record layout: marker byte 0xAA, a count byte capped at 3, then per image a
                    // UTF key, an int length and that many bytes; without the marker no images are
                    // loaded.
                    if ((dis.readByte() & 0xFF) == 0xAA) {
                        int stored = dis.readByte() & 0xFF;
                        if (stored > 3) stored = 3;
                        // A truncated or malformed record throws to the outer catch, leaving
                        // itemCount at the option count and images and imageData as they were.
                        for (imageCount = 0; imageCount < stored; imageCount++) {
                            String key = dis.readUTF();
                            int size = dis.readInt();
                            byte[] imgData = new byte[size];
                            WapTextUtils.readFully(dis, imgData, size);
                            recentKeys[imageCount] = key;
                            recentData[imageCount] = imgData;
                        }
                    }
                }

                // Create thumbnails
                Image[] scaled = new Image[imageCount];
                int thumbSize = itemSize - 6;
                for (int i = 0; i < imageCount; i++) {
                    try {
                        Image img = Image.createImage(recentData[i], 0, recentData[i].length);
                        if (img != null) {
                            scaled[i] = WapTextUtils.scaleImage(img, thumbSize, thumbSize);
                        }
                    } catch (Throwable ignore) {
                    }
                }

                imageData = recentData;
                images = scaled;
                itemCount += scaled.length;
            } catch (Throwable ignore) {
            }
        } else {
            itemCount = 3;
            selected = 0;
            scrollOffset = 0;
            imageData = null;
            images = new Image[0];
        }
        imageMode = mode;
    }

    public final boolean isImageMode() {
        return imageMode;
    }

    /**
     * Maps a tap x, or the current selection when x is negative, to an action. In image mode cells
     * are walked at the paint pitch: with itemSize 39 and no scroll, x = 50 gives cx 45, then 3,
     * then −39, so cell 1. In normal mode the icon ends at 27 + platform variant and the avatar
     * starts at width − 3 − height.
     */
    public final int getActionAt(int x) {
        if (imageMode) {
            if (x < 0) return getItemType(selected);
            int cx = x - 5 - scrollOffset;
            for (int i = 0; i < itemCount; i++) {
                cx -= itemSize + 3;
                if (cx <= 0) return getItemType(i);
            }
            return -1;
        }
        if (x < 0) {
            switch (selected) {
                case 0:
                    return 10;
                case 1:
                    return 0;
                case 2:
                    return 1;
                default:
                    return -1;
            }
        }
        if (x < 5 + DeviceInfo.getPlatformVariant() + 22) return 10;
        if (x < width - 3 - height) return 0;
        return 1;
    }

    public final void selectPrevious() {
        if (imageMode) {
            if (selected == 0) {
                setImageMode(false);
                try {
                    // Leaving image mode changes which commands apply, so the main screen
                    // refreshes them; failures are ignored.
                    MainScreen.instance.updateCommands();
                } catch (Exception ignore) {
                }
            } else {
                selected = selected <= 0 ? itemCount - 1 : selected - 1;
            }
        } else if (selected > 0) {
            selected--;
        }
    }

    public final void selectNext() {
        if (imageMode) {
            if (selected + 1 < itemCount) selected++;
        } else if (selected >= 2) {
            setImageMode(true);
            try {
                MainScreen.instance.updateCommands();
            } catch (Exception ignore) {
            }
        } else {
            selected++;
        }
    }

    /**
     * Selects the first cell whose type equals the action, or sets -1 when none matches.
     */
    public final void selectItem(int action) {
        for (int i = 0; i < itemCount; i++) {
            if (getItemType(i) == action) {
                selected = i;
                return;
            }
        }
        selected = -1;
    }

    /**
     * The camera and browse cells come before the thumbnails, and which index gets which type
     * depends on camera and file support, queried again on each call. In normal mode cells 0 to 2
     * map to commands 10, 0 and 1.
     */
    private int getItemType(int idx) {
        if (imageMode) {
            if (CameraCanvas.isSnapshotSupported() && FileAccess.isAvailable()) {
                switch (idx) {
                    case 0:return 2;   // camera
                    case 1:return 3;   // browse
                    case 2:return 4;   // image0
                    case 3:return 5;   // image1
                    case 4:return 6;   // image2
                }
            } else if (CameraCanvas.isSnapshotSupported()) {
                switch (idx) {
                    case 0:return 2;   // camera
                    case 1:return 4;   // image0
                    case 2:return 5;   // image1
                    case 3:return 6;   // image2
                }
            } else if (FileAccess.isAvailable()) {
                switch (idx) {
                    case 0:return 3;   // browse
                    case 1:return 4;   // image0
                    case 2:return 5;   // image1
                    case 3:return 6;   // image2
                }
            } else {
                switch (idx) {
                    case 0:return 4;   // image0
                    case 1:return 5;   // image1
                    case 2:return 6;   // image2
                }
            }
            return -1;
        }
        switch (idx) {
            case 0:return 10;  // status icon → command 10
            case 1:return 0;   // status text → command 0
            case 2:return 1;   // avatar → command 1
            default:return -1;
        }
    }

    /**
     * Returns null, through the caught exception, when no images were loaded or the type is
     * outside the loaded range.
     */
    public final byte[] getImageData(int type) {
        try {
            return imageData[type - 4];
        } catch (Exception e) {
            return null;
        }
    }

    public final void clear() {
        lines.removeAllElements();
        imageData = null;
        images = new Image[0];
    }
}
