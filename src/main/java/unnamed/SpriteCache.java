/*
 * Static cache mapping icon names and icon URLs to cells of a single sprite image, persisted in
 * the "sicons" record store. load installs a new icon set and saves it, and restore reads the
 * saved record back. drawIcon and hasIcon resolve keys through lookup and do nothing on low-memory
 * devices. The first draw or query triggers ensureInit, which queues the icon download.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCache {
    private static int version = -1;
    private static int cellSize = 0;
    private static SpriteSheet sheet;
    private static Hashtable nameIndex;
    private static Hashtable aliasIndex;
    private static byte[] imageData;
    private static boolean initialized = false;

    /**
     * Runs its body once: the flag is set first, then action 0 is enqueued and ServiceIconLoader
     * is posted to the callback queue.
     */
    private static synchronized void ensureInit() {
        if (!initialized) {
            initialized = true;
            if (!DeviceInfo.lowMemory) {
                ActionDispatcher.enqueue(0, null);
                CallbackQueue.getInstance().post(ServiceIconLoader.getInstance(), null);
            }
        }
    }

    /**
     * Each icon's position is stored under both its name and its icon URL, a later duplicate
     * replacing an earlier one. The cell size is the image height divided by 16, so a
     * 256-pixel-high image gives 16.
     */
    public static synchronized void load(int ver, Vector icons, byte[] imgData) {
        SpriteCache.version = ver;
        nameIndex = new Hashtable();
        aliasIndex = new Hashtable();
        for (int i = 0; i < icons.size(); i++) {
            ServiceIcon icon = (ServiceIcon) icons.elementAt(i);
            Integer pos = new Integer(icon.position);
            nameIndex.put(icon.name, pos);
            aliasIndex.put(icon.iconUrl, pos);
        }
        SpriteCache.imageData = imgData;
        Image img = Image.createImage(imgData, 0, imgData.length);
        cellSize = img.getHeight() / 16;
        sheet = new SpriteSheet(img, cellSize, 1);
        save();
    }

    public static synchronized void drawIcon(Graphics g, String key, int x, int y) {
        if (!DeviceInfo.lowMemory) {
            if (!initialized) ensureInit();
            int pos = lookup(key);
            if (pos >= 0) {
                // Position 3 becomes frame index 48.
                if (sheet != null) sheet.draw(g, pos << 4, x, y); // one column: the cell is the row
            }
        }
    }

    public static synchronized boolean hasIcon(String key) {
        if (!DeviceInfo.lowMemory) {
            if (!initialized) ensureInit();
            int pos = lookup(key);
            if (pos >= 0) {
                if (sheet != null) return true;
            }
        }
        return false;
    }

    /**
     * Names take precedence over URLs; a null or empty key, or one in neither table, gives -1,
     * which callers treat as no icon.
     */
    private static int lookup(String key) {
        if (key != null && key.length() > 0) {
            Object val;
            if (nameIndex != null) {
                val = nameIndex.get(key);
                if (val != null) return ((Integer) val).intValue();
            }
            if (aliasIndex != null) {
                val = aliasIndex.get(key);
                if (val != null) return ((Integer) val).intValue();
            }
        }
        return -1;
    }

    /**
     * Reads the layout save writes: version, name count, name/position pairs, image length and
     * bytes, alias count, alias pairs. A negative version leaves everything as it was; version and
     * cellSize change only after the image decodes. Any read or decode error is swallowed, keeping
     * whatever was assigned before it.
     */
    public static synchronized void restore() {
        DataInputStream in = null;
        try {
            byte[] data = RecordStoreHelper.readRecord("sicons", 0);
            if (data != null) {
                in = new DataInputStream(new ByteArrayInputStream(data));
                int ver = in.readInt();
                if (ver >= 0) {
                    int count = in.readInt();
                    nameIndex = new Hashtable();
                    for (int i = 0; i < count; i++) {
                        String key = in.readUTF();
                        int val = in.readInt();
                        nameIndex.put(key, new Integer(val));
                    }
                    int imgLen = in.readInt();
                    byte[] imgData = new byte[imgLen];
                    in.readFully(imgData);
                    Image img = Image.createImage(imgData, 0, imgLen);
                    int cs = img.getHeight() / 16;
                    sheet = new SpriteSheet(img, cs, 1);
                    version = ver;
                    cellSize = cs;
                    int aliasCount = in.readInt();
                    if (aliasCount > 0) {
                        aliasIndex = new Hashtable();
                        for (int i = 0; i < aliasCount; i++) {
                            String key = in.readUTF();
                            int val = in.readInt();
                            aliasIndex.put(key, new Integer(val));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Serialises the current version, indexes and raw image bytes into record 0 of the "sicons"
     * store.
     */
    private static synchronized void save() {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(version);
            out.writeInt(nameIndex.size());
            Enumeration keys = nameIndex.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Integer val = (Integer) nameIndex.get(key);
                out.writeUTF(key);
                out.writeInt(val.intValue());
            }
            out.writeInt(imageData.length);
            out.write(imageData);
            // Writes 0 when there is no alias table, which restore reads as no aliases.
            out.writeInt(aliasIndex == null ? 0 : aliasIndex.size());
            if (aliasIndex != null) {
                Enumeration akeys = aliasIndex.keys();
                while (akeys.hasMoreElements()) {
                    String key = (String) akeys.nextElement();
                    Integer val = (Integer) aliasIndex.get(key);
                    out.writeUTF(key);
                    out.writeInt(val.intValue());
                }
            }
            out.flush();
        } catch (Exception e) {
            // ignore
        } finally {
            byte[] data = baos.toByteArray();
            RecordStoreHelper.writeRecord(data, "sicons", 0, true);
            if (baos != null) {
                try { baos.close(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * -1 until load or a successful restore sets it.
     */
    public static int getVersion() {
        return version;
    }
}
