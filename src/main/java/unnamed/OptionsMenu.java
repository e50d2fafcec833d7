/*
 * Shows the settings menu on the given ListScreen and opens the matching settings screen when an
 * entry is picked. The constructor creates six commands, adds the subscriptions entry only while
 * FeedScreen reports itself on the stack, and registers itself as the handler. handle matches the
 * returned Command by identity against its own fields, logs a SUB_OPTIONS event and constructs the
 * corresponding screen. The new screen is not stored here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * OptionsMenu menu & handler
 */
public final class OptionsMenu implements ResponseHandler {
    private Command connectionCommand, generalCommand, mailCommand, chatCommand;
    private Command subscriptionsCommand, notificationsCommand;

    /**
     * Initialize Options menu
     */
    public OptionsMenu(ListScreen parent) {
        // Create menu entries
        this.connectionCommand = new Command("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435", Command.SCREEN, 1);
        this.generalCommand = new Command("\u041e\u0431\u0449\u0438\u0435", Command.SCREEN, 2);
        this.mailCommand = new Command("\u041f\u043e\u0447\u0442\u0430", Command.SCREEN, 3);
        this.chatCommand = new Command("\u042f.\u041e\u043d\u043b\u0430\u0439\u043d", Command.SCREEN, 4);
        this.subscriptionsCommand = new Command("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0438", Command.SCREEN, 5);
        this.notificationsCommand = new Command("\u041e\u043f\u043e\u0432\u0435\u0449\u0435\u043d\u0438\u044f", Command.SCREEN, 6);

        // Init menu
        Vector commands = new Vector(4);
        commands.addElement(connectionCommand);
        commands.addElement(generalCommand);
        commands.addElement(mailCommand);
        commands.addElement(chatCommand);
        // When this is false, subscriptionsCommand is never offered, so its branch in handle
        // cannot be reached from this menu.
        if (FeedScreen.isOnStack()) {
            commands.addElement(subscriptionsCommand);
        }
        commands.addElement(notificationsCommand);

        // Show menu
        parent.showMenu(commands, 0, -1, -1, this, 4, 32);
    }

    public final int handle(int action, Object eventData) {
        // Only action 3, a picked command, is handled; anything else returns 0 without doing
        // anything.
        if (action == 3) {
            Command cmd = ((Command) eventData);
            if (cmd == connectionCommand) {
                SessionLog.getInstance().report(4, "SUB_OPTIONS_ACCOUNT_SELECTED");
                new LogoutScreen();

            } else if (cmd == generalCommand) {
                SessionLog.getInstance().report(4, "SUB_OPTIONS_COMMON_SELECTED");
                new GeneralSettingsScreen();

            } else if (cmd == mailCommand) {
                SessionLog.getInstance().report(4, "SUB_OPTIONS_MAIL_SELECTED");
                new MailSettingsForm();

            } else if (cmd == chatCommand) {
                SessionLog.getInstance().report(4, "SUB_OPTIONS_CHAT_SELECTED");
                new SettingsScreen();

            } else if (cmd == subscriptionsCommand) {
                SessionLog.getInstance().report(4, "SUB_OPTIONS_RSS_SELECTED");
                new SubscriptionSettingsForm();

            } else if (cmd == notificationsCommand) {
                SessionLog.getInstance().report(4, "SUB_OPTIONS_NOTIFICATION_SELECTED");
                new NotificationSettingsForm();
            }
        }
        return 0;
    }
}
