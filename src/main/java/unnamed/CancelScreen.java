/*
 * Message screen with a single command that closes it, records the cancellation in a public flag
 * and lets an AttachmentSaveScreen parent stop its work first. The progress setters store into
 * inherited fields and repaint the shared canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CancelScreen extends MessageScreen implements CommandListener {
    private Command cancelCommand = new Command("Отмена", Command.OK, 1);
    public boolean cancelled = false;

    public CancelScreen(String message, ItemContainer itemContainer) {
        super(message, itemContainer);
        this.menu.addCommand(this.cancelCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cancelCommand) {
            // The parent is deactivated before dispose so it stops before this screen goes away.
            if (this.parentScreen instanceof AttachmentSaveScreen) {
                ((AttachmentSaveScreen) this.parentScreen).onDeactivate();
            }
            cancel();
        }
    }

    public final void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        // Repainting right away makes the new range visible without waiting for another event.
        GameCanvas.getInstance().repaint();
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        GameCanvas.getInstance().repaint();
    }

    public final void cancel() {
        // The flag is set after dispose, so readers see it only once the screen has been
        // dismissed.
        dispose();
        this.cancelled = true;
    }
}
