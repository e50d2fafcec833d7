/*
 * Lets the user pick one of four alert modes, separately for mail and for chat messages, stored in
 * AppSettings.threadCount and maxThreads. The values array maps each choice's option index to a
 * stored mode, both when loading and when saving.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class NotificationSettingsForm extends CommandForm implements CommandListener {
    private final ChoiceItem mailChoice;
    private final ChoiceItem chatChoice;
    private static final String[] defaultLabels = {"Звук", "Вибрация", "Вибр. и звук",
            "Без сигналов"};
    /**
     * Parallel to defaultLabels: index 0 "Звук" stores 2, index 1 stores 1, index 2 "Вибр. и звук"
     * stores 3 and index 3 "Без сигналов" stores 0.
     */
    private static final int[] defaultValues = {2, 1, 3, 0};
    private String[] labels = defaultLabels;
    private int[] values = defaultValues;

    public NotificationSettingsForm() {
        super("Оповещения", "Сохранить", "Назад");
        AppSettings settings = AppSettings.getInstance();
        int mailMode = settings.threadCount;
        this.mailChoice = new ChoiceItem("Письма");

        for (int index = 0; index < this.labels.length; ++index) {
            String label = this.labels[index];
            this.mailChoice.addOption(index, label);
            // A stored mode that matches no entry selects nothing, which leaves the choice's
            // default selection.
            if (mailMode == this.values[index]) {
                this.mailChoice.selectValue(index);
            }
        }

        this.addItem(this.mailChoice);
        int chatMode = settings.maxThreads;
        this.chatChoice = new ChoiceItem("Сообщения");

        for (int index = 0; index < this.labels.length; ++index) {
            String label = this.labels[index];
            this.chatChoice.addOption(index, label);
            if (chatMode == this.values[index]) {
                this.chatChoice.selectValue(index);
            }
        }

        this.addItem(this.chatChoice);
        this.showThis();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            AppSettings settings = AppSettings.getInstance();
            // selectedValue is an option index used to look up the stored mode. For example, index
            // 2 saves mode 3.
            settings.threadCount = this.values[this.mailChoice.selectedValue];
            settings.maxThreads = this.values[this.chatChoice.selectedValue];
            // Logs both saved modes as event 9 before the settings are written.
            SessionLog.getInstance().report(9,
                    (new StringBuffer()).append("NOTIFICATION_MAIL=").append(settings.threadCount)
                            .append(";NOTIFICATION_CHAT=").append(settings.maxThreads).toString());
            settings.saveSettings();
            this.fireListener();
        } else if (command == this.backCommand) {
            this.fireListener();
        }

    }
}
