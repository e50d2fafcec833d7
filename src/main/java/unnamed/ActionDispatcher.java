/*
 * Runs numbered actions on one background worker thread, each with one argument and a not-before
 * time. Three parallel static vectors hold the code, argument and due time at matching indexes,
 * all guarded by the codes vector's monitor. enqueueAfter appends to them and either starts a
 * worker or wakes the one that is running. The worker takes entries in insertion order, waits for
 * the head's due time, dispatches on the code outside the lock, and ends after about eight idle
 * seconds, handing off to a fresh thread if entries arrived meanwhile. Case 2 keeps its arguments
 * on the instance and shows a confirmation; handle later turns them into a case 15 link launch.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.midlet.MIDlet;

import ru.yandex.mobile.mail.App;

/**
 * Scheduled actions executor.
 */
public final class ActionDispatcher implements ResponseHandler, Runnable {
    /**
     * Index i of codes, args and times describes one pending action, so every add and remove
     * touches all three vectors together under the codes lock.
     */
    private static final Vector codes = new Vector();
    private static final Vector args = new Vector();
    private static final Vector times = new Vector();
    /**
     * Read and written only inside synchronized(codes); true from the moment a worker is started
     * until it finds the queue empty on exit, so enqueueAfter starts a thread only when no worker
     * is active.
     */
    private static boolean running = false;
    /**
     * Arguments of the last case 2 action, held on this dispatcher instance until handle receives
     * event 8.
     */
    private Object[] savedArgs;
    /**
     * Resolved once by case 15 and reused for every later registry lookup.
     */
    private static Class appClass;

    public static void enqueue(int code, Object arg) {
        enqueueAfter(code, arg, 0);
    }

    /**
     * The due time is now plus time in milliseconds; time 500 at clock 10000 gives 10500. Entries
     * still run in insertion order, so an entry with a long delay holds back entries queued behind
     * it even if they are already due.
     */
    public static void enqueueAfter(int code, Object arg, int time) {
        synchronized (codes) {
            codes.addElement(new Integer(code));
            args.addElement(arg);
            times.addElement(new Long(System.currentTimeMillis() + (long) time));
            if (!running) {
                running = true;
                new Thread(new ActionDispatcher()).start();
            } else {
                // Wakes a worker blocked in either wait on codes, so a new entry is seen before
                // the timeout expires.
                codes.notifyAll();
            }
        }
    }

    public final void run() {
        // A thread whose start raced with the shutdown hand-off returns at once if running is
        // already false.
        synchronized (codes) {
            if (!running) {
                return;
            }
        }
        int idle = 0;
        // The worker ends after 8 consecutive empty polls of up to one second each; any dispatched
        // entry resets the count to 0.
        while (idle < 8) {
            Object arg = null;
            int code = 0;
            synchronized (codes) {
                if (codes.isEmpty()) {
                    ++idle;
                    try {
                        codes.wait(1000L);
                    } catch (Exception e) {
                    }
                } else {
                    idle = 0;
                    // Only the head entry's due time is checked; wait releases the monitor, so
                    // enqueueAfter can still add entries while this loop sleeps in 300 ms slices.
                    while (((Long) times.firstElement()).longValue() > System.currentTimeMillis()) {
                        try {
                            codes.wait(300L);
                        } catch (Exception e3) {
                        }
                    }
                    // All three vectors lose their head in the same locked step, which keeps their
                    // indexes aligned.
                    code = ((Integer) codes.firstElement()).intValue();
                    arg = args.firstElement();
                    codes.removeElementAt(0);
                    args.removeElementAt(0);
                    times.removeElementAt(0);
                }
            }
            // Dispatch runs outside the lock, so a slow action never blocks callers of
            // enqueueAfter; any Throwable from an action is swallowed and the loop goes on.
            try {
                switch (code) {
                    // Also reached after every empty poll, because code stays 0 and arg null then;
                    // it restores the sprite cache when memory is not low and the cache version is
                    // negative.
                    case 0: {
                        if (!DeviceInfo.lowMemory && SpriteCache.getVersion() < 0) {
                            SpriteCache.restore();
                        }
                        break;
                    }
                    case 1: {
                        if (arg != null) {
                            SplashScreen screen = (SplashScreen) arg;
                            GameCanvas canvas = GameCanvas.getInstance();
                            // Retries every 500 ms until the splash has a next screen, the canvas
                            // exists, and the current screen is either absent or a SplashScreen.
                            if (screen.nextScreen == null || canvas == null
                                    || (GameCanvas.getScreen() != null
                                            && !(GameCanvas.getScreen() instanceof SplashScreen))) {
                                enqueueAfter(1, screen, 500);
                            } else {
                                // Shows the next screen, removes it from ScreenStack and clears
                                // nextScreen before repainting.
                                canvas.setScreen(screen.nextScreen);
                                ScreenStack.removeScreen(screen.nextScreen);
                                screen.nextScreen = null;
                                canvas.repaint();
                                App.instance.screen = null;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // The confirmation gets this dispatcher as its handler; handle re-enqueues
                        // these arguments as code 15 when it receives event 8.
                        this.savedArgs = (Object[]) arg;
                        new ConfirmScreen(
                                "Переход по ссылке может закрыть Яндекс.Почту. Вы хотите сделать переход?",
                                null, this);
                        break;
                    }
                    case 3:
                    case 4: {
                        // Expected layout: handler, HTML text, text flags, default size, layout
                        // width, screen width, screen height, and an optional attribute Hashtable
                        // at index 7.
                        Object[] params = (Object[]) arg;
                        ResponseHandler handler = (ResponseHandler) params[0];
                        ScrollCanvas canvas = null;
                        try {
                            String text = (String) params[1];
                            int textFlags = ((Integer) params[2]).intValue();
                            int defaultSize = ((Integer) params[3]).intValue();
                            int width = ((Integer) params[4]).intValue();
                            int screenWidth = ((Integer) params[5]).intValue();
                            int screenHeight = ((Integer) params[6]).intValue();
                            Hashtable attrs = null;
                            if (params.length > 7 && params[7] instanceof Hashtable) {
                                attrs = (Hashtable) params[7];
                            }
                            HtmlParser parser = new HtmlParser(textFlags);
                            parser.defaultSize = defaultSize;
                            HtmlDocument doc = parser.parse(text);
                            LayoutEngine engine = new LayoutEngine();
                            engine.setAttributes(attrs);
                            engine.setAllowWrap(true);
                            doc = engine.layoutPage(doc, width);
                            canvas = new ScrollCanvas(doc, 0, null, screenWidth, screenHeight);
                        } catch (Throwable e) {
                        }
                        // Any failure in parsing or layout leaves canvas null, and the handler is
                        // still called with it; code 3 reports event 0, code 4 reports event 7.
                        int event = 0;
                        if (code == 4) {
                            event = 7;
                        }
                        handler.handle(event, canvas);
                        break;
                    }
                    case 5: {
                        ((CameraCanvas) arg).capture();
                        break;
                    }
                    case 6: {
                        // Re-lays out the canvas's existing page at a new width with wrapping off;
                        // the layout is canvas, width, optional attribute Hashtable.
                        Object[] params = (Object[]) arg;
                        ScrollCanvas canvas = (ScrollCanvas) params[0];
                        int width = ((Integer) params[1]).intValue();
                        Hashtable attrs = null;
                        if (params.length > 2 && params[2] instanceof Hashtable) {
                            attrs = (Hashtable) params[2];
                        }
                        HtmlDocument doc = canvas.page;
                        LayoutEngine engine = new LayoutEngine();
                        engine.setAllowWrap(false);
                        engine.setAttributes(attrs);
                        doc = engine.layoutPage(doc, width);
                        canvas.setPage(doc);
                        GameCanvas.getInstance().requestRepaint();
                        break;
                    }
                    case 7: {
                        Object[] params = (Object[]) arg;
                        SessionLog.getInstance().add(((Integer) params[0]).intValue(),
                                (String) params[1]);
                        break;
                    }
                    case 8: {
                        ((HelpScreen) arg).loadHelp();
                        break;
                    }
                    case 9: {
                        new ConfirmScreen("Нельзя отправить пустой ответ!", null);
                        break;
                    }
                    case 10: {
                        if (arg != null && arg instanceof String) {
                            // The same string is tried against hint 0 and then hint 1.
                            ListScreen.showHintIfMatch((String) arg, 0);
                            ListScreen.showHintIfMatch((String) arg, 1);
                        }
                        break;
                    }
                    case 11: {
                        ((ContactPickerScreen) arg).applyFilter();
                        break;
                    }
                    case 12: {
                        MailComposeScreen screen = arg == null ? null
                                : (MailComposeScreen) arg;
                        MailComposeScreen.onLeave(screen);
                        break;
                    }
                    case 13: {
                        ((ResponseHandler) arg).handle(13, null);
                        break;
                    }
                    case 14: {
                        ((MIDlet) arg).notifyDestroyed();
                        break;
                    }
                    case 15: {
                        try {
                            // Layout is the URL and a Boolean that requests shutdown after
                            // launching; the content handler route is tried only when autoSync is
                            // on, the Invocation API exists and the URL is not tel:.
                            Object[] params = (Object[]) arg;
                            String url = (String) params[0];
                            boolean launched = false;
                            if (AppSettings.getInstance().autoSync
                                    && DeviceInfo.hasInvocationApi()
                                    && !url.startsWith("tel:")) {
                                try {
                                    // loadClass turns ClassNotFoundException into
                                    // NoClassDefFoundError, which the Throwable catch below
                                    // absorbs, leaving launched false.
                                    if (appClass == null) {
                                        appClass = loadClass("ru.yandex.mobile.mail.App");
                                    }
                                    Registry registry = Registry
                                            .getRegistry(appClass.getName());
                                    // Invokes only when the registry knows a handler with that ID;
                                    // otherwise launched stays false and platformRequest is used.
                                    if (registry.forID("com.opera.browser", true) != null) {
                                        Invocation inv = new Invocation(url, null,
                                                "com.opera.browser", false, null);
                                        registry.invoke(inv);
                                        launched = true;
                                    }
                                } catch (Throwable t) {
                                }
                            }
                            if (!launched) {
                                App.instance.platformRequest(url);
                            }
                            // Short pause between issuing the request and the optional shutdown.
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e5) {
                            }
                            if (((Boolean) params[1]).booleanValue()) {
                                App.instance.shutdown();
                            }
                        } catch (Throwable t) {
                            // Any failure here, such as a bad cast or a platformRequest exception,
                            // shows the link error message instead.
                            new ConfirmScreen(PluralText.linkErrorMessage, null);
                            break;
                        }
                        break;
                    }
                    case 16: {
                        MailListScreen screen = MailListScreen.getInstance();
                        if (screen != null) {
                            Object[] params = (Object[]) arg;
                            screen.sendRequest((String) params[0], (String) params[1],
                                    (String) params[2], (String) params[3],
                                    ((Integer) params[4]).intValue(), (String) params[5],
                                    false, false, -1);
                        }
                        break;
                    }
                }
            } catch (Throwable e6) {
            }
            // 50 ms pause after every pass, including idle polls.
            try {
                Thread.sleep(50L);
            } catch (Exception e7) {
            }
        }
        // Re-checks under the lock: entries added after the last idle poll get a new worker
        // instead of being left with running still true and no thread.
        synchronized (codes) {
            if (!codes.isEmpty()) {
                running = true;
                new Thread(new ActionDispatcher()).start();
            } else {
                running = false;
            }
        }
    }

    /**
     * Only event 8 has an effect: it queues the saved case 2 arguments as an immediate code 15
     * link launch. The return value is always 0.
     */
    public final int handle(int event, Object arg) {
        if (event == 8) {
            enqueueAfter(15, this.savedArgs, 0);
        }
        return 0;
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
