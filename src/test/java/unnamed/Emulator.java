package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import ru.yandex.mobile.mail.App;

/**
 * Test harness for the job tests: the stand-in server and the MIDlet, each started once per JVM.
 *
 * <p>The MIDlet runs in MicroEmulator's headless device (no window; record stores in memory; JSR 75
 * files under user.home's .microemulator/filesystem/, roots c/ and e/) with
 * {@code --usesystemclassloader}, so MicroEmulator loads App through the test's own class loader
 * and test code sees the very classes and statics the program uses (GameCanvas, ScreenStack,
 * MainController, ...). The client connects to port 5222 for its own domain, so the stand-in must
 * have that port; its HTTP side gets a free port, reached through the http.proxy properties.
 * {@code jdk.net.hosts.file} (xmpp.yandex.ru to 127.0.0.1) is set by surefire, before any lookup.
 * Surefire gives each test class a fresh JVM (reuseForks false), so each class starts from the
 * login form. While another stand-in holds 5222 (emu.sh), run the tests in a network namespace of
 * their own: {@code unshare -rn sh -c 'ip link set lo up; mvn -B -q -o test -Dtest=LoginJobTest'}.
 *
 * <pre>
 * Emulator.start();
 * LoginForm form = Emulator.waitForScreen(LoginForm.class, 10000);
 * Emulator.focus(form, ButtonItem.class);   // DOWN until the button has focus
 * Emulator.press(Emulator.FIRE);            // through GameCanvas's key queue
 * Emulator.waitFor("connected", () -> MainController.isConnected(), 10000);
 * </pre>
 */
public final class Emulator {
    public static final int XMPP_PORT = 5222;
    /** MicroEmulator's default device key codes (the program translates them in GameCanvas). */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static standin.Server server;
    /** The device descriptor (a class path resource) MicroEmulator runs; set it before start(). */
    public static String device = "org/microemu/device/default/device.xml";

    private Emulator() {
    }

    /** Starts the stand-in and App once; returns when App has shown its splash screen. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        try {
            new ServerSocket(XMPP_PORT).close();
        } catch (IOException e) {
            throw new IllegalStateException("Port " + XMPP_PORT + " is busy (another stand-in server or "
                    + "emulator, e.g. /work/tools/emu.sh, is running); the client only connects to "
                    + XMPP_PORT + ", so stop that one first", e);
        }
        server = standin.Server.start(new File("stubs/standin/seed"), XMPP_PORT, 0);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        Headless.main(new String[] {"--usesystemclassloader", "--device", device,
                "--impl", "org.microemu.standin.PushRegistryStandIn",
                "--impl", "org.microemu.cldc.file.FileSystem", "ru.yandex.mobile.mail.App"});
        waitFor("App started", () -> App.instance != null && GameCanvas.getScreen() != null, 10000);
    }

    /** Waits until the condition holds; fails with what was awaited and the screens shown then. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + timeoutMs + " ms waiting for " + what
                        + "; screen " + name(GameCanvas.getScreen()) + ", overlay " + name(overlay()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError("interrupted");
            }
        }
    }

    /** Waits until the screen (GameCanvas.getScreen()) is of the given class and returns it. */
    public static <T> T waitForScreen(final Class<T> type, long timeoutMs) {
        waitFor(type.getSimpleName() + " on screen", () -> type.isInstance(GameCanvas.getScreen()), timeoutMs);
        return type.cast(GameCanvas.getScreen());
    }

    /** The screen on the canvas, the one the program's keys go to when there is no overlay. */
    public static ItemContainer screen() {
        return GameCanvas.getScreen();
    }

    /** The overlay over the screen (a message or question box), or null. */
    public static ItemContainer overlay() {
        try {
            Field f = GameCanvas.class.getDeclaredField("overlay");
            f.setAccessible(true);
            return (ItemContainer) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the message box shown as overlay, or null when there is none. */
    public static String message() {
        ItemContainer o = overlay();
        return o instanceof MessageScreen ? ((MessageScreen) o).title : null;
    }

    /**
     * Presses and releases a key as the device does: through GameCanvas's key events into its
     * key queue, handled by the program's own event loop (active overlay first, then screen).
     * Soft keys: {@link CommandMenu#keyLeft}, {@link CommandMenu#keyRight} (read them at the call:
     * the program sets them per platform); arrows and fire: {@link #UP} ... {@link #FIRE}. While a
     * text field has focus, the left soft key opens a menu holding the field's commands.
     */
    public static void tap(int keyCode) {
        GameCanvas.getInstance().tapKey(keyCode);
    }

    /** Presses and releases a key, then waits until the program's event loop has handled it. */
    public static void press(int keyCode) {
        tap(keyCode);
        waitFor("key " + keyCode + " handled", Emulator::keysHandled, 2000);
    }

    /** Presses DOWN (at most 20 times) until the list screen's focused item is of the given class. */
    public static <T> T focus(ListScreen list, Class<T> type) {
        for (int i = 0; i < 20 && !type.isInstance(list.currentItem()); i++) {
            press(DOWN);
        }
        if (!type.isInstance(list.currentItem())) {
            throw new AssertionError("no " + type.getSimpleName() + " reached with DOWN on " + name(list));
        }
        return type.cast(list.currentItem());
    }

    private static boolean keysHandled() {
        try {
            Field f = GameCanvas.class.getDeclaredField("keyQueue");
            f.setAccessible(true);
            java.util.Vector q = (java.util.Vector) f.get(null);
            synchronized (q) {
                return q.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String name(Object o) {
        if (o == null) {
            return "none";
        }
        String s = o.getClass().getSimpleName();
        return o instanceof MessageScreen ? s + " \"" + ((MessageScreen) o).title + "\"" : s;
    }
}
