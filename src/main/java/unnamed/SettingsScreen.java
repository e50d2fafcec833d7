/*
 * Messenger settings: toggles for groups, offline contacts and smileys, plus a history size and a
 * resource priority, each loaded from stored values. On save, the toggles are copied back and
 * logged, and the time offset is applied again. The priority becomes a reconnect delay saved on
 * the account, and the history index becomes a message count. Settings and roster state are then
 * saved and the listener fires.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import ru.yandex.mobile.mail.App;

/** Online messenger settings */
public final class SettingsScreen extends CommandForm {
	private ToggleItem offlineToggle;
	private ToggleItem groupsToggle;
	private ToggleItem smilesToggle;

	private ChoiceItem priorityChoice;
	private ChoiceItem historyChoice;

	/**
	 * Indexed by the history choice's value, so the option values 0–4 must stay in step with this
	 * table.
	 */
	private static final int[] historyLimits = {0, 5, 10, 20, 30 };

	public SettingsScreen() {
		super("Я.Онлайн", "Сохранить", "Назад");

		AppSettings mainAccount = AppSettings.getInstance();

		groupsToggle = new ToggleItem("Показывать группы", mainAccount
				.secureConnection);
		addItem(groupsToggle);

		offlineToggle = new ToggleItem("Показывать отключенных", mainAccount
				.notifyOnReply);
		addItem(offlineToggle);

		addLabel("Сообщения", -1);

		smilesToggle = new ToggleItem("Показывать смайлы", mainAccount
				.confirmSend);
		addItem(smilesToggle);

		historyChoice = new ChoiceItem("Загрузка истории");
		historyChoice.addOption(0, "Не загружать");
		historyChoice.addOption(1, "5 сообщений");
		historyChoice.addOption(2, "10 сообщений");
		historyChoice.addOption(3, "20 сообщений");
		historyChoice.addOption(4, "30 сообщений");
		// A stored count rounds up to the next option; for example, 7 selects "10 сообщений".
		// Above 30, no option is selected here.
		if (mainAccount.maxItems == 0) {
			historyChoice.selectValue(0);
		} else if (mainAccount.maxItems <= 5) {
			historyChoice.selectValue(1);
		} else if (mainAccount.maxItems <= 10) {
			historyChoice.selectValue(2);
		} else if (mainAccount.maxItems <= 20) {
			historyChoice.selectValue(3);
		} else if (mainAccount.maxItems <= 30) {
			historyChoice.selectValue(4);
		}
		addItem(historyChoice);

		priorityChoice = new ChoiceItem("Приоритет ресурса");
		priorityChoice.addOption(0, "важнее мобильный");
		priorityChoice.addOption(1, "важнее компьютер");

		// A delay above 5 means mobile first. Saving writes 10 for mobile first and 4 for computer
		// first, so a saved value loads back as the same choice.
		if (App.settings.getReconnectDelay() > 5) {
			priorityChoice.selectValue(0);
		} else {
			priorityChoice.selectValue(1);
		}

		addItem(priorityChoice);

		showThis();
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == okCommand) {
			AppSettings mainAccount = AppSettings.getInstance();

			mainAccount.notifyOnReply = offlineToggle.checked;
			mainAccount.secureConnection = groupsToggle.checked;
			mainAccount.confirmSend = smilesToggle.checked;

			SessionLog.getInstance().report(
					9,
					new StringBuffer().append("SHOW_OFFLINE_CONTACTS=").append(
							mainAccount.notifyOnReply).append(";SHOW_GROUPS=")
							.append(mainAccount.secureConnection).append(
									";SHOW_SMILES=").append(
									mainAccount.confirmSend).append(
									";LOAD_ATTACH=")
							.append(mainAccount.loadImages).toString());

			WapTextUtils.setTimeOffsetHours(mainAccount.sessionOffset);

			App.settings
					.setReconnectDelay(priorityChoice.selectedValue != 0 ? 4
							: 10);
			App.settings.save();

			mainAccount.maxItems = historyLimits[historyChoice.selectedValue];

			mainAccount.saveSettings();
			MainController.getInstance().saveRosterState();

			fireListener();
		} else if (command == backCommand) {
			fireListener();
		}
	}

}
