/*
 * Builds and shows an attachment menu for a compose screen and handles the chosen command. Add
 * file is always offered, and take photo only when the camera supports snapshots. Remove-all and
 * list are offered only when attachments exist. The attachments vector belongs to the caller, so
 * clearing it here changes what the owner holds, which is why the owner's page is rebuilt
 * afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class AttachmentMenu implements ResponseHandler {
   private Command addFileCommand;
   private Command takePhotoCommand;
   private Command removeAllCommand;
   private Command listCommand;
   private final Vector attachments;
   private final MailComposeScreen owner;

   public AttachmentMenu(MailComposeScreen owner, Vector attachments) {
      this.addFileCommand = new Command("Добавить файл...", Command.SCREEN, 5);
      this.takePhotoCommand = new Command("Сделать фото...", Command.SCREEN, 6);
      this.removeAllCommand = new Command("Удалить все вложения", Command.SCREEN, 7);
      this.listCommand = new Command("Список вложений", Command.SCREEN, 8);
      this.attachments = attachments;
      this.owner = owner;
      Vector commands;
      (commands = new Vector(2)).addElement(this.addFileCommand);
      if (CameraCanvas.isSnapshotSupported()) {
         commands.addElement(this.takePhotoCommand);
      }

      if (!this.attachments.isEmpty()) {
         commands.addElement(this.removeAllCommand);
         commands.addElement(this.listCommand);
      }

      owner.showMenu(commands, 0, -1, -1, this, 4, Graphics.BOTTOM);
   }

   public final int handle(int event, Object data) {
      if (event == 3) {
         Command command = (Command)data;
         SessionLog log = SessionLog.getInstance();
         if (command == this.addFileCommand) {
            log.report(4, "SUB_ATTACH_FILE");
            // attachments may take 20 MB in total
            long remaining = 20971520L;

            // Any exception or error while summing sizes or opening the browser is swallowed, so
            // the handler still returns 0.
            try {
               // The allowance is the limit minus every current attachment size: with 5 MB and 3
               // MB attached, 20971520 − 8388608 = 12582912 bytes go to the file browser.
               for(int index = 0; index < this.attachments.size(); ++index) {
                  remaining -= ((Attachment)this.attachments.elementAt(index)).size;
               }

               new FileBrowser(this.owner, false, remaining, "Не удается добавить вложение, превышен максимальный размер вложений: 20МБ.", -1);
            } catch (Exception e) {
            } catch (Error e) {
            }
         } else if (command == this.takePhotoCommand) {
            log.report(4, "SUB_MAKE_PHOTO");
            CameraCanvas.show(this.owner);
         } else {
            if (command == this.removeAllCommand) {
               log.report(4, "SUB_REM_ALL_ATTOUT");
               // Rebuilds the owner's page only when something was actually removed.
               if (!this.attachments.isEmpty()) {
                  this.attachments.removeAllElements();
                  this.owner.rebuildPage();
               }

               return 0;
            }

            if (command == this.listCommand) {
               new AttachmentSaveScreen(this.attachments);
            }
         }
      }

      return 0;
   }
}
