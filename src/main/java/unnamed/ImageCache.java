/*
 * Keeps decoded images in memory under string keys, backed by a persistent byte store and by jar
 * resources, and links cache misses to the InlineImage loaders that fetch remote images. Keys
 * starting with "_injar" name a PNG in the jar. Other keys are looked up in memory and then in
 * CacheManager; on a full miss the first unfinished loader with that source is handed to
 * AttachmentUploader. All state is static and shared, and a clock stamps each access so evictCache
 * can drop entries used less recently than average.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static Hashtable imageCache = new Hashtable(50);  // key→CacheEntry
    private static int cacheSize = 0;      // Approximate byte count
    private static int hitCounter = 0;     // Put count
    /**
     * Both a hit in getCached and each putCached advance it, so a larger lastUsed means more
     * recent use.
     */
    private static int clock = 0;          // Monotonic access clock
    private static final Vector loaders = new Vector(); // Active InlineImage loaders (trimmed to 20 on eviction)
    private static final Vector pendingLoaders = new Vector(); // Deferred queue (unbounded)

    /** Keys "_injar…" are jar resources, the rest come from the cache. */
    public static Image getImage(String key) {
        if (key == null) return null;
        if (key.startsWith("_injar")) {
            try {
                return loadJarImage(key);
            } catch (Throwable t) {
                return null;
            }
        }
        Image cached = getCached(key);
        if (cached == null) {
            // Queue the matching loader that is not complete yet
            if (AppSettings.getInstance().loadImages) {
                for (int i = 0; i < loaders.size(); i++) {
                    try {
                        InlineImage loader = (InlineImage) loaders.elementAt(i);
                        if (!loader.isComplete() && loader.getSource().equals(key)) {
                            // Marking it complete before enqueueing stops the next miss for this
                            // key from enqueueing the same loader again, because both loops skip
                            // complete loaders.
                            loader.markComplete();
                            AttachmentUploader.getInstance().enqueue(loader);
                            return null;
                        }
                    } catch (Throwable t) {
                        // skip
                    }
                }
            }
            // Check pending loaders too
            for (int i = 0; i < pendingLoaders.size(); i++) {
                try {
                    InlineImage loader = (InlineImage) pendingLoaders.elementAt(i);
                    if (!loader.isComplete() && loader.getSource().equals(key)) {
                        loader.markComplete();
                        AttachmentUploader.getInstance().enqueue(loader);
                        return null;
                    }
                } catch (Throwable t) {
                    // skip
                }
            }
        }
        return cached;
    }

    public static Image loadJarImage(String key) {
        Image cached = getCached(key);
        if (cached != null) return cached;
        try {
            // The path drops the six-character prefix and adds a leading slash and .png, so
            // "_injar500" resolves to "/500.png".
            Image img = Image.createImage("/" + key.substring("_injar".length()) + ".png");
            putCached(key, img, 0);
            return img;
        } catch (OutOfMemoryError oom) {
            new StringBuffer().append("get jar img FAIL ").append(key);
            // The decode is retried once, and only when eviction removed something; otherwise, or
            // if the retry throws, null is returned.
            if (evictCache()) {
                try {
                    Image img = Image.createImage("/" + key.substring("_injar".length()) + ".png");
                    putCached(key, img, 0);
                    return img;
                } catch (Throwable t2) {
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The cache holds the scaled copy under the key, so later calls return that copy whatever size
     * they pass. A key shorter than the prefix makes substring throw, and the method returns null.
     */
    public static Image getScaledImage(String key, int width, int height) {
        Image cached = getCached(key);
        if (cached != null) return cached;
        try {
            Image orig = Image.createImage("/" + key.substring("_injar".length()) + ".png");
            Image scaled = WapTextUtils.scaleImage(orig, width, height);
            putCached(key, scaled, 0);
            return scaled;
        } catch (OutOfMemoryError oom) {
            new StringBuffer().append("get jar img FAIL ").append(key);
            if (evictCache()) {
                try {
                    Image orig = Image.createImage("/" + key.substring("_injar".length()) + ".png");
                    Image scaled = WapTextUtils.scaleImage(orig, width, height);
                    putCached(key, scaled, 0);
                    return scaled;
                } catch (Throwable t2) {
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A memory hit stamps the entry with the current clock. On a memory miss it decodes bytes from
     * CacheManager, stores them with source 3, and marks every loader for that key complete so
     * getImage won't enqueue it.
     */
    private static Image getCached(String key) {
        Object cached = imageCache.get(key);
        if (cached != null) {
            CacheEntry entry = (CacheEntry) cached;
            entry.lastUsed = clock++;  // Touch — mark as recently used
            return entry.image;
        }

        // Persistent cache
        Image diskCached = null;
        try {
            byte[] data = CacheManager.getInstance().loadImage(key);
            if (data != null) {
                diskCached = Image.createImage(data, 0, data.length);
                putCached(key, diskCached, 3);

                // Complete matching loaders
                for (int i = 0; i < loaders.size(); i++) {
                    try {
                        InlineImage loader = (InlineImage) loaders.elementAt(i);
                        if (loader.getSource().equals(key)) {
                            loader.markComplete();
                        }
                    } catch (Throwable t) {
                        // skip
                    }
                }
            }
        } catch (OutOfMemoryError oom) {
            // Memory ran out while decoding or storing; one eviction frees room for later calls,
            // and this call returns whatever was decoded, usually null.
            evictCache();
        } catch (Throwable t) {
            // cache miss
        }

        return diskCached;
    }

    /**
     * Adds a 16×16 cached loader to the deferred queue, at most once per source. URLs of five
     * characters or fewer and jar keys are refused; returns true only when a loader was added.
     */
    public static boolean queueLoad(String url) {
        boolean found = false;
        if (url != null && url.length() > 5 && !url.startsWith("_injar")) {
            for (int i = 0; i < pendingLoaders.size(); i++) {
                try {
                    InlineImage loader = (InlineImage) pendingLoaders.elementAt(i);
                    if (loader.getSource().equals(url)) { found = true; break; }
                } catch (Throwable t) {}
            }
            if (!found) {
                InlineImage loader = new InlineImage(url);
                loader.cached = true;
                loader.setWidth(16);
                loader.setHeight(16);
                pendingLoaders.addElement(loader);
            }
            return !found;
        }
        return false;
    }

    /**
     * Adds the loader unless one with the same source is present, and returns true when added;
     * entries that throw during comparison are skipped, not counted as matches.
     */
    public static boolean addLoader(InlineImage loader) {
        String url = loader.getSource();
        boolean found = false;

        for (int i = 0; i < loaders.size(); i++) {
            try {
                InlineImage existing = (InlineImage) loaders.elementAt(i);
                if (existing.getSource().equals(url)) {
                    found = true;
                    break;
                }
            } catch (Throwable t) {
            }
        }

        if (!found) loaders.addElement(loader);
        return !found;
    }

    public static void clearLoaders() {
        loaders.removeAllElements();
    }

    /**
     * The limit is checked before the new image is counted, so the total can exceed
     * DeviceInfo.bufferSize by one image. Each entry costs width × height × 2 + 3000: a 100×50
     * image adds 13000.
     */
    public static void putCached(String key, Image image, int source) {
        if (cacheSize > DeviceInfo.bufferSize) evictCache();

        CacheEntry entry = new CacheEntry(key, image, clock);
        // Approximate byte size (width * height * 2 + overhead)
        cacheSize += image.getWidth() * image.getHeight() * 2 + 3000;

        if (source == 1) entry.pinned = true;

        hitCounter++;
        clock++;
        imageCache.put(key, entry);
    }

    public static synchronized boolean evictCache() {
        boolean removed = false;
        if (!imageCache.isEmpty()) {
            // Compute average access time — evict entries below average
            int avgAccess = 0;
            Enumeration en = imageCache.elements();
            while (en.hasMoreElements()) {
                avgAccess += ((CacheEntry) en.nextElement()).lastUsed;
            }
            // Entries stamped below the integer mean are dropped: stamps 2, 4 and 9 give 15 / 3 =
            // 5, so the entries stamped 2 and 4 go.
            avgAccess /= imageCache.size();

            // First pass: remove entries used less recently than average, and pinned ones
            en = imageCache.elements();
            while (en.hasMoreElements()) {
                CacheEntry e = (CacheEntry) en.nextElement();
                if (e.lastUsed < avgAccess || e.pinned) {
                    String key = e.key;
                    imageCache.remove(key);
                    removed = true;
                }
            }

            // Second pass: remove the first unpinned entry if nothing was removed
            if (!removed) {
                // Reached when no stamp is below the mean, e.g. with a single entry; the first
                // unpinned entry in table order goes, which need not be the oldest.
                en = imageCache.elements();
                while (en.hasMoreElements()) {
                    CacheEntry e = (CacheEntry) en.nextElement();
                    if (!e.pinned) {
                        String key = e.key;
                        imageCache.remove(key);
                        removed = true;
                        break;
                    }
                }
            }

            // Recompute cache size
            int size = 0;
            // The estimate is rebuilt with the same formula as putCached, so it matches the
            // entries that remain.
            en = imageCache.elements();
            while (en.hasMoreElements()) {
                Image img = ((CacheEntry) en.nextElement()).image;
                size += img.getWidth() * img.getHeight() * 2 + 3000;
            }

            // Trim loader list to 20, dropping the oldest
            if (loaders.size() > 20) {
                int excess = loaders.size() - 20;
                // Removing from the highest index down keeps lower indices valid: with 23 loaders,
                // excess 3 removes indices 2, 1 and 0, the three added first.
                for (int i = excess - 1; i >= 0; --i) {
                    loaders.removeElementAt(i);
                }
            }
            cacheSize = size;
        }
        return removed;
    }
}
