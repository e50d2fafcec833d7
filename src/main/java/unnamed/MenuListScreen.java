/*
 * Lists every screen on ScreenStack, each row showing that screen's focus item. It switches to the
 * chosen one by setting ScreenStack.index and calling the screen's onActivate. Back fires the
 * listener; any other command activates the selection.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MenuListScreen extends ListScreen implements CommandListener {
   private Command backCommand = new Command("Назад", Command.BACK, 200);
   private Command okCommand = new Command("ОК", Command.OK, 1);

   public MenuListScreen() {
      this.showThis();
      this.setParentForm(new ItemPanel("Окна"));
      this.addCommand(this.backCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
      // Starts on the row of the screen currently at the stack index.
      this.select(ScreenStack.index);
   }

   protected final int getItemCount() {
      return ScreenStack.getScreens().size();
   }

   protected final View getItem(int index) {
      Screen screen = (Screen)ScreenStack.getScreens().elementAt(index);
      return screen.getFocusItem();
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         this.fireListener();
      } else {
         this.activateSelected();
      }

   }

   public final void activateSelected() {
      // The selected row equals the stack index because rows follow stack order.
      ScreenStack.index = this.selected;
      ScreenStack.currentScreen().onActivate();
   }
}
