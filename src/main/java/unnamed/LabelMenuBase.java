/*
 * Keeps commands and labelIds as parallel lists. addLabelCommand appends a command named by the
 * item name cut to the given width, plus the item id, using the caller's position as priority.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public class LabelMenuBase {
   protected Vector commands = new Vector();
   Vector labelIds = new Vector();
   protected int maxWidth;

   public LabelMenuBase(ListScreen screen) {
      this.maxWidth = screen.getContentWidth() * 3 / 4;
   }

   protected final void addLabelCommand(FolderItem item, int width, int position) {
      String label = WapTextUtils.getCachedLabel(item.name, width, FontCache.getDefaultPlainFont()).text;
      this.commands.addElement(new Command(label.toString(), Command.SCREEN, position));
      this.labelIds.addElement(item.id);
   }
}
