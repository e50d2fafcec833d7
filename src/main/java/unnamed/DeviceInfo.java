/*
 * Detects the handset vendor once, first from the microedition.platform property and then by
 * probing for vendor classes, and uses that code to set key codes, drag distance and keypad text
 * tables in CommandMenu and InputTextItem. It also tracks the screen size and sizes a work buffer
 * from the device memory. Tapped links are routed three ways: mail addresses go to the composer,
 * map links become a static map download sized to fit that buffer, and http, https or tel links go
 * to ActionDispatcher. The platform code is cached in a static field and logged once. bufferSize
 * stays 0 until initMemoryLimits runs, and in that case map sizes fall to the 64-pixel floor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.content.Registry;
import javax.microedition.lcdui.Displayable;

public final class DeviceInfo {

    /**
     * -1 means not yet detected. getPlatform replaces it with a code from detectPlatform, or with
     * 0 when detection throws.
     */
    private static int platformId = -1;
    /**
     * Cache filled by getPlatformName. While the built name is still empty, each call reads the
     * properties again.
     */
    private static String platformName = "";

    private static boolean platformChecked;
    private static boolean sonyPlatform;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int memoryTotal;
    public static int bufferSize;

    static {
        // Static initializers run in textual order, so these assignments run after the field
        // initializers above. They also give the fields declared at the bottom of the class their
        // starting values.
        platformId = -1;
        platformName = "";
        memoryTotal = 0;
        bufferSize = 0;
        lowMemory = false;
        touchScreen = false;
        clickTime = 0;
        safeSchemes = (new String[] {
            "http://", "https://", "tel:"
        });
        platformChecked = false;
        sonyPlatform = false;
    }

    /**
     * Synchronized so that detection and the single log report happen only once. The report
     * carries platformName as it stands, which is still empty unless getPlatformName has already
     * run.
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

    /**
     * Only platform 2 (a "sony" match in microedition.platform) is checked for the vendor
     * property; for every other platform the answer stays false. The result is cached after the
     * first call, so a later change of platform is not seen.
     */
    public static boolean isSonyPlatform() {
        if (platformChecked) {
            return sonyPlatform;
        }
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
     * Joins the platform property with any of the three other properties that are set, separated
     * by "/". For example, platform "X" and model "M" give "X/M". When the platform property is
     * missing, the name begins with "/".
     */
    public static String getPlatformName() {
        if (platformName.equals("")) {
            String platform = System.getProperty("microedition.platform");
            String sonyJavaPlatform = System.getProperty("com.sonyericsson.java.platform");
            String model = System.getProperty("device.model");
            String softwareVersion = System.getProperty("device.software.version");
            String name = platform == null ? "" : platform;
            if (sonyJavaPlatform != null) {
                name = new StringBuffer().append(name).append("/").append(sonyJavaPlatform).toString();
            }
            if (model != null) {
                name = new StringBuffer().append(name).append("/").append(model).toString();
            }
            if (softwareVersion != null) {
                name = new StringBuffer().append(name).append("/").append(softwareVersion).toString();
            }
            platformName = name;
        }
        return platformName;
    }

    public static String getPlatformDescription() {
        return new StringBuffer().append("MIDP2 Platform=").append(getPlatformName()).toString();
    }

    /**
     * Substrings of the lower-cased platform property are tested in a fixed order, so the first
     * match wins; a value holding both "nokia" and "sony" maps to 1. Both "philips" and
     * "samsung-sg" map to 14. Only when none of them match does the code probe for classes.
     */
    private static int detectPlatform() {
        String property = System.getProperty("microedition.platform");
        String platform;
        if (property == null) {
            platform = "";
        } else {
            platform = property.toLowerCase();
        }
        if (platform.indexOf("nokia") != -1) {
            return 1;
        }
        if (platform.indexOf("sony") != -1) {
            return 2;
        }
        if (platform.startsWith("motorola")) {
            return 3;
        }
        if (platform.startsWith("benq")) {
            return 4;
        }
        if (platform.indexOf("siemens") != -1) {
            return 5;
        }
        if (platform.indexOf("sagem") != -1) {
            return 8;
        }
        if (platform.indexOf("intent jte") != -1) {
            return 9;
        }
        if (platform.indexOf("jbed-fastdac") != -1) {
            return 10;
        }
        if (platform.startsWith("lg ") || platform.startsWith("lg-")) {
            return 7;
        }
        if (platform.startsWith("philips")) {
            return 14;
        }
        if (platform.startsWith("samsung-sg")) {
            return 14;
        }
        // Without a Motorola IMEI, probe vendor-specific classes
        if (System.getProperty("com.motorola.IMEI") == null || System.getProperty("com.motorola.IMEI").length() <= 0) {
            // Each failed Class.forName falls through to the next probe, and Throwable is caught
            // so that Errors from class loading are handled too. The first class found fixes the
            // code: two Samsung classes give 6, four further classes give 7, one Nokia class gives
            // 1, five Motorola classes give 3 and two Siemens classes give 5. If none load, the
            // result is 0.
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
            // A non-empty Motorola IMEI property alone marks the device as platform 3, with no
            // class probing.
            return 3;
        }
    }

    /**
     * Switches on platform - 1, so case 0 handles platform 1, case 1 handles platform 2, and so
     * on. For example, platform 12 lands in case 11 alongside platform 3, and platform 13 lands in
     * case 12 alongside platform 9. Codes without a case, including 0 from failed detection and
     * 14, take the default. Only some cases set keyMenu, keyBack or enabled, so for the other
     * platforms those fields keep whatever values they already had. The loadKeyTable argument
     * picks which block of five rows each platform uses.
     */
    public static void configurePlatform(int platform) {
        switch (platform - 1) {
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
            // Left and right are swapped here compared with the -6/-7 pairs used by most other
            // cases.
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
            // Positive key codes here, unlike the negative soft-key codes in most other cases.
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
     * Takes rows table*5 to table*5+4 of each of the ten columns in "/keys"; e.g. table=2 reads rows
     * 10 to 14. Each column must have at least table*5+5 entries or elementAt throws.
     */
    private static String[][] loadKeyTable(int table) {
        String[][] keys = new String[5][10];
        // The resource is read again on every call. Ten columns are requested, and each column is
        // a Vector that is indexed by row below.
        Vector[] columns = (new ResourceReader()).loadTable("/keys", 10);
        int row;
        int firstRow;
        for (row = firstRow = table * 5; row < firstRow + 5; row++) {
            for (int column = 0; column < 10; column++) {
                keys[row - firstRow][column] = (String) columns[column].elementAt(row);
            }

        }

        return keys;
    }

    /**
     * Copies the displayable's current size into the public fields read by isWideScreen,
     * isLandscape and handleLink. Until this is called, they hold 240 by 320.
     */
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
     * The buffer is half of whatever the memory exceeds 0xc8000 bytes by, clamped between 32768
     * and 0x100000. For example, memory 0x200000 gives (2097152 - 819200) / 2 = 638976. Memory
     * below 0xc8000 makes the difference negative, so the buffer lands on the 32768 floor.
     */
    public static void initMemoryLimits() {
        int memory = readMemory();
        int buffer = Math.max(32768, (memory - 0xc8000) / 2);
        buffer = Math.min(0x100000, buffer);
        memoryTotal = memory;
        int platform = getPlatform();
        if (platform == 3) {
            // The halving comes after the clamp, so on platform 3 the buffer can end as low as
            // 16384; in the example above it becomes 319488.
            buffer >>= 1;
        }
        // Based on the raw memory figure, not the buffer. Exactly 0x100000 counts as not low.
        lowMemory = memory < 0x100000;
        bufferSize = buffer;
    }

    /**
     * Later checks run only while str is still null or empty, so the first vendor property found
     * decides the size; the Nokia property, when present, leaves memory at its last set value.
     */
    private static int readMemory() {
        int memory = 0;
        String str = null;
        try {
            str = System.getProperty("com.sonyericsson.java.platform");
            // memory is set whether or not the property exists. If the property is null or empty,
            // the next check overwrites memory.
            memory = 0x200000;
        } catch (Exception exception) { }
        if (str == null || str.equals("")) {
            try {
                str = System.getProperty("com.sonyericsson.imei");
                memory = 0x100000;
            } catch (Exception exception1) { }
        }
        if (str == null || str.equals("")) {
            try {
                str = System.getProperty("com.nokia.memoryramfree");
            } catch (Exception exception2) { }
        }
        if (str == null || str.equals("")) {
            // Falls back to the runtime's total heap when no vendor property produced a non-empty
            // value.
            memory = (int) Runtime.getRuntime().totalMemory();
        }
        return memory;
    }

    /**
     * A link counts as mail only when it is longer than the "mailto:" prefix, so a bare "mailto:"
     * goes to handleLink instead. The rest of the link becomes the address handed to the composer.
     */
    public static void openUrl(String url) {
        if (url.length() > "mailto:".length() && url.startsWith("mailto:")) {
            String address = url.substring("mailto:".length(), url.length());
            FolderManager.composeTo(new EmailAddress(address));
        } else {
            handleLink(url);
        }
    }

    /**
     * A call within 1000 ms of the previous one counts as a repeat: it only sends keyReleased(0)
     * to the canvas and restarts the timer, so the same tap does not open a link twice. Otherwise
     * a map link becomes a static map request, and any other link is forwarded only when it starts
     * with one of safeSchemes.
     */
    public static void handleLink(String link) {
        if (System.currentTimeMillis() - clickTime < 1000L) {
            GameCanvas.getInstance().keyReleased(0);
            clickTime = System.currentTimeMillis();
        } else {
            clickTime = System.currentTimeMillis();
            if (link.startsWith("http://mobile.maps.yandex.net")) {
                // "lat=" and "lon=" each end at the next "&" or at the end of the link.
                int start = link.indexOf("lat=");
                int end = link.indexOf("&", start);
                String lat = link.substring(start + "lat=".length(), end == -1 ? link.length() : end);
                start = link.indexOf("lon=");
                end = link.indexOf("&", start);
                String lon = link.substring(start + "lon=".length(), end == -1 ? link.length() : end);
                String description = SmileParser.extractDesc(link);
                MapScreen mapScreen = MapScreen.getInstance();
                GameCanvas.getInstance().setOverlay(mapScreen);
                MapScreen.showHint("\u0417\u0430\u0433\u0440\u0443\u0437\u043A\u0430 \u043A\u0430\u0440\u0442\u044B...", 1);
                // The height is the screen height minus three lines of the default plain font.
                int mapWidth = screenWidth;
                int mapHeight = screenHeight - 3 * FontCache.getDefaultPlainFont().getHeight();
                // Integer square root of bufferSize / 4 by subtracting odd numbers
                int remaining = bufferSize / 4;
                // The loop counts how many of the odd numbers 1, 3, 5, ... can be subtracted,
                // which is floor(sqrt(remaining)). For example, bufferSize 638976 gives remaining
                // 159744 and maxSide 399, since 399 squared is 159201 and 400 squared is 160000.
                // So maxSide squared times 4 stays within bufferSize.
                int odd = 1;
                int maxSide = 0;
                while (remaining > 0) {
                    remaining -= odd;
                    odd += 2;
                    maxSide += remaining < 0 ? 0 : 1;
                }

                // Each side is capped at maxSide and then floored at 64, so the floor wins when
                // the buffer is small. For example, bufferSize 0 gives maxSide 0 and a 64 by 64
                // request.
                mapWidth = Math.min(mapWidth, maxSide);
                mapWidth = Math.max(mapWidth, 64);
                mapHeight = Math.min(mapHeight, maxSide);
                mapHeight = Math.max(mapHeight, 64);
                String width = Integer.toString(mapWidth);
                String height = Integer.toString(mapHeight);
                // The shared loader is configured through its fields (description, target screen,
                // then URL) before the work is posted, so the queued run sees all three.
                StaticMapLoader loader = StaticMapLoader.getInstance();
                loader.message = description;
                loader.screen = mapScreen;
                SessionLog.getInstance().report(8, "SHOW_MAP");
                StringBuffer request;
                (request = new StringBuffer("http://print.maps.yandex.net/1.x/?")).append("ll=").append(lon).append(',').append(lat);
                request.append('&');
                request.append("size=").append(width).append(',').append(height);
                request.append('&');
                request.append("z=").append("15");
                request.append('&');
                request.append("l=").append("map");
                request.append('&');
                request.append("pt=").append(lon).append(',').append(lat);
                request.append('&');
                request.append("key=").append("YOUR_MAPS_API_KEY");
                request.append("&lg=0");
                loader.url = request.toString();
                CallbackQueue.getInstance().post(StaticMapLoader.instance, null);
            } else {
                if (startsWithAny(link, safeSchemes)) {
                    ActionDispatcher.enqueue(2, new Object[] {
                        link, new Boolean(getPlatform() == 1)
                    });
                }
            }
        }
    }

    /**
     * Returns true on the first matching prefix; an empty array gives false.
     */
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
     * Returns false when the content handler API is absent, and also when any Throwable comes from
     * class loading or the registry calls. The app class is loaded once and cached in appClass.
     * Its name selects the registry, which is asked for a handler with exactly this ID.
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

    /**
     * Only platform 1 gets a non-zero variant: 17 when the screen is wider than 156 pixels,
     * otherwise 12.
     */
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

    /**
     * Strictly greater than 156, so a width of exactly 156 counts as narrow.
     */
    public static boolean isWideScreen() {
        return screenWidth > 156;
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    /**
     * Class.forName either returns a class or throws, so the result is true exactly when the class
     * loads. Catching Throwable also covers Errors raised while loading.
     */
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
     * Turns a missing class into NoClassDefFoundError, which hasOperaBrowser catches as a
     * Throwable and maps to false.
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

    /**
     * Set by initMemoryLimits when the reported memory is under 0x100000 bytes.
     */
    public static boolean lowMemory;
    public static boolean touchScreen;
    /**
     * Time of the last handled link, used to drop repeats within 1000 ms. It starts at 0, so the
     * first link always passes.
     */
    private static long clickTime;
    /**
     * Prefixes that handleLink forwards; filled in the static block.
     */
    private static String safeSchemes[];
    /**
     * Cached result of the class lookup in hasOperaBrowser, so the lookup runs at most once after
     * it succeeds.
     */
    private static Class appClass;

}
