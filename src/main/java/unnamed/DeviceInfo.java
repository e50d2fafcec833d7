package unnamed;

import java.util.Vector;

import javax.microedition.content.Registry;
import javax.microedition.lcdui.Displayable;

public final class DeviceInfo {

    private static int platformId = -1;
    private static String platformName = "";

    private static boolean platformChecked;
    private static boolean sonyPlatform;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int memoryTotal;
    public static int bufferSize;

    static {
        platformId = -1;
        platformName = "";
        memoryTotal = 0;
        bufferSize = 0;
        lowMemory = false;
        enabled = false;
        clickTime = 0;
        safeSchemes = (new String[] {
            "http://", "https://", "tel:"
        });
        platformChecked = false;
        sonyPlatform = false;
    }

    /**
     * Detection runs once and the result is logged once; any exception during detection falls back
     * to 0 so later calls never retry.
     */
    public static synchronized int getPlatform() {
        if (platformId == -1) {
            try {
                platformId = detectPlatform();
            } catch (Exception exception) {
                platformId = 0;
            }
            SessionLog.getInstance().report(9, new StringBuffer().append("PLATFORM=").append(platformId).append(";PLATF_NAME=").append(platformName).toString());
        }
        return platformId;
    }

    public static boolean isSonyPlatform() {
        if (platformChecked) {
            return sonyPlatform;
        }
        // Only platform 2 is checked for the vendor property; on every other platform this stays
        // false, and the result is cached after the first call either way.
        if (getPlatform() == 2) {
            String s = null;
            try {
                s = System.getProperty("com.sonyericsson.java.platform");
            } catch (Exception exception) { }
            sonyPlatform = s != null;
        }
        platformChecked = true;
        return sonyPlatform;
    }

    /**
     * Built lazily and cached; an empty result is rebuilt on every call because empty is the "not
     * yet built" marker.
     */
    public static String getPlatformName() {
        if (platformName.equals("")) {
            String s = System.getProperty("microedition.platform");
            String s1 = System.getProperty("com.sonyericsson.java.platform");
            String s2 = System.getProperty("device.model");
            String s3 = System.getProperty("device.software.version");
            // Missing properties are skipped, so the name is "/"-joined from whichever of the four
            // properties exist, e.g. "X/Y" when only two are set.
            String s4 = s == null ? "" : s;
            if (s1 != null) {
                s4 = new StringBuffer().append(s4).append("/").append(s1).toString();
            }
            if (s2 != null) {
                s4 = new StringBuffer().append(s4).append("/").append(s2).toString();
            }
            if (s3 != null) {
                s4 = new StringBuffer().append(s4).append("/").append(s3).toString();
            }
            platformName = s4;
        }
        return platformName;
    }

    public static String getPlatformDescription() {
        return new StringBuffer().append("MIDP2 Platform=").append(getPlatformName()).toString();
    }

    /**
     * Order matters: substring tests for one vendor must run before the class probes, and the
     * first match wins, so reordering can change the detected id.
     */
    private static int detectPlatform() {
        String s1 = System.getProperty("microedition.platform");
        String s2;
        if (s1 == null) {
            s2 = "";
        } else {
            s2 = s1.toLowerCase();
        }
        if (s2.indexOf("nokia") != -1) {
            return 1;
        }
        if (s2.indexOf("sony") != -1) {
            return 2;
        }
        if (s2.startsWith("motorola")) {
            return 3;
        }
        if (s2.startsWith("benq")) {
            return 4;
        }
        if (s2.indexOf("siemens") != -1) {
            return 5;
        }
        if (s2.indexOf("sagem") != -1) {
            return 8;
        }
        if (s2.indexOf("intent jte") != -1) {
            return 9;
        }
        if (s2.indexOf("jbed-fastdac") != -1) {
            return 10;
        }
        // Both "lg " and "lg-" prefixes map to 7, the same id the LG class probes below return.
        if (s2.startsWith("lg ") || s2.startsWith("lg-")) {
            return 7;
        }
        if (s2.startsWith("philips")) {
            return 14;
        }
        if (s2.startsWith("samsung-sg")) {
            return 14;
        }
        // Without a Motorola IMEI, probe vendor-specific classes
        if (System.getProperty("com.motorola.IMEI") == null || System.getProperty("com.motorola.IMEI").length() <= 0) {
            // Each probe throws if the class is absent; catching Throwable also covers linkage
            // errors, so a failed probe simply falls through to the next one.
            try {
                Class.forName("com.samsung.util.AudioClip");
                return 6;
            } catch (Throwable throwable) {
                try {
                    Class.forName("com.samsung.util.Vibration");
                    return 6;
                } catch (Throwable throwable1) {
                    try {
                        Class.forName("mmpp.media.MediaPlayer");
                        return 7;
                    } catch (Throwable throwable2) {
                        try {
                            Class.forName("com.lge.lcdui.OemFont");
                            return 7;
                        } catch (Throwable throwable3) {
                            try {
                                Class.forName("mmpp.lang.MathFP");
                                return 7;
                            } catch (Throwable throwable4) {
                                try {
                                    Class.forName("mmpp.media.BackLight");
                                    return 7;
                                } catch (Throwable throwable5) {
                                    try {
                                        Class.forName("com.nokia.mid.ui.DirectUtils");
                                        return 1;
                                    } catch (Throwable throwable6) {
                                        try {
                                            Class.forName("com.motorola.multimedia.Vibrator");
                                            return 3;
                                        } catch (Throwable throwable7) {
                                            try {
                                                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                                                return 3;
                                            } catch (Throwable throwable8) {
                                                try {
                                                    Class.forName("com.motorola.graphics.j3d.Effect3D");
                                                    return 3;
                                                } catch (Throwable throwable9) {
                                                    try {
                                                        Class.forName("com.motorola.multimedia.Lighting");
                                                        return 3;
                                                    } catch (Throwable throwable10) {
                                                        try {
                                                            Class.forName("com.motorola.multimedia.FunLight");
                                                            return 3;
                                                        } catch (Throwable throwable11) {
                                                            try {
                                                                Class.forName("com.siemens.mp.game.Light");
                                                                return 5;
                                                            } catch (Throwable throwable12) {
                                                                try {
                                                                    Class.forName("com.siemens.mp.io.File");
                                                                    return 5;
                                                                } catch (Throwable throwable13) {
                                                                    // 0 means no vendor was recognised.
                                                                    return 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A non-empty Motorola IMEI property alone is taken as platform 3, skipping all class
            // probes.
            return 3;
        }
    }

    /**
     * Cases are keyed by id minus one, so case 0 is platform 1 and case 1 is platform 2; ids with
     * no case get the default soft-key layout.
     */
    public static void configurePlatform(int i) {
        switch (i - 1) {
        case 0:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 10;
            InputTextItem.keyChars = loadKeyTable(1);
            CommandMenu.keyUnknown = -10;
            CommandMenu.enabled = true;
            break;

        case 1:
        case 10:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyMenu = -11;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(0);
            CommandMenu.keyUnknown = -10;
            CommandMenu.enabled = true;
            break;

        // This branch sets no keyMenu and leaves enabled untouched, so those keep whatever values
        // they had before.
        case 2:
        case 11:
            CommandMenu.keyLeft = -21;
            CommandMenu.keyRight = -22;
            CommandMenu.keyBack = 4096;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(2);
            CommandMenu.keyUnknown = -10;
            break;

        case 3:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyMenu = 0;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(3);
            CommandMenu.keyUnknown = -11;
            break;

        case 4:
            CommandMenu.keyLeft = -1;
            CommandMenu.keyRight = -4;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(4);
            CommandMenu.keyUnknown = -11;
            break;

        case 5:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyMenu = 0;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(1);
            CommandMenu.keyUnknown = -11;
            CommandMenu.enabled = true;
            break;

        case 6:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyMenu = 0;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(0);
            CommandMenu.keyUnknown = -11;
            break;

        case 7:
            CommandMenu.keyLeft = -7;
            CommandMenu.keyRight = -6;
            CommandMenu.keyMenu = 0;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(4);
            CommandMenu.keyUnknown = -11;
            break;

        case 8:
        case 12:
            CommandMenu.keyLeft = 57345;
            CommandMenu.keyRight = 57346;
            CommandMenu.keyMenu = 0;
            CommandMenu.keyBack = 8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(0);
            CommandMenu.keyUnknown = -11;
            break;

        case 9:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyMenu = 0;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(0);
            CommandMenu.keyUnknown = -11;
            break;

        default:
            CommandMenu.keyLeft = -6;
            CommandMenu.keyRight = -7;
            CommandMenu.keyMenu = -11;
            CommandMenu.keyBack = -8;
            CommandMenu.dragDistance = 8;
            InputTextItem.keyChars = loadKeyTable(1);
            CommandMenu.keyUnknown = -11;
            break;
        }
    }

    /**
     * Takes rows i*5 to i*5+4 of each of the ten columns in "/keys"; e.g. i=2 reads rows 10 to 14.
     * Each column must have at least i*5+5 entries or elementAt throws.
     */
    private static String[][] loadKeyTable(int i) {
        String[][] as = new String[5][10];
        Vector[] vectors = (new ResourceReader()).loadTable("/keys", 10);
        int j;
        int k;
        for (j = k = i * 5; j < k + 5; j++) {
            for (int l = 0; l < 10; l++) {
                as[j - k][l] = (String) vectors[l].elementAt(j);
            }

        }

        return as;
    }

    public static void updateScreenSize(Displayable displayable) {
        screenWidth = displayable.getWidth();
        screenHeight = displayable.getHeight();
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Example: 4 MB memory gives (4194304 - 819200) / 2 = 1687552, capped to 1 MB; below about 866
     * KB the floor of 32 KB applies.
     */
    public static void initMemoryLimits() {
        int i = readMemory();
        int j = Math.max(32768, (i - 0xc8000) / 2);
        j = Math.min(0x100000, j);
        memoryTotal = i;
        int k = getPlatform();
        // Platform 3 gets half the computed buffer.
        if (k == 3) {
            j >>= 1;
        }
        lowMemory = i < 0x100000;
        bufferSize = j;
    }

    /**
     * Later checks run only while str is still null or empty, so the first vendor property found
     * decides the size; the Nokia property, when present, leaves i at its last set value.
     */
    private static int readMemory() {
        int i = 0;
        String str = null;
        try {
            str = System.getProperty("com.sonyericsson.java.platform");
            i = 0x200000;
        } catch (Exception exception) { }
        if (str == null || str.equals("")) {
            try {
                str = System.getProperty("com.sonyericsson.imei");
                i = 0x100000;
            } catch (Exception exception1) { }
        }
        if (str == null || str.equals("")) {
            try {
                str = System.getProperty("com.nokia.memoryramfree");
            } catch (Exception exception2) { }
        }
        if (str == null || str.equals("")) {
            i = (int) Runtime.getRuntime().totalMemory();
        }
        return i;
    }

    public static void openUrl(String s) {
        // A bare "mailto:" with no address is not treated as mail and goes to handleLink instead.
        if (s.length() > "mailto:".length() && s.startsWith("mailto:")) {
            int i = "mailto:".length();
            int j = s.length();
            String s1 = s.substring(i, j);
            FolderManager.composeTo(new EmailAddress(s1));
        } else {
            handleLink(s);
        }
    }

    public static void handleLink(String s) {
        // A second click within one second does not open the link; it sends a key release and
        // restarts the timer.
        if (System.currentTimeMillis() - clickTime < 1000L) {
            GameCanvas.getInstance().keyReleased(0);
            clickTime = System.currentTimeMillis();
        } else {
            clickTime = System.currentTimeMillis();
            if (s.startsWith("http://mobile.maps.yandex.net")) {
                String s1 = s;
                // "lat=" and "lon=" each end at the next "&" or at the end of the link.
                int i = s1.indexOf("lat=");
                int j = s1.indexOf("&", i);
                String s2 = s1.substring(i + "lat=".length(), j == -1 ? s1.length() : j);
                i = s1.indexOf("lon=");
                j = s1.indexOf("&", i);
                String s3 = s1.substring(i + "lon=".length(), j == -1 ? s1.length() : j);
                String s4 = SmileParser.extractDesc(s1);
                MapScreen mapscreen = MapScreen.getInstance();
                String s5 = s4;
                String s6 = s3;
                String s7 = s2;
                MapScreen mapscreen1 = mapscreen;
                GameCanvas.getInstance().setOverlay(mapscreen1);
                MapScreen.showHint("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 \u043A\u0430\u0440\u0442\u044B...", 1);
                int i1 = screenWidth;
                int j1 = screenHeight - 3 * FontCache.getDefaultPlainFont().getHeight();
                // Integer square root of bufferSize / 4 by subtracting odd numbers
                int k1 = bufferSize / 4;
                int l = 1;
                int i2 = 0;
                while (k1 > 0) {
                    k1 -= l;
                    l += 2;
                    i2 += k1 < 0 ? 0 : 1;
                }

                i1 = Math.min(i1, i2);
                // Each side is clamped to at least 64 pixels even when the buffer-based limit is
                // smaller.
                i1 = Math.max(i1, 64);
                j1 = Math.min(j1, i2);
                j1 = Math.max(j1, 64);
                String s8 = Integer.toString(i1);
                String s9 = Integer.toString(j1);
                StaticMapLoader staticmaploader = StaticMapLoader.getInstance();
                MapScreen mapscreen2 = mapscreen1;
                String s10 = s5;
                String s11 = s9;
                String s12 = s8;
                String s13 = "map";
                String s14 = "15";
                String s15 = s6;
                String s16 = s7;
                StaticMapLoader staticmaploader1 = staticmaploader;
                staticmaploader.message = s10;
                staticmaploader1.screen = mapscreen2;
                SessionLog.getInstance().report(8, "SHOW_MAP");
                String s17 = "YOUR_MAPS_API_KEY";
                String s18 = s17;
                String s19 = s15;
                String s20 = s16;
                String s21 = s13;
                String s22 = s14;
                String s23 = s11;
                String s24 = s12;
                StringBuffer stringbuffer1;
                (stringbuffer1 = new StringBuffer("http://print.maps.yandex.net/1.x/?")).append("ll=").append(s19).append(',').append(s20);
                stringbuffer1.append('&');
                stringbuffer1.append("size=").append(s24).append(',').append(s23);
                stringbuffer1.append('&');
                stringbuffer1.append("z=").append(s22);
                stringbuffer1.append('&');
                stringbuffer1.append("l=").append(s21);
                stringbuffer1.append('&');
                stringbuffer1.append("pt=").append(s19).append(',').append(s20);
                stringbuffer1.append('&');
                stringbuffer1.append("key=").append(s18);
                stringbuffer1.append("&lg=0");
                String s25 = stringbuffer1.toString();
                staticmaploader1.url = s25;
                CallbackQueue.getInstance().post(StaticMapLoader.instance, null);
            } else {
                String s26 = s;
                String as[] = safeSchemes;
                // Only links starting with one of the listed schemes are dispatched; anything else
                // is silently ignored.
                if (startsWithAny(s26, as)) {
                    ActionDispatcher.enqueue(2, new Object[] {
                        s26, new Boolean(getPlatform() == 1)
                    });
                }
            }
        }
    }

    private static boolean startsWithAny(String s, String as[]) {
        boolean flag = false;
        for (int i = 0; i < as.length; i++) {
            if (s.startsWith(as[i])) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Any failure, including a missing content-handler API, is reported as false.
     */
    public static boolean hasOperaBrowser() {
        try {
            if (!hasInvocationApi()) {
                return false;
            }
            if (appClass == null) {
                appClass = loadClass("ru.yandex.mobile.mail.App");
            }
            Class class1 = appClass;
            Registry registry = Registry.getRegistry(class1.getName());
            Object obj = registry.forID("com.opera.browser", true);
            return obj != null;
        } catch (Throwable throwable) {
            return false;
        }
    }

    public static int getPlatformVariant() {
        if (getPlatform() == 1) {
            if (isWideScreen()) {
                return 17;
            } else {
                return 12;
            }
        } else {
            return 0;
        }
    }

    public static boolean isWideScreen() {
        // Widths of 157 and above count as wide; this also selects the "b" resource suffixes.
        return screenWidth > 156;
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    public static boolean hasInvocationApi() {
        try {
            Class class1 = Class.forName("javax.microedition.content.Invocation");
            if (class1 != null) {
                return true;
            }
        } catch (Throwable throwable) {
            return false;
        }
        return false;
    }

    /**
     * Turns the checked ClassNotFoundException into an error, which hasOperaBrowser's Throwable
     * catch still absorbs.
     */
    private static Class loadClass(String s) {
        Class class1;
        try {
            class1 = Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return class1;
    }

    public static boolean lowMemory;
    public static boolean enabled;
    private static long clickTime;
    private static String safeSchemes[];
    private static Class appClass;

}
