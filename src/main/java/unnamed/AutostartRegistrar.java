/*
 * Registers or removes the MIDP autostart push connection on a background thread, according to the
 * preview flag in the shared AppSettings. It writes the outcome back into that flag and saves the
 * settings.
 */
package unnamed;

import javax.microedition.io.PushRegistry;

public final class AutostartRegistrar implements Runnable {
    public static void start() {
        new Thread(new AutostartRegistrar()).start();
    }

    private static boolean registerAutostart() {
        try {
            // If any push connection is already registered, this counts as success and no second
            // registration is attempted.
            if (PushRegistry.listConnections(false).length != 0) {
                return true;
            }
            try {
                // Binds the autostart connection to the application's MIDlet class. The filter is
                // "*", which allows any sender.
                PushRegistry.registerConnection("autostart://:",
                        "ru.yandex.mobile.mail.App", "*");
                return true;
            } catch (Exception exception) {
                return false;
            }
        } catch (Throwable error) {
        }
        return false;
    }

    public final synchronized void run() {
        AppSettings settings = AppSettings.getInstance();
        if (settings.preview) {
            // A failed registration clears the flag, so the saved setting records whether
            // autostart was actually put in place.
            settings.preview = registerAutostart();
        } else {
            try {
                PushRegistry.unregisterConnection("autostart://:");
            } catch (Throwable th) {
            }
        }
        settings.saveSettings();
    }
}
