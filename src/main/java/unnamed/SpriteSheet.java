package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of equal frames in one image; draw() clips to a single frame.
 */
public final class SpriteSheet {
    private static SpriteSheet smallIcons;
    private static SpriteSheet emoticons;
    private static SpriteSheet tabIcons;
    private static SpriteSheet ribbonIcons;
    public Image image;
    public int frameWidth;
    public int frameHeight;

    public static SpriteSheet getSmallIcons() {
        if (smallIcons == null) {
            smallIcons = new SpriteSheet("_injar500", 7, 8);
        }
        return smallIcons;
    }

    public static SpriteSheet getEmoticons() {
        if (emoticons == null) {
            emoticons = new SpriteSheet("_injar506", 1, 5);
        }
        return emoticons;
    }

    public static SpriteSheet getTabIcons() {
        if (tabIcons == null) {
            tabIcons = new SpriteSheet("_injar502", 1, 3);
        }
        return tabIcons;
    }

    /** Ribbon sheet; null, если PlatformUtils.lowMemory. */
    public static SpriteSheet getRibbonIcons() {
        // Under low memory the sheet is dropped so it can be collected, and callers get null.
        if (DeviceInfo.lowMemory) {
            ribbonIcons = null;
            return null;
        }
        if (ribbonIcons == null) {
            ribbonIcons = new SpriteSheet("_injar501", 0, 16);
        }
        return ribbonIcons;
    }

    /** Load sprite sheet from a jar resource. */
    public SpriteSheet(String path, int rows, int columns) {
        this(ImageCache.loadJarImage(path), rows, columns);
    }

    public SpriteSheet(Image image, int rows, int columns) {
        this.image = image;
        // Frame size is integer division, so leftover pixels at the right or bottom are never
        // drawn.
        frameWidth = image.getWidth() / columns;
        // rows == 0: квадратные кадры (высота равна ширине кадра)
        frameHeight = rows == 0 ? frameWidth : image.getHeight() / rows;
    }

    /** Draw frame at (x, y) through a clip rect; the image is offset so the frame lands at (x, y). */
    public final void draw(Graphics g, int frame, int x, int y) {
        if (frame < 0) return;
        int clipH  = g.getClipHeight();
        int clipW  = g.getClipWidth();
        int clipX  = g.getClipX();
        int clipY  = g.getClipY();
        // Frame index packs the row in the upper bits and the column in the low 4 bits, so a sheet
        // holds at most 16 columns; e.g. frame 0x23 is row 2, column 3.
        int imgY   = y - frameHeight * (frame >> 4);   // строка кадра — старшие биты
        int imgX   = x - frameWidth  * (frame & 0xF);  // столбец кадра — младшие 4 бита
        g.clipRect(x, y, frameWidth, frameHeight);
        try {
            if (image != null) {
                g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ignore) {
        }
        // Restores the caller's clip, since clipRect only narrows it.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
