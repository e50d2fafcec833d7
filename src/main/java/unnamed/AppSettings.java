/*
 * Holds the application's persisted preferences as one lazily created instance, loading them from
 * a record named config on first access and writing them back when saveSettings is called.
 * loadSettings and saveSettings share one fixed binary layout of booleans, ints and UTF strings,
 * so the two sequences must stay in exact step; some slots are written as constants and skipped on
 * read. Loading also pushes the session hour offset to WapTextUtils and the verbose flag to
 * ListScreen.showMemory, and these pushes happen only at load time. saveSettings does nothing
 * until a load has run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

public final class AppSettings {

    public boolean confirmSend = true;

    public boolean notifyOnReply = true;

    public boolean compressImages = false;

    public int qualityLevel = 2;

    /**
     * Whole hours from UTC for the default zone, computed once in the constructor; it is the
     * fallback for sessionOffset when nothing usable was stored.
     */
    private int timezoneOffset;

    public int sessionOffset = 0;

    private boolean verboseLog;

    public boolean strictMode = false;

    private int retryCount = 0;
    private int retryLimit = 5;

    public boolean useCache = true;
    private int bufferSize = 512;

    public boolean secureConnection = false;

    public int threadCount = 3;
    public int maxThreads = 3;

    public boolean loadImages = true;

    public String uuid = "";

    public int lastError = 0;
    public int errorCount = 0;
    public int sessionId = SkinLoader.getFormatVersion();

    public volatile boolean enabled = true;
    public String clid = "";
    public int maxItems = 10;
    public boolean preview = false;
    public int lastUpdate = 0;
    public boolean offline = false;
    public int timeoutSeconds = 15;
    public boolean notifications = true;
    public boolean autoSync = true;

    /**
     * Set at the end of loadSettings whether or not a record was read; saveSettings checks it so
     * defaults are never written over a stored record before that record has been read.
     */
    private boolean loaded;

    private static AppSettings instance;

    /**
     * The first call builds the instance and loads it while holding the class lock, so concurrent
     * first callers never see a half-loaded object.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            instance.loadSettings();
        }
        return instance;
    }

    private AppSettings() {
        sessionOffset = 0;
        TimeZone tz = TimeZone.getDefault();
        // Integer division truncates: a raw offset of 19800000 ms gives 5, not 5.5. A zone with
        // raw offset 10800000 ms that uses daylight time at all gives 3 + 1 = 4, even outside the
        // daylight period.
        timezoneOffset = tz.getRawOffset() / 3600000 + (tz.useDaylightTime() ? 1 : 0);
        DeviceInfo.configurePlatform(DeviceInfo.getPlatform());
    }

    private synchronized void loadSettings() {
        DataInputStream dis = null;
        try {
            // Reads must follow the exact order of the writes in saveSettings; a read past the end
            // of a shorter record throws, leaving the fields read so far loaded and the rest at
            // their defaults.
            byte[] data = RecordStoreHelper.readRecord("config", 0);
            if (data != null) {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                notifyOnReply = dis.readBoolean();
                confirmSend = dis.readBoolean();
                compressImages = dis.readBoolean();
                secureConnection = dis.readBoolean();
                // Values read into nothing here fill the slots that saveSettings writes as
                // constants.
                dis.readBoolean();
                // The stored timezone value is dropped, so the offset computed from the current
                // default zone is kept.
                dis.readInt();
                sessionOffset = dis.readInt();
                qualityLevel = dis.readInt();
                verboseLog = dis.readBoolean();
                strictMode = dis.readBoolean();
                retryCount = dis.readInt();
                retryLimit = dis.readInt();
                useCache = dis.readBoolean();
                dis.readBoolean();
                bufferSize = dis.readInt();
                dis.readInt();
                loadImages = dis.readBoolean();
                dis.readBoolean();
                uuid = dis.readUTF();
                threadCount = dis.readInt();
                maxThreads = dis.readInt();
                lastError = dis.readInt();
                errorCount = dis.readInt();
                sessionId = dis.readInt();
                enabled = dis.readBoolean();
                clid = dis.readUTF();
                maxItems = dis.readInt();
                dis.readUTF();
                preview = dis.readBoolean();
                lastUpdate = dis.readInt();
                offline = dis.readBoolean();
                // OR-ing means a stored true can switch touch support on, but a stored false never
                // switches off a value that is already true.
                DeviceInfo.touchScreen |= dis.readBoolean();
                timeoutSeconds = dis.readInt();
                notifications = dis.readBoolean();
                autoSync = dis.readBoolean();
            } else if (sessionOffset == 0) {
                sessionOffset = timezoneOffset;
            }
        } catch (Exception e) {
            // Same fallback after a failed read, applied only if sessionOffset is still 0.
            if (sessionOffset == 0) {
                sessionOffset = timezoneOffset;
            }
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignored) {
                }
            }
        }
        loaded = true;
        WapTextUtils.setTimeOffsetHours(sessionOffset);
        ListScreen.showMemory = verboseLog;
    }

    public final synchronized void saveSettings() {
        if (!loaded) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(notifyOnReply);
            dos.writeBoolean(confirmSend);
            dos.writeBoolean(compressImages);
            dos.writeBoolean(secureConnection);
            // Constant placeholders keep the layout aligned with the discarded reads in
            // loadSettings.
            dos.writeBoolean(true);
            dos.writeInt(timezoneOffset);
            dos.writeInt(sessionOffset);
            dos.writeInt(qualityLevel);
            dos.writeBoolean(verboseLog);
            dos.writeBoolean(strictMode);
            dos.writeInt(retryCount);
            dos.writeInt(retryLimit);
            dos.writeBoolean(useCache);
            dos.writeBoolean(true);
            dos.writeInt(bufferSize);
            dos.writeInt(1);
            dos.writeBoolean(loadImages);
            dos.writeBoolean(false);
            // Null strings are written as empty because writeUTF rejects null.
            dos.writeUTF(uuid == null ? "" : uuid);
            dos.writeInt(threadCount);
            dos.writeInt(maxThreads);
            dos.writeInt(lastError);
            dos.writeInt(errorCount);
            dos.writeInt(sessionId);
            dos.writeBoolean(enabled);
            dos.writeUTF(clid == null ? "" : clid);
            dos.writeInt(maxItems);
            dos.writeUTF("");
            dos.writeBoolean(preview);
            dos.writeInt(lastUpdate);
            dos.writeBoolean(offline);
            dos.writeBoolean(DeviceInfo.touchScreen);
            dos.writeInt(timeoutSeconds);
            dos.writeBoolean(notifications);
            dos.writeBoolean(autoSync);
        } catch (Exception ignored) {
        } finally {
            try {
                dos.close();
            } catch (Exception ignored) {
            }
        }
        byte[] data = baos.toByteArray();
        RecordStoreHelper.writeRecord(data, "config", 0, true);
    }
}
