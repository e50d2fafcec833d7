package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

/**
 * Chat window for one contact; sends chat states, shows the history and runs an idle thread that
 * reports "inactive".
 */
public final class ChatScreen extends ListScreen implements ResponseHandler, LocationCallback, Screen, Runnable, CommandListener {

    private Command writeCommand
            = new Command("Написать", 1, 2);
    private Command sendLocationCommand
            = new Command("Отправить, где я", 1, 4);
    private Command gotoLinkCommand
            = new Command("Перейти по ссылке", 1, 9);
    private Command clearHistoryCommand
            = new Command("Удалить историю", 1, 10);
    private Command contactCommand
            = new Command("Контакт", 5, 11);
    private Command closeCommand = new Command("Закрыть", 2, 99);
    private Command contactsCommand = new Command("Контакты", 1, 100);
    private Command backCommand = new Command("Назад", 1, 100);
    private final int mode;
    private Vector items;
    private String draft;
    private volatile long lastEventTime;
    private boolean stopped;
    public ChatContact contact;
    private int lastState;
    private boolean canType;
    private TextItem inputField;
    private ContactView listModel;
    private int pendingAction;

    public ChatScreen(ChatContact chatcontact, int mode) {
        canType = true;
        inputField = null;
        pendingAction = 0;
        items = new Vector();
        AppSettings.getInstance();
        setWrap(false);
        selected = 0;
        Font gs = FontCache.getMediumPlainFont();
        scrollStep = gs.getHeight();
        setContact(chatcontact);
        ItemPanel itempanel;
        (itempanel = new ItemPanel(chatcontact)).content = RendererFactory.getInstance();
        setParentForm(itempanel);
        // Sets a flag value and then clears it twice; the order of these calls is kept as is.
        itempanel.addItem(new Integer(0x2000000));
        itempanel.addItem(null);
        itempanel.addItem(null);
        this.mode = mode;
        setupCommands();
    }

    /**
     * Hash and equality follow the contact, so a screen equals its ChatContact and can be found by
     * it.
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

    public final int handle(int i, Object obj) {
        if (i == 4) {
            LinkItem linkitem;
            if ((linkitem = (LinkItem) currentItem()) != null && linkitem.getLinks() != null) {
                addCommand(gotoLinkCommand);
            } else
                removeCommand(gotoLinkCommand);
        } else if (i == 8) if (pendingAction == 1) {
            selectFirst();
            ChatContact chatcontact = this.contact;
            try {
                IqPacket iqpacket;
                (iqpacket = new IqPacket("history.ya.ru", 0, "unread-kill-id")).createNamespacedChild("remove", "yandex:history:remove").setAttribute("with", chatcontact.jid);
                RequestQueue.enqueue(MainController.xmppSession, iqpacket, true);
            } catch (Throwable throwable) {
            }
            this.contact.clearMessages();
            items = new Vector();
            refreshScreen();
        } else if (pendingAction == 2) try {
            String s = App.settings.getLoginName(true);
            String s2 = new StringBuffer().append("Отправлены координаты пользователя «").append(s).append("» ").toString();
            String s1 = new StringBuffer().append(s2).append(CellLocator.getInstance().buildUrl(s)).toString();
            sendChatState(this.contact, null, s1, 2);
        } catch (Exception e) {
        }
        return 0;
    }

    protected final void layoutItems() {
        if (contact.takeHasActive()) MainController.getInstance().updateStatusLine();
        ChatContact chatcontact;
        // The dirty flag is read and reset at once so cached rows are dropped only once per
        // change.
        boolean flag = (chatcontact = contact).dirty;
        chatcontact.dirty = false;
        if (flag) items.removeAllElements();
    }

    protected final View getItem(int i) {
        // The row cache grows to match the message count; a cached row is rebuilt when its message
        // serial differs from the message now at that index.
        if (items.size() < getItemCount())
            items.setSize(getItemCount());
        LinkItem linkitem = (LinkItem) items.elementAt(i);
        try {
            if (linkitem == null || linkitem.item.serial != ((Message) contact.messages.elementAt(i)).serial) {
                Message message;
                if ((message = (Message) contact.messages.elementAt(i)).hidden) contact.takeHasActive();
                linkitem = new LinkItem(message, this);
                items.setElementAt(linkitem, i);
            }
        } catch (Exception ex) {
        }
        return linkitem;
    }

    public final int getItemCount() {
        return contact.messages.size();
    }

    public final void onSelectionChanged(int i) {
        if (i < getItemCount() && i >= contact.lastIndex)
            MainController.getInstance().updateStatusLine();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == closeCommand) {
            contact.messages.removeAllElements();
            showHint(null, 1);
            fireListener();
        } else if (command == gotoLinkCommand) {
            Vector s;
            if ((s = ((LinkItem) currentItem()).getLinks()) != null) if (s.size() == 1)
                DeviceInfo.openUrl((String) s.firstElement());
            else
                new LinksScreen(s);
        } else if (command == clearHistoryCommand) {
            SessionLog.getInstance().report(4, "CHAT_CLEAR_MSG");
            confirmClearHistory();
        } else if (command == writeCommand) {
            SessionLog.getInstance().report(4, "CHAT_INS_CHAR");
            resetAndActivate();
        }
        // A separate if chain, so the commands above also fall through to these checks.
        if (command == contactCommand) {
            SessionLog.getInstance().report(4, "CHAT_CONTACT_SUB");
            new ContactMenu(this, contact);
        } else if (command == contactsCommand) {
            SessionLog.getInstance().report(4, "CHAT_BACK");
            ScreenStack.removeOrFind(MainController.getInstance());
        } else if (command == sendLocationCommand) {
            SessionLog.getInstance().report(4, "CHAT_SHOW_LOCATION");
            CellLocator.getInstance().requestLocation(this);
            showHint("Определение...", 1);
        } else if (command == backCommand) {
            ScreenStack.removeOrFind(MainScreen.getInstance());
        }
    }

    public final void resetAndActivate() {
        // After this call the input hint strip is no longer drawn.
        canType = false;
        // A read-only contact cannot be written to; OK opens the selected link instead.
        if (contact.contact.valid) {
            LinkItem linkitem;
            if ((linkitem = (LinkItem) currentItem()) != null && linkitem.getLinks() != null)
                commandAction(gotoLinkCommand, null);
        } else if (MainController.isConnected() && MainController.presenceMode != 5) {
            ComposeScreen composescreen = new ComposeScreen(contact, "");
            composescreen.owner = this;
        }
    }

    public final void activateSelected() {
        // A pending draft is sent first and cleared instead of opening the composer.
        if (draft != null && draft.length() > 0) {
            sendChatState(contact, "", draft, 2);
            draft = "";
            return;
        }
        resetAndActivate();
    }

    public final void onCustomKey(int i) {
        super.onCustomKey(i);
        if (i == CommandMenu.keyBack) confirmClearHistory();
    }

    private void confirmClearHistory() {
        // Confirmation asks only when rows are cached; pendingAction 1 routes the answer into
        // handle.
        if (!items.isEmpty()) {
            pendingAction = 1;
            new ConfirmScreen("Удалить историю?", null, this);
        } else
            new ConfirmScreen("Нет сообщений для удаления", this);
    }

    public final void onActivate() {
        GameCanvas.getInstance().setScreen(this);
        setupCommands();
        MainController.removePendingRequest(contact.jid);
        contact.resetCounters();
        sendChatState(contact, null, null, 2);
        synchronized (this) {
            stopped = false;
        }
        // Starts a new idle thread on every activation; onDeactivate sets stopped and wakes it so
        // it exits.
        new Thread(this).start();
    }

    public final void onDeactivate() {
        menu.closeMenu();
        sendChatState(contact, null, null, 3);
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
        sendChatState(contact, null, null, 5);
        ScreenStack.removeScreen(this);
        ScreenStack.removeOrFind(MainController.getInstance());
    }

    protected final void paintItems(Graphics g, int i, int j) {
        int l = DeviceInfo.getScreenWidth();
        g.translate(0, i);
        // Header strip height is the font height plus 3 pixels.
        int k = g.getFont().getHeight() + 3;
        g.setColor(SkinLoader.getSkinColorAt(5));
        g.fillRect(0, 0, l, k);
        String displayName = contact.displayName;
        String s2;
        // With no status text the header shows the contact's chat state; states 3 to 5 pick a form
        // by count, 1 or 2, and any other count shows no state.
        if ((s2 = contact.getVisibleStatus()) == null || s2.length() == 0) {
            int state = contact.state;
            int count = contact.count;
            String s1 = null;
            switch (state) {
                case 1: // '\001'
                    s1 = "печатает";
                    break;

                case 2: // '\002'
                    s1 = "читает сообщения";
                    break;

                case 3: // '\003'
                    s1 = pluralize("занят чем-то другим", "занята чем-то другим", count);
                    break;

                case 4: // '\004'
                    s1 = pluralize("перестал печатать", "перестала печатать", count);
                    break;

                case 5: // '\005'
                    s1 = pluralize("закрыл чат", "закрыла чат", count);
                    break;

                default:
                    s1 = null;
                    break;
            }
            s2 = s1;
        }
        if (s2 == null) {
            ChatContact.drawClipped(g, 4, 3, displayName, 0, contact.isForeignAccount());
        } else {
            String s = new StringBuffer().append(displayName).append(" - ").append(s2).toString();
            // When name and state do not fit the screen width, only the state is drawn.
            if (g.getFont().stringWidth(s) < l) ChatContact.drawClipped(g, 4, 3, s, 0, contact.isForeignAccount());
            else
                ChatContact.drawClipped(g, 4, 3, s2, 0, true);
        }
        g.translate(4, 3);
        if (inputField == null)
            inputField = new TextItem(null, "Нажмите OK или цифровую кнопку для ввода сообщения", l - 6);
        int k1 = 0;
        // The input hint is shown only when the user can type: connected, presence not 5 and the
        // contact not read-only.
        if (canType && MainController.isConnected() && MainController.presenceMode != 5 && !contact.contact.valid)
            k1 = 1;
        int l1 = 0;
        if (k1 != 0) l1 = inputField.getHeight();
        int i2 = i + k;
        // The list area lies between the header strip and the hint strip.
        int j2 = j - k - l1;
        // Input hint strip at the bottom of the screen
        if (k1 != 0) {
            translateTo(g, 0, 0);
            g.translate(0, i2 + j2);
            g.setClip(0, 0, l, l1);
            g.setColor(0xffffff);
            g.fillRect(0, 0, l, l1);
            g.translate(4, 0);
            inputField.paint(g, 0, false);
            g.setColor(0);
            g.drawRect(-4, 0, l, 0);
        }
        translateTo(g, 0, 0);
        super.paintItems(g, i2, j2);
    }

    public final void insertItem(int i) {
        // Keys '0' to '9' (48 to 57) are passed on; other keys go to removeItem, where digits open
        // the composer.
        if (i >= 48 && i <= 57) super.insertItem(i);
        else
            removeItem(i);
    }

    public final void removeItem(int i) {
        if (i >= 48 && i <= 57) activateSelected();
        else
            super.removeItem(i);
    }

    /**
     * Records activity time for the idle thread. States map 1 composing, 2 active, 3 inactive, 4
     * paused, 5 gone; others send no state.
     */
    public final synchronized void sendChatState(ChatContact chatcontact, String s, String s1, int i) {
        lastEventTime = System.currentTimeMillis();
        String state;
        switch (i) {
            case 1: // '\001'
                state = "composing";
                break;

            case 2: // '\002'
                state = "active";
                break;

            case 3: // '\003'
                state = "inactive";
                break;

            case 4: // '\004'
                state = "paused";
                break;

            case 5: // '\005'
                state = "gone";
                break;

            default:
                state = null;
                break;
        }
        String s3 = state;
        int j = (int) System.currentTimeMillis();
        // Text creates a local message whose serial is used as the id; without text a repeated
        // state is not sent again.
        if (s1 != null && s1.length() > 0 || s != null && s.length() > 0) {
            String s2 = App.settings.toString();
            Message message = new Message(1, s2, s, s1);
            chatcontact.addMessage(message);
            j = message.serial;
        } else if (i == lastState) return;
        lastState = i;
        if (s1 != null || s != null || s3 != null)
            MainController.getInstance().sendChatMessage(chatcontact, j, s1, s, s3);
        selectLast();
    }

    public final void setDraft(String s) {
        // A null text (nothing typed) clears the draft.
        draft = s;
    }

    public final void setContact(ChatContact chatcontact) {
        boolean flag = false;
        // Chat state with the draft is resent only when switching to a different contact.
        if (chatcontact != null && !chatcontact.equals(contact)) flag = true;
        contact = chatcontact;
        listModel = new ContactView(contact);
        if (flag) sendChatState(contact, "", draft, lastState);
    }

    public final void onSuccess() {
        showHint(null, 1);
        pendingAction = 2;
        String s = contact.altName;
        new ConfirmScreen(new StringBuffer().append("Показать свое местоположение пользователю ").append(s).append("?").toString(), null, this);
    }

    public final void onError() {
        showHint(null, 1);
        pendingAction = 0;
        new ConfirmScreen("Местоположение не определено. Попробуйте еще раз позже.", null);
    }

    private void setupCommands() {
        clearCommands();
        if (MainController.isConnected() && MainController.presenceMode != 5 && !contact.contact.valid) addCommand(writeCommand);
        addCommand(contactCommand);
        addCommand(clearHistoryCommand);
        if (mode == 0) addCommand(contactsCommand);
        else
            addCommand(backCommand);
        addCommand(closeCommand);
        CellLocator.getInstance();
        if (CellLocator.isLocated() && MainController.isConnected() && MainController.presenceMode != 5 && !contact.contact.valid)
            addCommand(sendLocationCommand);
    }

    public final void onUpdate() {
    }

    // Sends the "inactive" state after a long idle period until stopped
    public final synchronized void run() {
        do {
            try {
                wait(5000L);
            } catch (InterruptedException interruptedexception) {
            }
            if (stopped) break;
            if (System.currentTimeMillis() - lastEventTime > 100000L)
                sendChatState(contact, null, null, 3);
        } while (true);
    }

    /**
     * Returns s for 1, s1 for 2 and null for any other value.
     */
    private static String pluralize(String s, String s1, int i) {
        switch (i) {
            default:
                return null;

            case 2: // '\002'
                return s1;

            case 1: // '\001'
                return s;
        }
    }
}
