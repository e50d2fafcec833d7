/*
 * Holds fixed strings for version, short version, version code, build number, platform tag and
 * build date, each behind a static getter. It also makes one random four-digit identifier on first
 * request and returns that same string for the rest of the run.
 */
package unnamed;

import java.util.Random;

public final class BuildInfo {

    private static String cachedId;

    private static String VERSION_SHORT = "3.20";
    private static String BUILD = "12228";
    private static String VERSION_CODE = "320";
    private static String PLATF = "midp2hs";
    private static String DATE = "15 декабря 2010 года";
    private static String VERSION = "320.12228";

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuildDate() {
        return DATE;
    }

    public static String getVersionCode() {
        return VERSION_CODE;
    }

    public static String getShortVersion() {
        return VERSION_SHORT;
    }

    public static String getBuildNumber() {
        return BUILD;
    }

    public static String getPlatformTag() {
        return PLATF;
    }

    /**
     * Synchronized so that two first callers cannot each build a different value. The first call
     * picks a number from 0 to 9999; every later call returns the cached string.
     */
    public static synchronized String getRandomId() {
        if (cachedId == null) {
            int i = Math.abs((new Random()).nextInt()) % 10000;
            // Left-pads the number with zeros to four digits, e.g. 7 becomes "0007", 452 becomes
            // "0452" and 3861 stays "3861".
            if (i < 10) {
                cachedId = new StringBuffer().append("000").append(i).toString();
            } else if (i < 100) {
                cachedId = new StringBuffer().append("00").append(i).toString();
            } else if (i < 1000) {
                cachedId = new StringBuffer().append("0").append(i).toString();
            } else {
                cachedId = new StringBuffer().append("").append(i).toString();
            }
        }
        return cachedId;
    }

}
