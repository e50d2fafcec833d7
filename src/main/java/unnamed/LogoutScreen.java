/*
 * Shows the logo and the signed-in user, with a logout button plus back and exit commands. Logging
 * out, by the OK command or the button, clears the last folder, the mail list and the feed. It
 * then reinitialises services, wipes the account's login, password, domain, token and flags, and
 * saves the account. Finally it disconnects and clears the roster filter, drops avatar state and
 * its record store, and shows the login form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import ru.yandex.mobile.mail.App;

public final class LogoutScreen extends CommandForm {
	private Command exitCommand;

	private TextItem statusField;

	private final ButtonItem exitButton;

	private XmppAccount account;

	public LogoutScreen() {
		super("Соединение", "Выйти", "Назад");
		exitCommand = new Command("Выход", Command.SCREEN, 100);
		addCommand(exitCommand);

		// Falls back to a fresh account when none is stored, so the fields read below are
		// available.
		account = App.settings;
		if (account == null) {
			account = new XmppAccount();
		}

		RichText img;
		SpriteSheet imgCache = new SpriteSheet(ImageCache
				.getImage(ResourceLocator.getLogoImageName()), 1, 1);

		(img = new RichText(imgCache)).addCode(0);

		TextItem imgItem;
		(imgItem = new TextItem(null, "", getContentWidth()))
				.addLine(img);
		imgItem.centered = true;
		imgItem.selectable = false;
		addItem(imgItem);

		String userJid = account.getLoginName(true);

		if (!(WapTextUtils.isDefaultDomain(account.getDomain()))) {
			userJid += "@" + account.getDomain();
		}
		statusField = new TextItem(null, "Вы вошли как " + userJid,
				getContentWidth());

		statusField.selectable = false;

		statusField.centered = true;
		addItem(statusField);
		exitButton = new ButtonItem("Выйти");
		addItem(exitButton);

		try {
			MainController.clearPendingRequests();

			showThis();

			setCommandListener(this);
		} catch (Exception ex) {
		}

	}

	public final void commandAction(Command command, Displayable d) {
		if (command == backCommand) {
			fireListener();
		} else if (command == okCommand) {
			onDeactivate();
		} else if (command == exitCommand) {

			App.instance.exit();
		}
	}

	public final void activateSelected() {
		if (getSelectedItem() == exitButton) {
			onDeactivate();
		}
	}

	private void onDeactivate() {
		account.setLastFolder("");
		MailListScreen.getInstance().setCurrentNode(
				"");
		MailListScreen.getInstance().resetList();

		FolderManager.reset(true);

		try {
			// A failure while shutting down the feed is swallowed, so the rest of the logout still
			// runs.
			FeedScreen.shutdown();
		} catch (Throwable e) {
		}

		App.initServices();

		account.setLogin("");
		account.setPassword("");
		account.setDomain("");
		account.setToken((byte[]) null);

		account.signatureEnabled = false;
		account.status = "";
		account.enabled = false;

		// Saved after clearing, so the emptied credentials are what persists.
		account.save();

		MainController rosterInstance = MainController.getInstance();
		rosterInstance.disconnect();
		rosterInstance.clearFilter();

		MainScreen.resetAvatarState();
		RecordStoreHelper.deleteStore("avacache");

		LoginForm f = LoginForm.getInstance();

		f.showThis();

	}

}
