/*
 * Edits feed settings: image loading, how often mailing lists are refreshed, and whether only
 * unread items are read. Save writes them to AppSettings, then makes FeedScreen clear its stored
 * item hashes, refresh and update its refresh interval. Back closes without changes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SubscriptionSettingsForm extends CommandForm {
    private ToggleItem loadImagesToggle;
    private ChoiceItem updateIntervalChoice;
    private ChoiceItem readFilterChoice;
    /**
     * Maps an option index to the stored value: index 1 saves 5 and index 2 saves 15.
     */
    private static final int[] intervalMinutes = {0, 5, 15, 30};

    public SubscriptionSettingsForm() {
        super("Подписки", "Сохранить", "Назад");
        AppSettings settings = AppSettings.getInstance();
        this.loadImagesToggle = new ToggleItem("Загружать картинки",
                settings.loadImages);
        this.addItem(this.loadImagesToggle);
        this.updateIntervalChoice = new ChoiceItem("Обновление рассылок");
        this.updateIntervalChoice
                .addOption(0, "Не загружать");
        this.updateIntervalChoice.addOption(1, "Раз в 5 минут");
        this.updateIntervalChoice
                .addOption(2, "Раз в 15 минут");
        this.updateIntervalChoice.addOption(3, "Раз в полчаса");
        // A stored value selects the first option whose value is at or above it. For example, 10
        // selects option 2 ("Раз в 15 минут"), and anything over 15 selects option 3.
        if (settings.timeoutSeconds <= 0) {
            this.updateIntervalChoice.selectValue(0);
        } else if (settings.timeoutSeconds <= 5) {
            this.updateIntervalChoice.selectValue(1);
        } else if (settings.timeoutSeconds <= 15) {
            this.updateIntervalChoice.selectValue(2);
        } else {
            this.updateIntervalChoice.selectValue(3);
        }

        this.addItem(this.updateIntervalChoice);
        this.readFilterChoice = new ChoiceItem("Читать");
        this.readFilterChoice.addOption(0, "Непрочитанные");
        this.readFilterChoice.addOption(1, "Все");
        // notifications set to true means option 0, "Непрочитанные", and saving applies the same
        // mapping in reverse.
        this.readFilterChoice.selectValue(settings.notifications ? 0 : 1);
        this.addItem(this.readFilterChoice);
        this.showThis();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            AppSettings settings;
            (settings = AppSettings.getInstance()).loadImages = this.loadImagesToggle.checked;
            settings.timeoutSeconds = intervalMinutes[this.updateIntervalChoice.selectedValue];
            settings.notifications = this.readFilterChoice.selectedValue == 0;
            settings.saveSettings();
            FeedScreen.clearItemsMd5();
            FeedScreen.refresh(true);
            FeedScreen.updateRefreshInterval();
            this.fireListener();
        } else if (command == this.backCommand) {
            this.fireListener();
        }

    }
}
