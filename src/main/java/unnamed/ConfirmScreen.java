/*
 * Message screen that either asks a yes/no question of a ResponseHandler or just shows a notice
 * with a close command. Every command dismisses the screen and resets maxProgress; only some
 * commands report response 8 with the title to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConfirmScreen extends MessageScreen implements CommandListener {
    private Command closeCommand = new Command("Закрыть", Command.OK, 1);
    private Command yesCommand = new Command("Да", Command.OK, 1);
    private Command noCommand = new Command("Нет", Command.BACK, 100);

    public ConfirmScreen(String message, ItemContainer itemContainer, ResponseHandler responseHandler) {
        super(message, itemContainer);
        this.listener = responseHandler;
        if (this.listener != null) {
            this.menu.addCommand(this.yesCommand);
            this.menu.addCommand(this.noCommand);
            return;
        }
        // With no listener there is nothing to answer, so a plain close command is offered.
        this.menu.addCommand(this.closeCommand);
    }

    public ConfirmScreen(String message, ResponseHandler responseHandler) {
        super(message, null);
        this.listener = responseHandler;
        // This form always offers close, even with a listener, and closing then reports through
        // the listener as an answer.
        this.menu.addCommand(this.closeCommand);
    }

    public final CommandMenu getForm() {
        return this.menu;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command != null) {
            // The handler is called for yes, and for any other non-no command when a listener
            // exists: close from the second constructor with a listener calls it, close without
            // one does not.
            if (command == this.yesCommand || (command != this.noCommand && this.listener != null)) {
                this.listener.handle(8, this.title);
            }
            dispose();
            this.maxProgress = 0;
        }
    }

    public final void pointerReleased(int x, int y, boolean inside) {
        // A tap inside dismisses only notices; screens with a listener need an explicit command.
        if (inside && this.listener == null) {
            dispose();
        }
    }
}
