/*
 * Shows one conversation as a scrolling list of message rows, under a header with the contact's
 * name and status and above a hint strip that invites typing. Rows are LinkItem objects cached in
 * items, in step with contact.messages, and rebuilt when a message serial changes or the contact
 * is marked dirty. Outgoing text and XMPP chat states all pass through sendChatState. Command
 * handlers, key handlers, location callbacks and an idle thread started in onActivate share it,
 * and onDeactivate stops that thread. Before a confirmation dialog opens, pendingAction is set,
 * and handle later reads it to clear history or send the location.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

public final class ChatScreen extends ListScreen implements ResponseHandler, LocationCallback, Screen, Runnable, CommandListener {

    /**
     * Command priorities set the menu order; setupCommands adds writeCommand and
     * sendLocationCommand only when the session is connected, presence mode is not 5 and the
     * contact is not domain-only.
     */
    private Command writeCommand
            = new Command("Написать", Command.SCREEN, 2);
    private Command sendLocationCommand
            = new Command("Отправить, где я", Command.SCREEN, 4);
    private Command gotoLinkCommand
            = new Command("Перейти по ссылке", Command.SCREEN, 9);
    private Command clearHistoryCommand
            = new Command("Удалить историю", Command.SCREEN, 10);
    private Command contactCommand
            = new Command("Контакт", Command.HELP, 11);
    private Command closeCommand = new Command("Закрыть", Command.BACK, 99);
    private Command contactsCommand = new Command("Контакты", Command.SCREEN, 100);
    private Command backCommand = new Command("Назад", Command.SCREEN, 100);
    /**
     * A value of 0 puts the Contacts command in the menu; any other value puts Back there instead.
     */
    private final int mode;
    /**
     * Row cache indexed like contact.messages; entries stay null until getItem builds them.
     */
    private Vector items;
    /**
     * Text kept from the composer; activateSelected sends it when non-empty, and setContact
     * forwards it when the contact changes.
     */
    private String draft;
    /**
     * Stamped on every sendChatState call and compared by the idle loop in run to decide when to
     * send inactive.
     */
    private volatile long lastEventTime;
    /**
     * Set and cleared under this object's monitor; the idle thread exits once it sees true.
     */
    private boolean stopped;
    public ChatContact contact;
    /**
     * Chat state of the last sendChatState call that got past its duplicate check; a bare repeat
     * of it is dropped.
     */
    private int lastState;
    /**
     * Cleared by resetAndActivate, which hides the input hint strip in paintItems.
     */
    private boolean canType;
    /**
     * Created on the first paint, sized to the screen width less 6.
     */
    private TextItem inputField;
    private ContactView listModel;
    /**
     * Decides what handle does on event 8: 0 nothing, 1 clear history, 2 send location.
     */
    private int pendingAction;

    public ChatScreen(ChatContact chatContact, int mode) {
        canType = true;
        inputField = null;
        pendingAction = 0;
        items = new Vector();
        AppSettings.getInstance();
        setWrap(false);
        selected = 0;
        // Scrolling moves by one line of the medium plain font.
        scrollStep = FontCache.getMediumPlainFont().getHeight();
        // setContact has to run before setupCommands, which reads contact.contact.domainOnly. If
        // the change is detected here, sendChatState gets subject "", a null draft and state 0,
        // which equals lastState, so nothing is sent.
        setContact(chatContact);
        ItemPanel panel;
        (panel = new ItemPanel(chatContact)).content = RendererFactory.getInstance();
        setParentForm(panel);
        panel.addItem(new Integer(0x2000000));
        panel.addItem(null);
        panel.addItem(null);
        this.mode = mode;
        setupCommands();
    }

    /**
     * Hashes as the contact, matching equals, which counts a ChatContact equal to contact as equal
     * to this screen.
     */
    public final int hashCode() {
        return contact.hashCode();
    }

    public final boolean equals(Object obj) {
        if (obj instanceof ChatContact)
            if (contact.equals(obj))
                return true;
        return super.equals(obj);
    }

    protected final int paintTitleBar(Graphics g) {
        RendererFactory.getInstance().paint(g);
        return RendererFactory.getInstance().getBarHeight();
    }

    public final int handle(int event, Object data) {
        // Event 4 adds the link command while the current row has links and removes it otherwise.
        if (event == 4) {
            LinkItem item;
            if ((item = (LinkItem) currentItem()) != null && item.getLinks() != null) {
                addCommand(gotoLinkCommand);
            } else
                removeCommand(gotoLinkCommand);
        } else if (event == 8) if (pendingAction == 1) {
            selectFirst();
            ChatContact chat = this.contact;
            try {
                IqPacket request;
                (request = new IqPacket("history.ya.ru", 0, "unread-kill-id")).createNamespacedChild("remove", "yandex:history:remove").setAttribute("with", chat.jid);
                RequestQueue.enqueue(MainController.xmppSession, request, true);
            } catch (Throwable e) {
            }
            this.contact.clearMessages();
            // A fresh row cache drops the rows of the deleted messages before the redraw.
            items = new Vector();
            refreshScreen();
        } else if (pendingAction == 2) try {
            String login = App.settings.getLoginName(true);
            // The text names the login and appends the locator URL built for it, then goes out as
            // an active-state message; an exception sends nothing.
            String intro = new StringBuffer().append("Отправлены координаты пользователя «").append(login).append("» ").toString();
            String text = new StringBuffer().append(intro).append(CellLocator.getInstance().buildUrl(login)).toString();
            sendChatState(this.contact, null, text, 2);
        } catch (Exception e) {
        }
        return 0;
    }

    protected final void layoutItems() {
        if (contact.takeHasActive()) MainController.getInstance().updateStatusLine();
        ChatContact chat;
        // Reads and resets the dirty flag; when it was set, every cached row is dropped so getItem
        // rebuilds it from contact.messages.
        boolean dirty = (chat = contact).dirty;
        chat.dirty = false;
        if (dirty) items.removeAllElements();
    }

    protected final View getItem(int i) {
        // Pads the cache with nulls up to the message count, so elementAt(i) works for any valid
        // index.
        if (items.size() < getItemCount())
            items.setSize(getItemCount());
        LinkItem row = (LinkItem) items.elementAt(i);
        try {
            // A row is rebuilt when missing or when its serial differs from the message now at i,
            // which catches moved or replaced messages; an index error returns the cached row,
            // possibly null.
            if (row == null || row.item.serial != ((Message) contact.messages.elementAt(i)).serial) {
                Message message;
                if ((message = (Message) contact.messages.elementAt(i)).hidden) contact.takeHasActive();
                row = new LinkItem(message, this);
                items.setElementAt(row, i);
            }
        } catch (Exception ex) {
        }
        return row;
    }

    public final int getItemCount() {
        return contact.messages.size();
    }

    public final void onSelectionChanged(int i) {
        // Only selections at or past contact.lastIndex refresh the status line.
        if (i < getItemCount() && i >= contact.lastIndex)
            MainController.getInstance().updateStatusLine();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == closeCommand) {
            // Closing empties the message list, clears any hint and leaves through fireListener,
            // which sends the gone state.
            contact.messages.removeAllElements();
            showHint(null, 1);
            fireListener();
        } else if (command == gotoLinkCommand) {
            Vector links;
            // A single link opens directly; several are offered in a LinksScreen.
            if ((links = ((LinkItem) currentItem()).getLinks()) != null) if (links.size() == 1)
                DeviceInfo.openUrl((String) links.firstElement());
            else
                new LinksScreen(links);
        } else if (command == clearHistoryCommand) {
            SessionLog.getInstance().report(4, "CHAT_CLEAR_MSG");
            confirmClearHistory();
        } else if (command == writeCommand) {
            SessionLog.getInstance().report(4, "CHAT_INS_CHAR");
            resetAndActivate();
        }
        if (command == contactCommand) {
            SessionLog.getInstance().report(4, "CHAT_CONTACT_SUB");
            new ContactMenu(this, contact);
        } else if (command == contactsCommand) {
            SessionLog.getInstance().report(4, "CHAT_BACK");
            ScreenStack.removeOrFind(MainController.getInstance());
        } else if (command == sendLocationCommand) {
            SessionLog.getInstance().report(4, "CHAT_SHOW_LOCATION");
            // The result comes back later through onSuccess or onError.
            CellLocator.getInstance().requestLocation(this);
            showHint("Определение...", 1);
        } else if (command == backCommand) {
            ScreenStack.removeOrFind(MainScreen.getInstance());
        }
    }

    public final void resetAndActivate() {
        // Once canType is cleared, the input hint strip stays hidden.
        canType = false;
        // Domain-only contacts get no composer; OK follows the current row's link instead.
        if (contact.contact.domainOnly) {
            LinkItem item;
            if ((item = (LinkItem) currentItem()) != null && item.getLinks() != null)
                commandAction(gotoLinkCommand, null);
        } else if (MainController.isConnected() && MainController.presenceMode != 5) {
            // The composer starts with empty text and this screen as owner.
            ComposeScreen composer = new ComposeScreen(contact, "");
            composer.owner = this;
        }
    }

    public final void activateSelected() {
        // A saved draft is sent and reset to empty; only when there is no draft does OK open the
        // composer.
        if (draft != null && draft.length() > 0) {
            sendChatState(contact, "", draft, 2);
            draft = "";
            return;
        }
        resetAndActivate();
    }

    public final void onCustomKey(int keyCode) {
        super.onCustomKey(keyCode);
        if (keyCode == CommandMenu.keyBack) confirmClearHistory();
    }

    private void confirmClearHistory() {
        // pendingAction is set before the dialog opens so the later event 8 clears history; with
        // no cached rows only a notice is shown.
        if (!items.isEmpty()) {
            pendingAction = 1;
            new ConfirmScreen("Удалить историю?", null, this);
        } else
            new ConfirmScreen("Нет сообщений для удаления", this);
    }

    public final void onActivate() {
        // Commands are rebuilt because connection and presence may have changed while hidden;
        // unread state is then reset and active is sent.
        GameCanvas.getInstance().setScreen(this);
        setupCommands();
        MainController.removePendingRequest(contact.jid);
        contact.resetCounters();
        sendChatState(contact, null, null, 2);
        // stopped is cleared before the idle thread starts, so its first check does not see the
        // true left by onDeactivate.
        synchronized (this) {
            stopped = false;
        }
        new Thread(this).start();
    }

    public final void onDeactivate() {
        menu.closeMenu();
        sendChatState(contact, null, null, 3);
        // notifyAll wakes the idle thread from its 5 s wait so it exits at once.
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    public final void pageUp() {
        ScreenStack.showPrevious();
    }

    public final void pageDown() {
        ScreenStack.showNext();
    }

    public final View getItem() {
        return listModel;
    }

    public final View getFocusItem() {
        return listModel;
    }

    public final void fireListener() {
        // Sends gone, drops this screen from the stack and brings the main controller screen
        // forward.
        sendChatState(contact, null, null, 5);
        ScreenStack.removeScreen(this);
        ScreenStack.removeOrFind(MainController.getInstance());
    }

    protected final void paintItems(Graphics g, int y, int h) {
        int width = DeviceInfo.getScreenWidth();
        g.translate(0, y);
        // The header is one font line plus 3 pixels; its text is drawn at offset 4,3.
        int headerHeight = g.getFont().getHeight() + 3;
        g.setColor(SkinLoader.getSkinColorAt(5));
        g.fillRect(0, 0, width, headerHeight);
        String displayName = contact.displayName;
        String status;
        // With no status text the header shows the contact's chat state; states 3 to 5 pick a form
        // by gender, 1 or 2, and any other value shows no state.
        if ((status = contact.getVisibleStatus()) == null || status.length() == 0) {
            int state = contact.state;
            int gender = contact.gender;
            String stateText = null;
            switch (state) {
                case 1:
                    stateText = "печатает";
                    break;

                case 2:
                    stateText = "читает сообщения";
                    break;

                case 3:
                    stateText = pluralize("занят чем-то другим", "занята чем-то другим", gender);
                    break;

                case 4:
                    stateText = pluralize("перестал печатать", "перестала печатать", gender);
                    break;

                case 5:
                    stateText = pluralize("закрыл чат", "закрыла чат", gender);
                    break;

                default:
                    stateText = null;
                    break;
            }
            status = stateText;
        }
        if (status == null) {
            ChatContact.drawClipped(g, 4, 3, displayName, 0, contact.isForeignAccount());
        } else {
            String title = new StringBuffer().append(displayName).append(" - ").append(status).toString();
            // The combined name and status is used when it fits the screen width; otherwise only
            // the status is drawn.
            if (g.getFont().stringWidth(title) < width) ChatContact.drawClipped(g, 4, 3, title, 0, contact.isForeignAccount());
            else
                ChatContact.drawClipped(g, 4, 3, status, 0, true);
        }
        g.translate(4, 3);
        if (inputField == null)
            inputField = new TextItem(null, "Нажмите OK или цифровую кнопку для ввода сообщения", width - 6);
        int showInput = 0;
        // The hint strip shows under the same conditions that add writeCommand, and also needs
        // canType.
        if (canType && MainController.isConnected() && MainController.presenceMode != 5 && !contact.contact.domainOnly)
            showInput = 1;
        int inputHeight = 0;
        if (showInput != 0) inputHeight = inputField.getHeight();
        int listTop = y + headerHeight;
        // For example, h 200 with font height 16 and hint height 30 gives a 19-pixel header and a
        // 151-pixel list starting at y + 19, with the strip below it.
        int listHeight = h - headerHeight - inputHeight;
        // Input hint strip at the bottom of the screen
        if (showInput != 0) {
            translateTo(g, 0, 0);
            g.translate(0, listTop + listHeight);
            g.setClip(0, 0, width, inputHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, inputHeight);
            g.translate(4, 0);
            inputField.paint(g, 0, false);
            g.setColor(0);
            // A zero-height rectangle draws the separator line along the top of the strip.
            g.drawRect(-4, 0, width, 0);
        }
        translateTo(g, 0, 0);
        // The message list fills the space between header and strip.
        super.paintItems(g, listTop, listHeight);
    }

    public final void keyRepeated(int keyCode) {
        // Keys '0' to '9' (48 to 57) are passed on; other keys go to keyPressed, where digits open
        // the composer.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) super.keyRepeated(keyCode);
        else
            keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
        // Any digit key sends the saved draft or opens the composer.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) activateSelected();
        else
            super.keyPressed(keyCode);
    }

    public final synchronized void sendChatState(ChatContact chat, String subject, String text, int chatState) {
        lastEventTime = System.currentTimeMillis();
        String state;
        // States 1 to 5 map to XMPP chat-state names; other values pass a null state.
        switch (chatState) {
            case 1:
                state = "composing";
                break;

            case 2:
                state = "active";
                break;

            case 3:
                state = "inactive";
                break;

            case 4:
                state = "paused";
                break;

            case 5:
                state = "gone";
                break;

            default:
                state = null;
                break;
        }
        // With no new message the id is the current time cut to int; an outgoing message uses its
        // own serial instead.
        int messageId = (int) System.currentTimeMillis();
        // A call with text or subject is always sent; a bare state equal to lastState returns
        // here. So the idle loop's repeated inactive calls go out only once.
        if (text != null && text.length() > 0 || subject != null && subject.length() > 0) {
            Message message = new Message(1, App.settings.toString(), subject, text);
            chat.addMessage(message);
            messageId = message.serial;
        } else if (chatState == lastState) return;
        lastState = chatState;
        // When text, subject and state are all null, as with state 0, nothing is sent, but
        // lastState still updates.
        if (text != null || subject != null || state != null)
            MainController.getInstance().sendChatMessage(chat, messageId, text, subject, state);
        // Each call that gets this far scrolls to the newest message.
        selectLast();
    }

    public final void setDraft(String text) {
        // A null text (nothing typed) clears the draft.
        draft = text;
    }

    public final void setContact(ChatContact chat) {
        boolean switched = false;
        // switched is true only for a non-null contact that differs from the current one; the
        // draft and last state are then sent to the new contact.
        if (chat != null && !chat.equals(contact)) switched = true;
        contact = chat;
        listModel = new ContactView(contact);
        if (switched) sendChatState(contact, "", draft, lastState);
    }

    public final void onSuccess() {
        showHint(null, 1);
        // pendingAction 2 makes the confirming event 8 in handle send the location message.
        pendingAction = 2;
        new ConfirmScreen(new StringBuffer().append("Показать свое местоположение пользователю ").append(contact.altName).append("?").toString(), null, this);
    }

    public final void onError() {
        showHint(null, 1);
        // pendingAction 0 makes a later event 8 do nothing.
        pendingAction = 0;
        new ConfirmScreen("Местоположение не определено. Попробуйте еще раз позже.", null);
    }

    private void setupCommands() {
        clearCommands();
        if (MainController.isConnected() && MainController.presenceMode != 5 && !contact.contact.domainOnly) addCommand(writeCommand);
        addCommand(contactCommand);
        addCommand(clearHistoryCommand);
        // Contacts returns to the main controller screen; Back returns to the main screen.
        if (mode == 0) addCommand(contactsCommand);
        else
            addCommand(backCommand);
        addCommand(closeCommand);
        CellLocator.getInstance();
        // Sending the location also requires CellLocator to report a fix.
        if (CellLocator.isLocated() && MainController.isConnected() && MainController.presenceMode != 5 && !contact.contact.domainOnly)
            addCommand(sendLocationCommand);
    }

    public final void onUpdate() {
    }

    // Sends the "inactive" state after a long idle period until stopped
    public final synchronized void run() {
        // wait releases the monitor, so sendChatState and onDeactivate can run between checks; the
        // loop wakes every 5 s or when notified.
        do {
            try {
                wait(5000L);
            } catch (InterruptedException e) {
            }
            if (stopped) break;
            // More than 100 s without a sendChatState call sends inactive; the lastState check in
            // sendChatState drops the repeats.
            if (System.currentTimeMillis() - lastEventTime > 100000L)
                sendChatState(contact, null, null, 3);
        } while (true);
    }

    /**
     * Returns masculine for 1, feminine for 2 and null for any other value.
     */
    private static String pluralize(String masculine, String feminine, int form) {
        switch (form) {
            default:
                return null;

            case 2:
                return feminine;

            case 1:
                return masculine;
        }
    }
}
