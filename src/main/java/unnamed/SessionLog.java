/*
 * Records UI events as flat triples of date string, event id and details, and sends them as a
 * gzipped XML session document over HTTP. add appends a triple, and once the vector passes 225
 * elements, flush hands the batch to CallbackQueue, whose later call to accept builds and uploads
 * the XML. save writes the in-memory entries to the record store. On first use, getInstance reads
 * them back, sends them as an initial batch and stores an emptied record. report forwards an event
 * through ActionDispatcher only when logging and that event id are both enabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class SessionLog implements ResultCallback {
    private static SessionLog instance;
    private HttpClient log;
    private Vector entries;
    private Vector pendingEntries;
    private String sessionId;
    /**
     * Read back from the stored record and passed along with each flush. When true, accept adds a
     * brake element to the upload.
     */
    private boolean braking;
    private long startTime = 0L;
    private long endTime = 0L;
    private boolean enabled;
    private boolean[] eventEnabled;
    /**
     * Maps each 4-bit value to one of the sixteen letters 'a' to 'p'.
     */
    private static final char[] hexDigits = new char[]{
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
            'm', 'n', 'o', 'p'};

    public static synchronized SessionLog getInstance() {
        if (instance == null) {
            instance = new SessionLog();

            try {
                byte[] logData = RecordStoreHelper.readRecord("app_stat", 0);
                if (logData != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(logData));
                    // The record starts with a boolean, followed by repeated entries of a UTF
                    // date, an int id and UTF details, in the same layout that save writes.
                    instance.braking = dis.readBoolean();

                    // Reads stored entries until the stream runs out
                    try {
                        while (true) {
                            String type = dis.readUTF();
                            int id = dis.readInt();
                            String details = dis.readUTF();
                            addEntry(instance.entries, type, new Integer(id), details);
                        }
                    } catch (Throwable ignored) {
                    }

                    dis.close();
                }
            } catch (Throwable ignored) {
            }

            // The flush hands the restored entries to the upload together with the stored flag.
            // braking is then cleared, and save(true) writes the flag with the now empty vector.
            instance.flush();
            instance.braking = false;
            instance.save(true);
        }

        return instance;
    }

    private SessionLog() {
        log = new HttpClient();
        entries = new Vector(300);
        // There are eleven slots, all off until enableEvent turns one on, so report accepts ids 0
        // to 10.
        eventEnabled = new boolean[11];
        sessionId = newSessionId();

        for (int i = 0; i < eventEnabled.length; i++) {
            eventEnabled[i] = false;
        }

        enabled = true;
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final synchronized void add(int eventId, String details) {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }

        String strDate = WapTextUtils.currentDateCached();
        addEntry(entries, strDate, new Integer(eventId), details);
        // Each add appends three elements, so the 76th add after a flush raises the size from 225
        // to 228 and triggers the next flush.
        if (entries.size() > 225) {
            flush();
        }

    }

    public final void report(int eventId, String details) {
        // eventId must be between 0 and 10 here. Unlike enableEvent, there is no range check, so
        // any other value throws.
        if (enabled && eventEnabled[eventId]) {
            ActionDispatcher.enqueue(7,
                    new Object[]{new Integer(eventId), details});
        }
    }

    private synchronized void flush() {
        // The current vector is handed over whole and replaced, so new adds go into a fresh vector
        // while the old batch waits for accept.
        pendingEntries = entries;
        entries = new Vector(300);
        endTime = System.currentTimeMillis();
        CallbackQueue.getInstance().post(instance, new Boolean(braking));
    }

    public final void accept(Object callbackData) {
        try {
            if (!pendingEntries.isEmpty()) {
                boolean brake = callbackData == null ? false : ((Boolean) callbackData).booleanValue();
                Vector pending = pendingEntries;
                StringBuffer sb;
                (sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>")).append("<session id=\"").append(sessionId).append("\" ");
                sb.append("uuid=\"").append(AppSettings.getInstance().uuid).append("\" ");
                sb.append("app_version=\"").append(BuildInfo.getVersionCode()).append("\" ");
                sb.append("app_platform=\"").append(BuildInfo.getPlatformTag()).append("\" ");
                sb.append("build_number=\"").append(BuildInfo.getBuildNumber()).append("\">\n");
                // Every entry is three elements, so 228 elements give 76 <i> lines, each taken
                // from the front of the vector.
                int entryCount = pending.size() / 3;

                for (int i = 0; i < entryCount; ++i) {
                    Object[] entry = takeEntry(pending);
                    String type = (String) entry[0];
                    Integer eventId = (Integer) entry[1];
                    String details = (String) entry[2];
                    // Only the details are escaped; the date string and the id go into attributes
                    // as they are.
                    sb.append("<i t=\"").append(type).append("\" c=\"").append(eventId.toString()).append("\">").append(HtmlDocument.escapeXml(details)).append("</i>\n");
                }

                if (brake) {
                    sb.append("<brake />\n");
                }

                // Whole seconds from the first add to the last flush, for example 125400 ms gives
                // 125; 0 when nothing was added yet, as for the leftovers sent at start.
                long totalTime = startTime == 0L ? 0L : (endTime - startTime) / 1000L;
                sb.append("<totaltime>").append(totalTime).append("</totaltime>\n").append("</session>");
                String logXml = sb.toString();
                pendingEntries = null;
                int retries = 3;
                byte[] gzippedLog;
                gzippedLog = WapTextUtils.gzipBytes(logXml.getBytes());

                // Up to three upload attempts, one second apart
                while (retries > 0) {
                    --retries;

                    try {
                        log.post("http://mobile.stats.example/uiactionslog", gzippedLog);
                        // Setting retries to -1 ends the loop after the first successful post.
                        // Each failure waits one second, including the last one.
                        retries = -1;
                    } catch (Exception e) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception ignored) {
                        }
                    }
                }

            }
        } catch (Throwable t) {
        }
    }

    /**
     * Removes the first three elements and returns them as one entry, or returns null when the
     * vector is empty.
     */
    private static Object[] takeEntry(Vector entries) {
        Object[] entry = null;
        if (!entries.isEmpty()) {
            entry = new Object[3];

            for (int i = 0; i < 3; ++i) {
                entry[i] = entries.elementAt(0);
                entries.removeElementAt(0);
            }
        }

        return entry;
    }

    private static void addEntry(Vector entries, String strDate, Integer eventId,
                                 String details) {
        entries.addElement(strDate);
        entries.addElement(eventId);
        entries.addElement(details);
    }

    public final void enableEvent(int eventId) {
        if (eventId >= 0 && eventId < eventEnabled.length) {
            eventEnabled[eventId] = true;
        }

    }

    /**
     * Writing also empties the in-memory vector, so saved entries are not flushed again in this
     * session.
     */
    public final void save(boolean flag) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeBoolean(flag);
            Enumeration e = entries.elements();

            // The enumeration is never advanced; the loop drains the vector until it is empty
            while (e.hasMoreElements()) {
                Object[] entry = takeEntry(entries);
                dos.writeUTF((String) entry[0]);
                dos.writeInt(((Integer) entry[1]).intValue());
                dos.writeUTF((String) entry[2]);
            }

            dos.close();
            RecordStoreHelper.writeRecord(baos.toByteArray(), "app_stat", 0, true);
        } catch (Throwable t) {
        }

    }

    /**
     * Sixteen random bytes become a 32-letter id through toHex.
     */
    private static String newSessionId() {
        byte[] bytes = new byte[128 / 8];
        Random random = new Random();

        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) (random.nextInt() % 128);
        }

        return toHex(bytes);
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length << 1];
        int k = 0;

        for (int j = 0; j < bytes.length; ++j) {
            hexChars[k++] = hexDigits[bytes[j] >>> 4 & 15];
            hexChars[k++] = hexDigits[bytes[j] & 15];
        }

        return new String(hexChars);
    }
}
