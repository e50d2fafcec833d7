/*
 * Form for the general settings: colour theme, the current hour, and two toggles added only on
 * platforms that support them. Each field starts from the stored settings or the current time. On
 * save, the skin is loaded and the current and main screens are refreshed. The hour change is then
 * added to the stored offset, the toggles are copied back, and the values are logged before
 * settings and roster state are saved. The listener fires even if a step throws.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class GeneralSettingsScreen extends CommandForm {
	private final ChoiceItem colorChoice;

	private final ChoiceItem timeChoice;
	private final ToggleItem operaMiniToggle;
	private final ToggleItem autostartToggle;

	public GeneralSettingsScreen() {
		super("Общие", "Сохранить", "Назад");

		AppSettings mainAccount = AppSettings.getInstance();

		colorChoice = new ChoiceItem("Цветовая тема");

		int skin;
		// Option values are skin indices, so the stored sessionId selects a theme by its index.
		for (skin = 0; skin < SkinLoader.getSkinCount(); skin++) {
			colorChoice.addOption(skin, SkinLoader.getSkinNames()[skin]);
		}

		colorChoice.selectValue(mainAccount.sessionId);
		addItem(colorChoice);

		timeChoice = new ChoiceItem("Установить время");
		// The minutes are read once, when the form is built, and only the hour can be chosen.
		// Labels look like "07:42".
		String minuteStr = WapTextUtils.twoDigits(WapTextUtils.currentMinuteGmt());
		int curHour = WapTextUtils.currentHourGmt();

		for (int hour = 0; hour < 24; hour++) {
			timeChoice.addOption(hour, new StringBuffer().append(
					WapTextUtils.twoDigits(hour)).append(":").append(minuteStr)
					.toString());
			if (hour == curHour) {
				timeChoice.selectValue(hour);
			}
		}
		addItem(timeChoice);

		if (DeviceInfo.hasInvocationApi() && DeviceInfo.hasOperaBrowser()) {
			operaMiniToggle = new ToggleItem("Использовать Оперу.Мини",
					mainAccount.autoSync);
			addItem(operaMiniToggle);
		} else {
			operaMiniToggle = null;
		}

		if (DeviceInfo.isSonyPlatform()) {
			autostartToggle = new ToggleItem("Автозапуск", mainAccount.preview);
			addItem(autostartToggle);
		} else {
			autostartToggle = null;
		}

		showThis();
	}

	/** Handles UI events */
	public final void commandAction(Command command, Displayable d) {
		if (command == okCommand) {
			try {
				AppSettings mainAccount = AppSettings.getInstance();

				mainAccount.sessionId = colorChoice.selectedValue;

				SkinLoader.loadSkin(mainAccount.sessionId);
				ScreenStack.currentScreen().onUpdate();
				MainScreen.getInstance().onUpdate();

				int selectedHour = timeChoice.selectedValue;
				int currentHour = WapTextUtils.currentHourGmt();
				// The difference is added as it is. For example, choosing 16 at hour 14 adds 2,
				// and choosing 3 at hour 22 adds -19.
				if (selectedHour != currentHour) {
					mainAccount.sessionOffset += selectedHour - currentHour;
				}

				WapTextUtils.setTimeOffsetHours(mainAccount.sessionOffset);

				// This is the same check that decided whether autostartToggle was created, so the
				// toggle is non-null inside this branch.
				if (DeviceInfo.isSonyPlatform()) {
					mainAccount.preview = (autostartToggle.checked);
					AutostartRegistrar.start();
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				}
				if (operaMiniToggle != null) {
					mainAccount.autoSync = (operaMiniToggle.checked);
				}
				SessionLog
						.getInstance()
						.report(
								9,
								new StringBuffer().append(
										"AUTOD_LOAD_ATTACHMENTS=").append(
										mainAccount.loadImages).append(
										" AUTOSTART = ").append(
										mainAccount.preview).toString());

				mainAccount.saveSettings();

				MainController.getInstance().saveRosterState();
			} catch (Throwable ex) {
			} finally {
				// Running in finally closes the screen whether saving succeeded or threw.
				fireListener();
			}
		} else if (command == backCommand) {
			fireListener();
		}
	}

}
