/*
 * Supplies the shared main-menu commands and acts on them as a single CommandListener.
 * addMenuCommands attaches the static Command objects to a ListScreen, choosing some of them by
 * screen width and screen type. commandAction then matches the pressed command, reports an event
 * with code 4 and a name to SessionLog, and opens the matching screen or action. getInstance is
 * synchronized, so concurrent first calls still create only one listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ru.yandex.mobile.mail.App;

public final class MenuCommands implements CommandListener {

    private static final Command windowsCommand =
        new Command("Окна", Command.SCREEN, 2);

    private static final Command addCommand =
        new Command("Добавить", Command.HELP, 7);

    private static final Command optionsCommand =
        new Command("Настройки", Command.HELP, 14);

    private static final Command infoCommand =
        new Command("Справка", Command.HELP, 70);

    private static Command quitCommand =
        new Command("Выход", Command.SCREEN, 98);

    private static MenuCommands instance;

    private static Command addContactCommand =
        new Command("Добавить контакт", Command.SCREEN, 7);

    public static synchronized MenuCommands getInstance() {
        if (instance == null) {
            instance = new MenuCommands();
        }
        return instance;
    }

    private MenuCommands() {
        // no-op
    }

    public static void addMenuCommands(ListScreen screen) {
        screen.addCommand(quitCommand);
        screen.addCommand(optionsCommand);
        screen.addCommand(infoCommand);
        // the windows command only on narrow screens
        int w = screen.getContentWidth();
        // A content width of 176 or less gets the command; for example, 176 does and 240 does not.
        if (w <= 176) {
            screen.addCommand(windowsCommand);
        }
        // Only a MainController screen also gets the two add commands.
        if (screen instanceof MainController) {
            screen.addCommand(addContactCommand);
            screen.addCommand(addCommand);
        }
    }

    /**
     * The commands are compared by reference, so only the static instances above match.
     */
    public final void commandAction(Command c, Displayable d) {

        if (c == quitCommand) {
            SessionLog.getInstance()
                      .report(4, "COMMON_QUIT");
            App.instance.shutdown();
        }
        else if (c == windowsCommand) {
            SessionLog.getInstance()
                      .report(4, "COMMON_WINDOWS");
            // Windows opens a new MenuListScreen without passing it the current screen.
            new MenuListScreen();
        }
        else if (c == infoCommand) {
            SessionLog.getInstance()
                      .report(4, "COMMON_INFO_SUB");
            // Info and Options cast the current screen to ListScreen, so they must be pressed from
            // a list screen, which is passed to the menu they open.
            new MainMenu((ListScreen) GameCanvas.getScreen());
        }
        else if (c == optionsCommand) {
            SessionLog.getInstance()
                      .report(4, "COMMON_OPTIONS_SUB");
            new OptionsMenu((ListScreen) GameCanvas.getScreen());
        }
        else if (c == addCommand) {
            // The priority of each entry is the transport's index, read back by the roster's handle(3).
            Vector transports = new Vector();
            // One Command per transport name, in array order, is offered in a menu handled by the
            // MainController instance.
            for (int i = 0; i < MainController.transportNames.length; i++) {
                transports.addElement(new Command(MainController.transportNames[i], Command.SCREEN, i));
            }
            ((ListScreen) GameCanvas.getScreen()).showMenu(transports, 0, -1, -1, MainController.getInstance(), 4, 32);
        } else if (c == addContactCommand) {
            // The instance is fetched first so the roster screen exists before the contact form opens.
            MainController.getInstance();
            MainController.editContact(null, false);
        }
    }

}
