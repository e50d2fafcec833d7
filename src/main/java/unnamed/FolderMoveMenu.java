/*
 * Shows the builder's folder commands for the message's folder, asking to skip that folder, and
 * moves the message to the chosen one. The command's priority indexes folderIds to get the target
 * id, and after the move an optional listener receives event 5. The listener constructor delegates
 * to the boolean one, so the menu is already shown before the listener is set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class FolderMoveMenu extends FolderCommandBuilder implements ResponseHandler {
   private MailMessage folder;
   private ResponseHandler listener;

   public FolderMoveMenu(ListScreen screen, MailMessage message, ResponseHandler listener) {
      this(screen, message, false);
      this.listener = listener;
   }

   public FolderMoveMenu(ListScreen screen, MailMessage message, boolean submenu) {
      super(screen, true, message == null ? null : message.nodeId);
      this.folder = message;
      screen.showMenu(this.commands, 0, -1, -1, this, submenu ? 5 : 4, Graphics.BOTTOM);
   }

   public final int handle(int event, Object data) {
      if (event == 3) {
         int index = ((Command)data).getPriority();
         String folderId = (String)this.folderIds.elementAt(index);
         SessionLog.getInstance().report(4, "SUB_FOLD_MOVE_SELECTED");
         MailListScreen.getInstance();
         MailListScreen.moveMail(this.folder, folderId);
         if (this.listener != null) {
            this.listener.handle(5, null);
         }
      }

      return 0;
   }
}
