/*
 * Owns one BlobStore per cache slot, all created together on first use of the singleton: slot 0
 * for text, slot 1 for images and slot 2 for text saved as persistent, each with its own byte
 * capacity. Text is stored as UTF-8 and read from slot 0 first, then slot 2. Storage errors are
 * swallowed, so callers only see a missing value.
 */
package unnamed;

public final class CacheManager {
    private static final String[] SLOT_NAMES = {"str", "img", "pstr"};
    private static final int[] SLOT_SIZES = {153600, 225280, 102400};
    private BlobStore[] caches = new BlobStore[SLOT_NAMES.length];
    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private CacheManager() {
        for (int i = 0; i < SLOT_NAMES.length; i++) {
            this.caches[i] = new BlobStore(SLOT_NAMES[i], SLOT_SIZES[i]);
        }
    }

    public final void saveText(String key, String text, boolean persistent) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            // Persistent text goes to slot 2, everything else to slot 0. Any failure, encoding
            // included, is ignored.
            this.caches[persistent ? 2 : 0].write(key, bytes, 0);
        } catch (Throwable th) {
        }
    }

    /**
     * Only slot 0 is searched, so text saved as persistent stays. The entry is dropped from the
     * index, its data record deleted, and the index saved.
     */
    public final void remove(String key) {
        try {
            BlobStore store = this.caches[0];
            Object record = store.index.get(key);
            if (record != null) {
                store.index.remove(key);
                int firstIndex = ((RecordStoreHelper) record).first;
                RecordStoreHelper.deleteRecord(store.dataName, firstIndex);
                store.saveIndex();
            }
        } catch (Exception e) {
        }
    }

    public final void saveImage(String key, byte[] data) {
        // Images of 32768 bytes or more are not stored, and no error is raised.
        if (data.length < 32768) {
            this.caches[1].write(key, data, 0);
        }
    }

    public final String loadText(String key) {
        // A key present in both text slots returns the slot 0 value.
        byte[] data = this.caches[0].read(key);
        if (data == null) {
            data = this.caches[2].read(key);
        }
        if (data != null) {
            String str = null;
            try {
                str = new String(data, "UTF-8");
            } catch (Throwable th) {
            }
            return str;
        }
        return null;
    }

    public final byte[] loadImage(String key) {
        return this.caches[1].read(key);
    }
}
