package unnamed;

import ru.yandex.mobile.mail.App;

/**
 * Starts its own thread on construction. After the delay it reconnects with the saved presence,
 * unless something cleared loginPending in the meantime.
 */
public final class DelayedAction implements Runnable {
	private int delaySeconds;

	public DelayedAction(int seconds) {
		delaySeconds = seconds;
		(new Thread(this)).start();
	}

	public final void run() {
		MainController rosterscreen;
		(rosterscreen = MainController.getInstance()).loginPending = true;
		try {
			// An interrupted sleep still goes on to the check.
			Thread.sleep(1000 * delaySeconds);
		} catch (Exception exception) {
		}
		if (rosterscreen.loginPending) {
			rosterscreen
					.reconnect(App.settings.keepAlive);
		}
	}
}
