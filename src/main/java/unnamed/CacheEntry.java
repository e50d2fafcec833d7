package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image in ImageCache with its last-use clock value for eviction.
 */
public final class CacheEntry {

    Image image;
    String key;
    int lastUsed;      // Access clock
    boolean pinned;    // Set when stored with source 1

    public CacheEntry(String key, Image image, int lastUsed) {
        this.image = image;
        this.key = key;
        this.lastUsed = lastUsed;
    }
}
