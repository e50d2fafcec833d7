/*
 * Runs the shutdown sequence: logs out when a controller was given, refreshes the screen, saves
 * the session log, disconnects, sets App.exiting and tells the MIDlet it is destroyed. Failures
 * while saving and disconnecting are swallowed, so notifyDestroyed is still reached after them.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import ru.yandex.mobile.mail.App;

/**
 * Handles exit cleanup: clearing roster, saving log, disconnecting, and notifying the MIDlet.
 */
public final class ExitTask implements Runnable {
    private MainController state;
    private final MIDlet midlet;

    public ExitTask(MainController rosterState, MIDlet midlet) {
        this.state = rosterState;
        this.midlet = midlet;
    }

    public final void run() {
        // logout is static; the stored controller only decides whether it is called.
        if (state != null) {
            MainController.logout();
        }
        MainController.refreshScreen();
        try {
            SessionLog.getInstance().save(false);
        } catch (Exception | Error e) {
        }
        MainController.refreshScreen();
        try {
            if (state != null) {
                state.disconnect();
            }
        } catch (Throwable e) {
        }
        App.exiting = true;
        this.midlet.notifyDestroyed();
    }
}
