/*
 * Shows a four-entry menu of help, statistics, app sharing and about, and opens the matching
 * screen when an entry is chosen. Only event 3 is handled, with its data being the chosen Command.
 * Each branch logs an event name before opening its screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MainMenu implements ResponseHandler {
   private Command helpCommand;
   private Command statsCommand;
   private Command shareCommand;
   private Command aboutCommand;

   /**
    * Creates the same commands without showing any menu, so handle only reacts to these exact
    * objects.
    */
   public MainMenu() {
      this.helpCommand = new Command("Помощь", Command.SCREEN, 1);
      this.statsCommand = new Command("Статистика", Command.SCREEN, 2);
      this.shareCommand = new Command("Поделиться приложением", Command.SCREEN, 3);
      this.aboutCommand = new Command("О программе", Command.SCREEN, 4);
   }

   public MainMenu(ListScreen screen) {
      this.helpCommand = new Command("Помощь", Command.SCREEN, 1);
      this.statsCommand = new Command("Статистика", Command.SCREEN, 2);
      this.shareCommand = new Command("Поделиться приложением", Command.SCREEN, 3);
      this.aboutCommand = new Command("О программе", Command.SCREEN, 4);
      Vector commands = new Vector(3);
      commands.addElement(this.helpCommand);
      commands.addElement(this.statsCommand);
      commands.addElement(this.shareCommand);
      commands.addElement(this.aboutCommand);
      // This object registers itself as the menu's response handler.
      screen.showMenu(commands, 0, -1, -1, this, 4, 32);
   }

   public final int handle(int event, Object data) {
      if (event == 3) {
         Command command;
         // Entries are matched by identity, so a Command built elsewhere with the same text does
         // not match.
         if ((command = (Command)data) == this.helpCommand) {
            SessionLog.getInstance().report(4, "SUB_HELP_SELECTED");
            new HelpScreen();
         } else if (command == this.statsCommand) {
            SessionLog.getInstance().report(4, "SUB_STAT_SELECTED");
            new StatsScreen();
         } else if (command == this.shareCommand) {
            SessionLog.getInstance().report(4, "SUB_SMS_SELECTED");
            new ShareAppForm();
         } else if (command == this.aboutCommand) {
            SessionLog.getInstance().report(4, "SUB_ABOUT_SELECTED");
            new AboutScreen();
         }
      }

      return 0;
   }
}
