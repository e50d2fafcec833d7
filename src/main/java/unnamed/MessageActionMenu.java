/*
 * Builds a message action menu whose entries depend on the message's state and applies the chosen
 * action through MailListScreen. Read/unread and importance are offered as opposites of the
 * current state, spam entries follow the folder message mode, and label entries follow label
 * counts. Read, unread and importance actions end by deactivating the compose screen, if one was
 * given; spam and label actions return before that.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MessageActionMenu implements ResponseHandler {
   private Command markReadCommand = new Command("как прочитанное", Command.SCREEN, 1);
   private Command markUnreadCommand = new Command("как непрочитанное", Command.SCREEN, 2);
   private Command markImportantCommand = new Command("как важное", Command.SCREEN, 3);
   private Command unmarkImportantCommand = new Command("убрать важность", Command.SCREEN, 4);
   private Command markSpamCommand = new Command("как спам", Command.SCREEN, 5);
   private Command markNotSpamCommand = new Command("как не спам", Command.SCREEN, 6);
   private Command setLabelCommand = new Command("поставить метку", Command.HELP, 7);
   private Command removeLabelCommand = new Command("снять метку", Command.HELP, 8);
   private MailMessage message;
   private MailComposeScreen screen;

   public MessageActionMenu(ListScreen listScreen, MailMessage message, MailComposeScreen screen) {
      this(listScreen, message, false);
      this.screen = screen;
   }

   /**
    * This constructor leaves screen null; the other one sets it after the menu is already shown.
    */
   public MessageActionMenu(ListScreen listScreen, MailMessage message, boolean submenu) {
      this.message = message;
      Vector commands = new Vector(2);
      if (this.message.isUnread()) {
         commands.addElement(this.markReadCommand);
      } else {
         commands.addElement(this.markUnreadCommand);
      }

      if (message.isPriorityHigh()) {
         commands.addElement(this.unmarkImportantCommand);
      } else {
         commands.addElement(this.markImportantCommand);
      }

      int mode;
      // Mode 1 adds mark-as-spam, mode 2 mark-as-not-spam, any other mode neither.
      if ((mode = FolderManager.getMessageMode()) == 1) {
         commands.addElement(this.markSpamCommand);
      } else if (mode == 2) {
         commands.addElement(this.markNotSpamCommand);
      }

      int totalLabels = countLabels(FolderManager.getFolderItems());
      int messageLabels = countLabels(message.getLabels());
      // With 5 labels defined and 2 on the message, both label entries appear; with 0 on it only
      // set appears, and with all 5 only remove.
      boolean canSetLabel = totalLabels != messageLabels;
      boolean canRemoveLabel = messageLabels > 0;
      if (canSetLabel) {
         commands.addElement(this.setLabelCommand);
      }

      if (canRemoveLabel) {
         commands.addElement(this.removeLabelCommand);
      }

      listScreen.showMenu(commands, 0, -1, -1, this, submenu ? 5 : 4, 32);
   }

   public final int handle(int event, Object data) {
      if (event == 3) {
         Command command = (Command)data;
         MailListScreen mailList = MailListScreen.getInstance();
         SessionLog log = SessionLog.getInstance();
         if (command == this.markReadCommand) {
            log.report(4, "SUB_MARK_READ");
            MailListScreen.markRead(this.message);
         } else if (command == this.markUnreadCommand) {
            log.report(4, "SUB_MARK_UNREAD");
            MailListScreen.markUnread(this.message);
         } else {
            // Both spam entries hand the screen to a confirmation step and return early, skipping
            // the deactivation below.
            if (command == this.markSpamCommand) {
               log.report(4, "SUB_MARK_SPAM");
               mailList.markSpamConfirm(this.screen);
               return 0;
            }

            if (command == this.markNotSpamCommand) {
               log.report(4, "SUB_MARK_NOTSPAM");
               mailList.markSpamConfirm(this.screen);
               return 0;
            }

            if (command == this.markImportantCommand || command == this.unmarkImportantCommand) {
               log.report(4, "SUB_MARK_IMPORTANCE");
               mailList.applyPriorityLabel(this.message);
            } else {
               // Label entries open a LabelMenu on the current screen, passing the compose screen
               // along so LabelMenu deactivates it after its own choice.
               if (command == this.setLabelCommand) {
                  new LabelMenu((ListScreen)GameCanvas.getScreen(), this.message, this.screen, true);
                  return 0;
               }

               if (command == this.removeLabelCommand) {
                  new LabelMenu((ListScreen)GameCanvas.getScreen(), this.message, this.screen, false);
                  return 0;
               }
            }
         }

         // Reached only after a read, unread or importance change.
         if (this.screen != null) {
            this.screen.onDeactivate();
         }
      }

      return 0;
   }

   // Counts user labels (type 1); entries may be label ids or label objects.
   private static int countLabels(Vector labels) {
      // Items that cannot be found by id, or whose type is not 1, are not counted; an empty vector
      // gives 0.
      int count = 0;

      for(int index = 0; index < labels.size(); ++index) {
         Object entry;
         FolderItem item;
         if ((entry = labels.elementAt(index)) instanceof String) {
            item = FolderManager.findFolderItem((String)entry);
         } else {
            item = (FolderItem)entry;
         }

         if (item != null && item.type == 1) {
            ++count;
         }
      }

      return count;
   }
}
