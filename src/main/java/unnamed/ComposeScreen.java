/*
 * Runs a full-screen text editor for composing a chat message to one contact and reports typing
 * activity through the ChatScreen that was showing when it opened. The constructor builds and
 * shows the TextBox, sends an initial state 2 and starts a background thread on this object. That
 * thread polls the text every two seconds until commandAction sets finished and notifies it. Send
 * and Back both end with the owner screen shown again and this object posted to CallbackQueue;
 * Back first stores the text as the owner's draft.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ComposeScreen implements ResultCallback, Runnable,
                                                 CommandListener {

    public ChatScreen owner;

    private String text;

    public TextBox textBox;

    private ChatContact account;

    private Command backCommand = new Command("Назад", Command.BACK, 100);

    private Command sendCommand = new Command("Отправ.", Command.OK, 1);

    private Command attachCommand =
        new Command("Смайлы", Command.SCREEN, 2);

    private boolean finished = false;

    public ComposeScreen(ChatContact chat, String text) {

        this.account = chat;
        // The current screen must be a ChatScreen here, or the cast throws; it becomes the owner
        // that receives drafts and chat states.
        this.owner = (ChatScreen) GameCanvas.getScreen();
        textBox = new TextBox(account.toString(), null, 500, 0);
        int max;
        try {
            // setMaxSize may grant less than 4096, so its returned value is the real limit used to
            // cut the initial text. If the device rejects the call, the text is set uncut, and a
            // second failure leaves the box empty.
            max = textBox.setMaxSize(4096);
            if (text != null) {
                // Text longer than the limit is cut to max characters.
                if (text.length() > max) text = text.substring(0, max);
                textBox.setString(text);
            }
        } catch (Exception e) {
            try {
                textBox.setString(text);
            } catch (Exception e2) {
            }
        }
        textBox.addCommand(sendCommand);
        if (!DeviceInfo.lowMemory) textBox.addCommand(attachCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        // The text field is still null here because the parameter shadows it, so this sends state
        // 2 with no text and leaves the owner's draft as it is.
        accept(null);
        boolean strict = AppSettings.getInstance().strictMode;
        // With strict mode on, the box capitalises the start of each sentence; otherwise
        // constraints 0 allow any text.
        textBox.setConstraints(strict ? TextField.INITIAL_CAPS_SENTENCE : 0);
        AppSettings.getInstance().strictMode = strict;
        GameCanvas.showDisplayable(textBox);
        // The thread must start after textBox is set, since run reads the box's string on each
        // poll.
        new Thread(this).start();
    }

    public final void commandAction(Command c, Displayable d) {

        text = textBox.getString();
        int cursor = textBox.getCaretPosition();
        // On platform 3 the caret is ignored and the cursor goes to the end of the text, e.g. 12
        // for a 12-character text.
        if (DeviceInfo.getPlatform() == 3)
            cursor = -1;
        if (text != null) {
            if (cursor < 0)
                cursor = text.length();
        } else
            cursor = 0;
        // Whitespace-only text counts as none, so Send on it does nothing and Back saves a null
        // draft.
        if (text != null && text.trim().length() == 0)
            text = null;
        if (c == attachCommand) {
            new SmileyPicker(this, cursor);
            return;
        } else if (c == backCommand) {
            owner.setDraft(text);
            // Clearing text makes accept send no text and keep the draft just saved.
            text = null;
        } else if (c == sendCommand) {
            if (text == null)
                return;
        }
        finished = true;
        // notifyAll wakes the polling thread early from its two-second wait, so it sees finished
        // and returns.
        synchronized (this) {
            this.notifyAll();
        }
        GameCanvas.getInstance().setScreen(owner);
        CallbackQueue.getInstance().post(this, null);
    }

    public final void accept(Object result) {

        // Only a Send leaves text set, so only then is the owner's draft cleared before the text
        // goes out with state 2.
        if (text != null)
            owner.setDraft("");
        GameCanvas.clearKeyQueue();
        owner.sendChatState(account, null, text, 2);
        ChatScreen.resetKeyState();
    }

    public final void run() {

        synchronized (this) {
            // wait releases this monitor, which lets commandAction enter its synchronized block to
            // notify. For example, if the text last changed at 0 ms, the polls at 14000 and 16000
            // ms send states 1 and 4.
            long modified = System.currentTimeMillis();
            while (true) {
                String prev = "";
                if (textBox != null)
                    prev = textBox.getString();
                if (prev == null)
                    prev = "";
                try {
                    this.wait(2000);
                } catch (InterruptedException exc) {
                }
                if (finished)
                    return;
                String now = "";
                if (textBox != null)
                    now = textBox.getString();
                if (!prev.equals(now)) {
                    modified = System.currentTimeMillis();
                }
                // no edits for 15 seconds switches to the paused state
                int state;
                if (System.currentTimeMillis() - modified > 15000L) {
                    state = 4;
                } else {
                    state = 1;
                }
                owner.sendChatState(account, null, null, state);
            }
        }
    }
}
