/*
 * Builds one menu command per folder except outbox folders and records each folder's sort key in
 * folderIds. The key sits at the same index as the command's priority, so subclasses can map a
 * chosen command back to a folder. When skipCurrent holds, the reference folder is left out; it is
 * parsed from nodeId, or is the current folder when nodeId is null. Labels are cut to three
 * quarters of the content width.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class FolderCommandBuilder {
   protected Vector commands = new Vector();
   Vector folderIds = new Vector();

   protected FolderCommandBuilder(ListScreen screen, boolean skipCurrent, String nodeId) {
      int maxWidth = screen.getContentWidth() * 3 / 4;
      MailFolder current = nodeId == null ? FolderManager.getCurrentFolder() : FolderManager.findFolder(MailMessage.parseFolder(nodeId));
      // Skipping is turned off in mail-list mode 1 or when the reference folder is a search
      // folder.
      if (MailListScreen.getInstance().getMode() == 1 || FolderManager.isSearchFolder(current)) {
         skipCurrent = false;
      }

      Enumeration folders = FolderManager.getFolders();
      int position = 0;

      while(folders.hasMoreElements()) {
         MailFolder folder;
         if (!FolderManager.isOutboxFolder(folder = (MailFolder)folders.nextElement())) {
            boolean isCurrent = folder.getKey(current) == 0;
            if (!skipCurrent || current == null || !isCurrent) {
               int index = position++;
               boolean markHidden = !folder.type.equals("spam") && !folder.type.equals("trash");
               StringBuffer label = new StringBuffer(WapTextUtils.getCachedLabel(folder.name, maxWidth, FontCache.getDefaultPlainFont()).text);
               if (markHidden && folder.hidden) {
                  label.append('*');
               }

               // The reference folder gets a leading "* ", so a current folder named Inbox with
               // count 3 reads "* Inbox (3)".
               if (isCurrent) {
                  label.insert(0, "* ");
               }

               int count;
               if (FolderManager.isOutboxFolder(folder)) {
                  count = folder.position;
               } else {
                  count = folder.count;
               }

               if (count > 0) {
                  label.append(" (").append(count).append(")");
               }

               this.commands.addElement(new Command(label.toString(), Command.SCREEN, index));
               this.folderIds.addElement(folder.sortKey);
            }
         }
      }

   }
}
