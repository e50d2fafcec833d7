/*
 * Offers the user labels, folder items of type 1, that can be set on or removed from a message,
 * and applies the chosen one. Commands get priorities 0, 1, 2… in the order added, matching their
 * index in labelIds, so handle can look the id back up. After marking, the mail list is refreshed
 * and the owner compose screen, if any, is deactivated.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class LabelMenu extends LabelMenuBase implements ResponseHandler {
   private MailMessage message;
   private boolean assigned;
   private final MailComposeScreen owner;

   public LabelMenu(ListScreen screen, MailMessage message, MailComposeScreen owner, boolean assign) {
      super(screen);
      Vector items;
      if ((items = FolderManager.getFolderItems()) != null && !items.isEmpty()) {
         int position = 0;

         for(int index = 0; index < items.size(); ++index) {
            FolderItem item;
            if ((item = (FolderItem)items.elementAt(index)).type == 1) {
               boolean hasLabel = false;
               Vector labels;
               // hasLabel is true when the message's label ids include this item's id; a message
               // with no labels leaves it false for every item.
               if (!(labels = message.getLabels()).isEmpty()) {
                  for(int labelIndex = 0; labelIndex < labels.size(); ++labelIndex) {
                     String labelId = (String)labels.elementAt(labelIndex);
                     if (item.id.equals(labelId)) {
                        hasLabel = true;
                        break;
                     }
                  }
               }

               // offer labels not yet set when assigning, and set ones when removing
               if (assign) {
                  if (!hasLabel) {
                     this.addLabelCommand(item, this.maxWidth, position++);
                  }
               } else if (hasLabel) {
                  this.addLabelCommand(item, this.maxWidth, position++);
               }
            }
         }
      }

      this.message = message;
      this.assigned = assign;
      this.owner = owner;
      // The menu is shown even when no label qualified or the folder items are missing, in which
      // case it has no commands.
      screen.showMenu(this.commands, 0, -1, -1, this, 5, 32);
   }

   public final int handle(int event, Object data) {
      if (event == 3) {
         int index = ((Command)data).getPriority();
         String labelId = (String)this.labelIds.elementAt(index);
         SessionLog.getInstance().report(4, "SUB_LABEL_CHG_SELECTED");
         MailListScreen mailList = MailListScreen.getInstance();
         FolderItem label = FolderManager.findFolderItem(labelId);
         mailList.markLabel(this.message, label.id, this.assigned);
         mailList.refresh();
         if (this.owner != null) {
            this.owner.onDeactivate();
         }
      }

      return 0;
   }
}
