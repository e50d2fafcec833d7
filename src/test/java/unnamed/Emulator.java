package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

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
 * login form. While another stand-in holds 5222, run the tests in a network namespace of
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
    /**
     * The client only connects to this port for its own domain, so the server can use no other.
     */
    public static final int XMPP_PORT = 5222;
    /** MicroEmulator's default device key codes (the program translates them in GameCanvas). */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    /**
     * Null until start() has run; start() uses it as its once-per-JVM flag.
     */
    public static standin.Server server;
    /** The device descriptor (a class path resource) MicroEmulator runs; set it before start(). */
    public static String device = "org/microemu/device/default/device.xml";

    private Emulator() {
    }

    /** Starts the stand-in and App once; returns when App has shown its splash screen. */
    public static synchronized void start() throws Exception {
        // A later call, from another test in the same JVM, returns at once.
        if (server != null) {
            return;
        }
        try {
            // Binding and closing the port first fails early with a readable reason, rather than
            // with a bind error inside the server.
            new ServerSocket(XMPP_PORT).close();
        } catch (IOException e) {
            throw new IllegalStateException("Port " + XMPP_PORT + " is busy (another stand-in server or "
                    + "emulator is running); the client only connects to "
                    + XMPP_PORT + ", so stop that one first", e);
        }
        // HTTP port 0 lets the system choose a free port; httpPort() reports the one chosen.
        server = standin.Server.start(new File("stubs/standin/seed"), XMPP_PORT, 0);
        System.setProperty("java.awt.headless", "true");
        // These proxy settings are in place before Headless.main, so the program's first HTTP
        // request already goes to the server's HTTP port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        // The MIDlet is still starting when this returns, hence the wait below.
        Headless.main(new String[] {"--usesystemclassloader", "--device", device,
                "--impl", "org.microemu.standin.PushRegistryStandIn",
                "--impl", "org.microemu.cldc.file.FileSystem", "ru.yandex.mobile.mail.App"});
        waitFor("App started", () -> App.instance != null && GameCanvas.getScreen() != null, 10000);
    }

    /** Waits until the condition holds; fails with what was awaited and the screens shown then. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        // The condition is tried at least once, even when the timeout is 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // A RuntimeException, such as a cast or null failure while the program is still
                // building its screens, counts as not yet true.
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            // Checked after the condition, so the deadline still gets one last try.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + timeoutMs + " ms waiting for " + what
                        + "; screen " + name(GameCanvas.getScreen()) + ", overlay " + name(overlay()));
            }
            try {
                // Polls every 20 ms, which leaves the program's threads time to run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError("interrupted");
            }
        }
    }

    /** Waits until the screen (GameCanvas.getScreen()) is of the given class and returns it. */
    public static <T> T waitForScreen(final Class<T> type, long timeoutMs) {
        waitFor(type.getSimpleName() + " on screen", () -> type.isInstance(GameCanvas.getScreen()), timeoutMs);
        // Reads the screen a second time; if it has changed since the wait, the cast throws
        // ClassCastException.
        return type.cast(GameCanvas.getScreen());
    }

    /** The screen on the canvas, the one the program's keys go to when there is no overlay. */
    public static ItemContainer screen() {
        return GameCanvas.getScreen();
    }

    /** The overlay over the screen (a message or question box), or null. */
    public static ItemContainer overlay() {
        try {
            // A private static of GameCanvas, so it is read by reflection with no receiver.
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
        // Only a MessageScreen overlay counts; any other overlay gives null, the same as no
        // overlay.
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
        // Returns without waiting, so the key may still be queued.
        GameCanvas.getInstance().tapKey(keyCode);
    }

    /** Presses and releases a key, then waits until the program's event loop has handled it. */
    public static void press(int keyCode) {
        tap(keyCode);
        // "Handled" means the key queue is empty. Work that the key started, such as a network
        // request, may still be running.
        waitFor("key " + keyCode + " handled", Emulator::keysHandled, 2000);
    }

    /** Presses DOWN (at most 20 times) until the list screen's focused item is of the given class. */
    public static <T> T focus(ListScreen list, Class<T> type) {
        // Focus is checked before each press, so an item that already has focus needs no press.
        // After 20 presses the method gives up.
        for (int i = 0; i < 20 && !type.isInstance(list.currentItem()); i++) {
            press(DOWN);
        }
        if (!type.isInstance(list.currentItem())) {
            throw new AssertionError("no " + type.getSimpleName() + " reached with DOWN on " + name(list));
        }
        return type.cast(list.currentItem());
    }

    /**
     * Logs in as alice through the login form; returns once the main screen shows with the roster
     * (bob listed), the mail folders and the unread mails.
     */
    public static void login() throws Exception {
        start();
        LoginForm form = waitForScreen(LoginForm.class, 10000);
        submit(form, "alice", "secret");
        // Waiting for bob to be listed makes sure the roster has arrived, not only the connection.
        waitFor("logged in with roster, folders and unread mails", () -> screen() instanceof MainScreen
                && MainController.isConnected() && FolderManager.hasFolders() && MailListScreen.unreadItems != null
                && contact("bob@ya.ru") != null, 15000);
    }

    /** Fills the form's login and password fields and presses its "Войти" button. */
    public static void submit(LoginForm form, String login, String password) {
        ((InputTextItem) form.getItem(1)).setText(login);
        ((InputTextItem) form.getItem(2)).setText(password);
        // The field indexes follow the form's item order: login at 1, password at 2.
        focus(form, ButtonItem.class);
        press(FIRE);
    }

    /** The roster's contact with the JID, or null. */
    public static ChatContact contact(String jid) {
        Vector contacts = MainController.getInstance().contacts;
        // Locked while searching, because the program's threads change the vector as the roster
        // arrives.
        synchronized (contacts) {
            for (Object o : contacts) {
                if (o instanceof ChatContact && jid.equals(((ChatContact) o).jid)) {
                    return (ChatContact) o;
                }
            }
        }
        return null;
    }

    /** The command with the label among a displayable's or a list screen's (both soft keys) commands. */
    public static Command command(Object screen, String label) {
        Vector commands = new Vector();
        try {
            if (screen instanceof Displayable) {
                // getCommands is reached through reflection with setAccessible.
                Method m = Displayable.class.getDeclaredMethod("getCommands");
                m.setAccessible(true);
                commands.addAll((Vector) m.invoke(screen));
            } else {
                // On a list screen both soft-key menus are searched, the left one first; the first
                // command with the label wins.
                Object menu = field(screen, ListScreen.class, "menu");
                commands.addAll((Vector) get(get(menu, "leftMenu"), "commands"));
                commands.addAll((Vector) get(get(menu, "rightMenu"), "commands"));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands);
    }

    /** Waits for the first paint of a popup menu, which makes it take keys. */
    public static void popupShown(ListScreen screen) {
        // activeMenu is set only when a menu is painted, and it must be the popup rather than a
        // soft-key menu.
        waitFor("the menu painted", () -> get(screen.menu, "activeMenu") != null
                && get(screen.menu, "activeMenu") == get(screen.menu, "popupMenu"), 2000);
    }

    /** Opens the left soft key's menu and picks the entries by label, through the program's keys. */
    public static void choose(String... labels) throws Exception {
        press(CommandMenu.keyLeft);
        for (String label : labels) {
            pickOpen(label);
        }
    }

    /** Opens the focused choice's list and picks the option whose label starts with the text. */
    public static void pick(String label) throws Exception {
        press(FIRE);
        pickOpen(label);
    }

    private static void pickOpen(String label) throws Exception {
        ListScreen screen = (ListScreen) screen();
        // Checks every 50 ms and presses DOWN until the highlighted entry starts with the label.
        // After 32 checks and 31 presses it gives up. Because this is a prefix match, the first
        // entry reached with that prefix is taken.
        for (int i = 0; ; i++) {
            Thread.sleep(50);
            CommandList l = (CommandList) get(screen.menu, "activeMenu");
            if (l != null && screen.menu.isMenuOpen()
                    && ((Command) l.commands.elementAt(l.selectedIndex)).getLabel().startsWith(label)) {
                break;
            }
            if (i > 30) {
                throw new AssertionError("no menu entry " + label);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Selects the file browser's entry with the name and presses FIRE on it. */
    public static void choose(FileBrowser browser, String name) {
        Vector entries = (Vector) get(browser, "entries");
        for (int i = 0; i < entries.size(); i++) {
            if (name.equals(((FileEntry) entries.elementAt(i)).name)) {
                browser.setSelected(i);
                press(FIRE); // a folder is entered later, on the callback queue
                if (name.endsWith("/")) {
                    // Only a name ending in "/" is a folder, and only then is there a path change
                    // to wait for.
                    waitFor("in " + name, () -> ((String) get(FileBrowser.class, "currentPath")).endsWith(name), 2000);
                }
                return;
            }
        }
        throw new AssertionError("no " + name + " in the file browser");
    }

    /** The text of the shown page, all its text runs joined. */
    public static String text(MailComposeScreen screen) {
        StringBuilder sb = new StringBuilder();
        // Walks the page tree depth first in child order; only HtmlElement children add text.
        append(sb, ((ScrollCanvas) get(screen, "editor")).page.root);
        return sb.toString();
    }

    private static void append(StringBuilder sb, HtmlElement e) {
        sb.append(e.text);
        for (Object child : e.children) {
            if (child instanceof HtmlElement) {
                append(sb, (HtmlElement) child);
            }
        }
    }

    /** Drops the settings object and loads it again as the program does at start. */
    public static AppSettings restartSettings() throws Exception {
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the singleton makes getInstance load the stored settings again, so callers see
        // what was saved rather than what is in memory.
        f.set(null, null);
        return AppSettings.getInstance();
    }

    /** The stand-in closes every session's socket, as a lost network does. */
    public static void dropConnection() throws Exception {
        // Each session's private close method is called by reflection.
        for (Object s : (Iterable<?>) get(server, "sessions")) {
            Method close = s.getClass().getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(s);
        }
        // The client reads without blocking, so it learns of the loss from an I/O error (here
        // given as its reader or a write would) or from its keep-alive a minute later.
        StanzaDispatcher.getInstance().onError(new IOException("Connection reset"));
    }

    /** The stand-in's mail (standin.Mail.Msg) of the user with the subject, or null. */
    public static Object mail(String user, String subject) {
        Object u = user(user);
        // An unknown user gives null instead of an exception.
        if (u == null) {
            return null;
        }
        for (Object m : (java.util.List<?>) get(get(u, "mail"), "msgs")) {
            if (subject.equals(get(m, "subject"))) {
                return m;
            }
        }
        return null;
    }

    /** The stand-in's record of a user (standin.Server.User). */
    public static Object user(String name) {
        return ((java.util.Map) get(server, "users")).get(name);
    }

    /** A field of the object (or a static field of the class), found up its class chain. */
    public static Object get(Object o, String name) {
        // A Class argument means a static field, read with a null receiver. Otherwise the search
        // starts at the runtime class, so a subclass field hides a superclass field with the same
        // name.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The field declared by the class (a superclass of the object's, e.g.), read from the object. */
    public static Object field(Object o, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean keysHandled() {
        try {
            Field f = GameCanvas.class.getDeclaredField("keyQueue");
            f.setAccessible(true);
            java.util.Vector q = (java.util.Vector) f.get(null);
            // Locked because GameCanvas's threads add keys to the queue and take them off.
            synchronized (q) {
                return q.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Used only in failure messages.
     */
    private static String name(Object o) {
        if (o == null) {
            return "none";
        }
        String s = o.getClass().getSimpleName();
        return o instanceof MessageScreen ? s + " \"" + ((MessageScreen) o).title + "\"" : s;
    }
}
