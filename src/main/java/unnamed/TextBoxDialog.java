/*
 * Shows a native TextBox as a modal editor over the current screen. The constructor remembers that
 * screen and switches the display to the box. Cancel and OK both remove the commands, drop queued
 * keys and restore the remembered screen. OK then passes the entered string to the listener with
 * code 10.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextBoxDialog
implements CommandListener
{
    private ItemContainer previousScreen;
    private TextBox textBox;
    private ResponseHandler listener;
    private Command cancelCmd = new Command("Отмена", Command.BACK, 99);
    private Command okCmd = new Command("\u041e\u041a", Command.OK, 1);

    public TextBoxDialog(String prompt, String initialValue, int maxLength, ResponseHandler listener, int constraints) {
        // A negative maximum means a 4096-character limit.
        if (maxLength < 0) {
            maxLength = 4096;
        }
        // Trims the initial text to the limit, since TextBox rejects initial text longer than its
        // maximum size.
        if (initialValue != null && initialValue.length() > maxLength) {
            initialValue = initialValue.substring(0, maxLength);
        }
        this.textBox = new TextBox(prompt, initialValue, maxLength, constraints);
        this.listener = listener;
        this.textBox.addCommand(this.okCmd);
        this.textBox.addCommand(this.cancelCmd);
        this.textBox.setCommandListener(this);
        this.previousScreen = GameCanvas.getScreen();
        GameCanvas.showDisplayable(this.textBox);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.cancelCmd) {
            this.dismiss();
        } else if (cmd == this.okCmd) {
            // The previous screen is restored before the listener runs, so the listener works with
            // that screen already showing.
            this.dismiss();
            this.listener.handle(10, this.textBox.getString());
        }
    }

    private void dismiss() {
        // Failures while removing the commands are ignored so the screen is always restored.
        try {
            this.textBox.removeCommand(this.okCmd);
            this.textBox.removeCommand(this.cancelCmd);
        }
        catch (Exception exception) {
        }
        GameCanvas.clearKeyQueue();
        GameCanvas.getInstance().setScreen(this.previousScreen);
    }
}
