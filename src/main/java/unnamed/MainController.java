/*
 * Runs the contact-list screen of an XMPP chat client and owns the connection that feeds it.
 * refreshConnection creates an XmppStream and starts run() on a new thread; run() finds the
 * server, opens the socket, starts the stream reader and the StanzaDispatcher with this object as
 * listener, then sends the stream header. The ResponseHandler callbacks follow: onStart begins
 * SASL, and onCancel marks the session connected and requests the roster. handleElement then
 * routes each parsed stanza to handleIq, handleMessage or the presence code, which update the
 * shared contacts Vector, the unread status line and any open chat screens. Static fields hold the
 * session, presence mode, gateway ("transport") tables and the request-id and unread-JID maps, so
 * every caller sees one state.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

/**
 * Singleton list screen obtained through getInstance. It is also the listener for menu commands,
 * key events, login responses, parsed XML stanzas and the connect thread. The contacts Vector is
 * the lock for the roster and for the status-line fields.
 */
public final class MainController extends ListScreen
        implements ResponseHandler, FileActionListener, XmlHandler, Screen, Runnable, CommandListener {

    /**
     * Current stream, or null when there is no session. refreshConnection sets it. disconnect,
     * onResult, onLogout and the resolve-failure path in run() clear it. It is read from the UI,
     * the connect thread and dispatcher callbacks without a lock.
     */
    public static XmppStream xmppSession;

    // transport hosts
    private static String[]   hosts         = new String[] {"mrim.ya.ru", "vk.ya.ru"};
    /**
     * Parallel to hosts: index i means the same gateway in hosts, hostFlags, transportNames,
     * transportDomains and resolvedNames. A flag of 0 makes openAccountForm pre-fill that
     * gateway's first e-mail domain as the address postfix.
     */
    private static int[]      hostFlags     = new int[] {0, 1};

    /**
     * Display label for each gateway, used by stripTransportDomain when no account name has been
     * resolved yet.
     */
    public static final String [] transportNames    = new String[] {"Mail.Ru", "ВКонтакте"};
    /**
     * E-mail domains served by each gateway; addTransportDomain rewrites addresses on these
     * domains into gateway JIDs.
     */
    private static String [] [] transportDomains = new String[] [] {
            new String [] { "mail.ru", "inbox.ru", "bk.ru", "list.ru" },
            new String [] { "vkontakte.ru"},
            };

    /**
     * Account name learned for each gateway from its register replies. Entries are null until a
     * reply arrives and are reset to null on disconnect. A null entry falls back to
     * transportNames.
     */
    private static String [] resolvedNames = new String [hosts.length];

    /**
     * This account's own address. loadRosterItems and onPathChanged set it. handleMessage uses it
     * to spot messages sent from this account, and updateRoster uses it to reject roster pushes
     * from other addresses.
     */
    private MailAddress currentJid;

    /**
     * Total count of unread messages over all contacts, written by updateStatusLine and zeroed by
     * disconnect.
     */
    public static int onlineCount;
    /**
     * Every roster entry as a ChatContact. Its monitor also guards statusBuffer, unreadCount and
     * changes to filterText.
     */
    final Vector contacts = new Vector();
    /**
     * Rows actually drawn by the list, read by getItem and getItemCount. Rows can be ContactGroup
     * as well as ChatContact objects, so readers check the type before casting.
     */
    Vector chats;
    /**
     * Digits typed in keypad mode. null means no filter; handleTextKey never leaves it as an empty
     * string.
     */
    String filterText;
    /**
     * Contact groups; loadRosterItems replaces it on every roster reload.
     */
    public ContactGroupList chatList = new ContactGroupList();

    private Command contactCommand  = new Command("Контакт", Command.HELP, 0);
    private Command statusCommand   = new Command("Статус",   Command.HELP, 1);
    private Command clearCommand    = new Command("Очистить", Command.SCREEN, 101);
    private Command okCommand       = new Command("ОК",       Command.SCREEN, 0);

    private final AppSettings settings;

    public long lastActivityTime    = System.currentTimeMillis();
    /**
     * Set by updateRoster when the roster holds two entries or fewer; getHint then shows the
     * no-contacts text.
     */
    private boolean hasContacts         = true;
    /**
     * true until updateRoster has run and again after disconnect; while true, getHint reports the
     * not-connected text.
     */
    private boolean contactsLoaded              = true;
    /**
     * JIDs that got a new message while their chat was not on top. Key and value are the same
     * string. openChat removes an entry, and hasPendingRequests checks which ones still lack a
     * chat screen.
     */
    private static final Hashtable typingJids   = new Hashtable();
    /**
     * Maps an outgoing request id to a ValueHolder with the String[] needed to read its reply.
     * takePending removes the entry, so each reply is matched once.
     */
    private static final Hashtable pendingRequests = new Hashtable();

    /**
     * Welcome page. It is built only when settings.enabled is set at construction, and it is
     * painted instead of the list until the OK command clears that flag.
     */
    private View splashForm;
    private static MainController instance;

    /**
     * Consecutive failed connection attempts. It is reset after a successful login, after a
     * security error and when handleError gives up.
     */
    private int retryCount;
    /**
     * Set when onCancel requests the roster, so that only the first roster result after login
     * triggers the mail refresh and the gateway queries.
     */
    private boolean rosterRequested = false;
    /**
     * Last matchText found by paintItems. It is reused as a prefix of the typed digits when no row
     * matches any more.
     */
    private String filterSnapshot;
    private int lastKey;

    /**
     * Read by handleError and by handle(8). run() clears it once the stream header has been sent.
     */
    public static boolean connecting;

    /**
     * onLogout may set this from another thread. run() checks it after the socket step, so a
     * logout during connect returns before the dispatcher is started.
     */
    private static volatile boolean cancelled;
    /**
     * true selects the digit filter, the bottom filter panel and the clear/back command swap. It
     * is false on touch screens.
     */
    private boolean keypadMode = true;
    boolean loginPending = false;
    /**
     * Current presence code. 5 serves as the offline value: failures set it, getPresenceStatus
     * returns it when disconnected, and handleElement drops presences while it holds.
     */
    public static int presenceMode = 5;

    /* - addRoster - */
    private String addRosterId;
    /**
     * Id of a pending roster removal of a gateway, and that gateway's domain, both set by
     * handle(13). When the matching result arrives, every contact on that domain is removed.
     */
    private String addRosterJid;

    /* - statusline - */
    private CharBuilder statusBuffer = new CharBuilder(50);
    /**
     * Number of chats with unread messages, unlike onlineCount, which counts messages.
     */
    private int unreadCount = 0;
    public ChatContact lastChat = null; // last chat with unread messages

    /**
     * Created lazily by saveRosterState; notifyChat also hands it the chat to select.
     */
    private ContactsUpdater chatNotifier = null;
    private long lastPaintTime = 0L; // time of the last key press

    /**
     * Lazy creation is synchronized so concurrent first calls from the UI and network threads
     * build only one instance.
     */
    public static synchronized MainController getInstance() {
        if (instance == null) {
            instance = new MainController();
        }
        return instance;
    }

    /**
     * Returns the instance without creating it.
     */
    public static MainController peekInstance() {
        return instance;
    }

    /**
     * The constructor must run only through getInstance. It lays out the welcome page when
     * settings.enabled is set; otherwise the menu commands are installed directly.
     */
    private MainController() {
        settings   =   AppSettings.getInstance();
        setParentForm(RendererFactory.createCommand(1));

        // set up components list
        chats = new Vector();
        refreshStatusIcon();
        if (settings.enabled) {

            StringBuffer text;

            text = new StringBuffer();

            text.append("<html><br/>");
            text.append("Это Я.Онлайн.<br/>");
            text.append("Здесь вы сможете обмениваться мгновенными сообщениями со своими собеседниками, если они тоже используют Jabber (Яндекс, LiveJournal, Gmail, QIP Infium).<br/>");
            text.append("Нажмите \"Ок\", чтобы начать пользоваться Я.Онлайном.");
            text.append("<br/></html>");

            String html = text.toString();
            int width  = DeviceInfo.getScreenWidth();
            // Page height is the screen height minus the title bar and the command bar, so the
            // welcome text fills only the list area.
            int height = DeviceInfo.getScreenHeight() - RendererFactory.getInstance().getBarHeight() - CommandMenu.getBarHeight();

            {
                HtmlDocument        doc;

                doc     =   new HtmlParser().parse(html);

                {
                    LayoutEngine layout;

                    layout  =   new LayoutEngine();

                    // The parsed page is laid out to the full screen width before the scroll view
                    // gets it with one pixel less.
                    doc    =   layout.layoutPage(doc,width);
                }

                splashForm = new ScrollCanvas(doc, 1, null, width - 1, height);
            }

            addCommand(okCommand);
        }
        else {
            MenuCommands.addMenuCommands(this);
        }

        // Add 'exit to main screen' to the RSK menu
        addCommand(MailListScreen.cmdBack);

        // Routes OK, back, status, contact and clear to commandAction.
        setCommandListener(this);
    }

    public final void fireListener() {
        super.fireListener();
    }

    /**
     * Login connect thread
     */
    public final void run() {
        refreshStatusIcon();

        if (! DeviceInfo.lowMemory) {
            try {  if (! FeedScreen.isOnStack()) MailListScreen.getInstance().requestLenta(true, true);  } catch (Throwable e) { }
        }

        // On touch devices the keypad filter is switched off for this session.
        keypadMode = !DeviceInfo.touchScreen;
        try {

            showHint("Соединение...", 0);

            /* - connect to transport - */
            if (xmppSession.socket == null) {
                xmppSession.host = xmppSession.account.getDomain();

                if (!"".equals(xmppSession.host)) {
                    // wait until the canvas is ready
                    while (!GameCanvas.painted) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}
                    }

                    String ip;
                    int port;

                    // Service domains use the fixed server host on the standard XMPP client port
                    // 5222. Any other domain is resolved through the HTTP resolver service, which
                    // returns a host and port record.
                    if (WapTextUtils.isYandexDomain(xmppSession.host)) {
                        ip =   XmppAccount.getServerHost();
                        port = 5222;
                    } else {
                        /**
                         * Resolve the server address through the resolver service.
                         */
                        HttpClient client = new HttpClient();
                        String url =  "http://mobile.online.yandex.net/yaonline/xmppresolve?server=" + WapTextUtils.urlEncode(xmppSession.host);

                        byte [] data = client.fetch(url);

                        // An empty body with status 200 means the resolver had no answer and
                        // becomes ResolveException, which ends the attempt without retry. Any
                        // other status throws a plain Exception and goes to the generic retry
                        // path.
                        if (data == null || data.length <= 0) {
                            if (client.responseCode == 200) {
                                throw new ResolveException();
                            } else {
                                throw new Exception();
                            }
                        }

                        {
                            ServerRecordHandler handler;
                            handler  =  new ServerRecordHandler();

                            String input = new String(data);

                            HtmlTokenizer tk = null;
                            // Parse errors are ignored. The handler keeps whatever host and port
                            // it captured, and a reported error or an empty host is turned into
                            // ResolveException below.
                            try {
                                tk = new HtmlTokenizer(handler, input.length());
                                tk.parse(new StringCharReader(input), false);
                                tk.finish();
                            }
                            catch (Throwable ex) { }

                            ip =   handler.host;
                            port =   handler.port;

                            if (handler.hasError) {
                                throw new ResolveException();
                            }
                        }

                        if (ip == null || ip.length() == 0) {
                            throw new ResolveException();
                        }
                    }

                    StringBuffer url;
                    url =  new StringBuffer();
                    url.append("socket://").append(ip).append(":").append(port);

                    xmppSession.from = url.toString();

                    StreamConnection connection;
                    connection = (StreamConnection) Connector.open(xmppSession.from);

                    xmppSession.socket = new StreamPipe(connection);

                    // A pending compression wraps the new pipe's streams once and then clears the
                    // flag.
                    if (xmppSession.compressionPending) {
                        if (xmppSession.socket != null) {
                            xmppSession.socket.wrapStreams();
                        }
                        xmppSession.compressionPending = false;
                    }

                    // The stream reads on its own thread. This thread goes on to set up the
                    // dispatcher and the handshake.
                    new Thread (xmppSession).start();
                }
            }

            if (cancelled)
                return;

            showHint("Подключение", 0);

            // create dispatcher
            StanzaDispatcher.getInstance().start(xmppSession);

            // add xml callbacks (for receiving packets)
            StanzaDispatcher.getInstance().setListener(MainController.this);

            // send start sequence
            xmppSession.sendStreamHeader();

            connecting = false;
        }
        catch (SecurityException e) {
            LoginStats.setErrorStage(2, 0);
            showHint("Нет соединения", 0);
            new ConfirmScreen("Доступ к сети запрещён. Проверьте настройки и разрешения для приложения.", MainController.this);
            loginPending = false;
            setPresenceMode(5);
            refreshStatusIcon();
            refreshScreen();
            return;
        }
        catch (ConnectionNotFoundException e) {
            LoginStats.setErrorStage(2, 1);
            showHint("Нет соединения", 0);
            loginPending = false;
            setPresenceMode(5);
            refreshStatusIcon();
            refreshScreen();
            handleError(e);
            return;
        }
        catch (ResolveException e) {
            LoginStats.setErrorStage(2, 2);
            showHint("Нет соединения", 0);

            loginPending = false;
            setPresenceMode(5);
            refreshStatusIcon();

            LoginForm.getInstance().onResult(null, 3);

            xmppSession = null;
            return;
        }
        catch (Throwable e) {
            // IOException is recorded as stage 3 and any other error as 4. Both then retry through
            // handleError.
            LoginStats.setErrorStage(2, e instanceof IOException ? 3 : 4);
            showHint("Нет соединения", 0);
            loginPending = false;
            setPresenceMode(5);
            refreshStatusIcon();
            refreshScreen();
            handleError(e);
        }
    }

    /**
     * Shows text in a confirm screen that reports back to this controller, and ends the pending
     * login.
     */
    private void handleText(String text) {
        new ConfirmScreen(text, MainController.this);
        new Exception();
        loginPending = false;
    }

    public static boolean isConnected() {
        if (xmppSession == null) {
            return false;
        }

        return xmppSession.connected;
    }

    /**
     * Does nothing without a filter. Otherwise it clears the typed digits and the remembered
     * match, and schedules a rebuild of the rows.
     */
    public final void clearFilter() {
        if (filterText != null) {
            filterText = null;
            filterSnapshot = null;
            saveRosterState();
        }
    }

    /**
     * Empties contacts, groups and rows under the contacts lock. It then re-adds this account's
     * own address as the first entry, with subscription "self". Exceptions are swallowed, which
     * can leave the lists empty.
     */
    public final void loadRosterItems() {
        try {
            synchronized (contacts) {
                contacts.removeAllElements();
                chatList = new ContactGroupList();
                chats = new Vector();
            }
            currentJid = new MailAddress(App.settings.getFullJid());
            updateRosterItem(App.settings.getResource(), currentJid.address,
                    "свои контакты", "self", false);
        } catch (Exception e) {}
    }

    /**
     * Rebuilds the soft commands for the focused row. A row counts as a contact only while
     * connected, and nothing changes while the welcome page is shown. In keypad mode back and
     * clear swap depending on whether a filter is active.
     */
    public final void onSelectionChanged(int index) {
        if (DeviceInfo.touchScreen)
            keypadMode = false;

        Object item = isConnected() ? currentItem() : null;
        boolean enabled = item != null && item instanceof ChatContact;

        if (settings.enabled)
            return;

        if (keypadMode) {
            /* - ACTIONS FOR OLDER MODELS - */
                addCommand(statusCommand);
                if (filterText == null) {
                    removeCommand(clearCommand);
                    addCommand(MailListScreen.cmdBack);
                } else {
                    removeCommand(MailListScreen.cmdBack);
                    addCommand(clearCommand);
                }
                if (enabled)
                    addCommand(contactCommand);
                else
                    removeCommand(contactCommand);
        }

        /* - ACTIONS FOR NORMAL MODELS - */
        else {
            addCommand(statusCommand);
            removeCommand(clearCommand);

            /* - Add / View profile - */
            if (enabled)
                addCommand(contactCommand);
            else
                removeCommand(contactCommand);
        }
    }

    /**
     * Exact match against the gateway host list. For example hosts[1] gives 1, and anything else
     * gives -1. domain must not be null, since equals is called on it.
     */
    public static int indexOfHost(String domain) {
        int res = -1;

        for (int i = 0; i < hosts.length; i++) {
            if (domain.equals(hosts[i])) {
                res = i;
                break;
            }
        }

        return res;
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public final View getItem(final int i) {
        try {
            return (View)chats.elementAt(i);
        }
        catch (Exception e) {
            return null;
        }
    }

    public final int getItemCount() {
        return (chats == null) ? 0 : chats.size();
    }

    /**
     * Update the status icon of the list.
     */
    private void refreshStatusIcon() {
        // add status icon
        ((ItemPanel) getParentForm()).setItem(new Integer(1), 2);
        MainScreen.refreshStatus();
    }

    /**
     * Returns the bar height so the list is laid out below it.
     */
    protected final int paintTitleBar(Graphics g) {
        RendererFactory.getInstance().paint(g);
        return RendererFactory.getInstance().getBarHeight();
    }

    /**
     * The welcome page replaces the list while settings.enabled is set. In keypad mode a strip at
     * the bottom, as tall as the larger of the small font and the icon frame, shows the filter. A
     * 14 px font and a 16 px icon give a 16 px panel, and the list gets h minus 16.
     */
    protected final void paintItems(Graphics g, int w, int h) {
        if (settings.enabled) {
            if (splashForm == null) {
                return;
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, w, 2, h);
            splashForm.paintAt(g, 1, w);
            return;
        }

        if (keypadMode) {
            String        filter;
            Font systemFont;
            int panelHeight;
            int width;
            int y;

            width       =   DeviceInfo.getScreenWidth();
            y          =   SpriteSheet.getSmallIcons().frameHeight;
            systemFont =   FontCache.getSmallPlainFont();
            panelHeight =   Math.max(systemFont.getHeight(), y);

            super.paintItems(g, w, h - panelHeight);

            g.setFont(systemFont);

            // The filter panel starts at w + h - panelHeight, which is the bottom strip of the
            // list area.
            translateTo(g, 0, w + h - panelHeight);

            g.setClip(0, 0, width, panelHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, panelHeight);

            filter = "";

            // The first contact row with a matchText decides the text shown, and that text is
            // remembered in filterSnapshot.
            try {
                for (int i = 0, c = chats.size(); i < c; i++) {
                    String name;
                    Object o;

                    o =   chats.elementAt(i);

                    if ((o instanceof ChatContact) == false) {
                        continue;
                    }

                    name =  ((ChatContact)o).matchText;

                    if (name == null) {
                        continue;
                    }

                    filter = name;
                    filterSnapshot = name;
                    break;
                }
            } catch (Exception e) {}
            // When no row matches, the typed digits are shown, with the remembered match replacing
            // their first part. With filterSnapshot "Ann" and filterText "2664", the panel shows
            // "Ann4".
            if (filter.length() == 0
                && filterText != null && filterText.length() > 0) {
                String f = filterSnapshot, t = filterText;
                if (f != null && t != null && t.length() > f.length())
                    t = f + t.substring(f.length());
                filter = t == null ? "" : t;
            }

            g.setColor(0);
            // Icon frame 100 is drawn in a box at the left, the filter text after it, and a border
            // around the whole strip.
            SpriteSheet.getSmallIcons().draw(g, 100, 3, (panelHeight - y) >> 1);
            g.drawRect(0, 0, y + 3 + 2, panelHeight - 1);
            g.drawString(filter, 3 + (y + 4), (panelHeight - systemFont.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawRect(0, 0, width - 1, panelHeight - 1);
            return;
        }

        super.paintItems(g, w, h);
    }

    /**
     * Status line text.
     * @return Status line or null if status line is empty. Use <code>updateStatusLine</code>
     * before this method.
     */
    public final String getStatusText() {
        // Reads under the contacts lock that updateStatusLine writes under, so a half-built line
        // is never returned.
        synchronized (contacts) {
            return statusBuffer.count > 0 ? statusBuffer.toString() : null;
        }
    }

    public final int getUnreadCount() {
        synchronized (contacts) {
            return unreadCount;
        }
    }

    /**
     * Update status line.
     * @return true if there are unread messages
     */
    public final boolean updateStatusLine() {
        // Rebuilds the status line, the counts and lastChat under the contacts lock, then sorts
        // contacts. The scan runs from the last entry down, so lastChat ends as the lowest-index
        // chat with unread messages. The buffer starts with one control character, which is why a
        // separator is added only when count exceeds 1. The return value is whether any message is
        // unread.
        int totalUnread = 0; // total number of unread messages
        synchronized (contacts) {
            statusBuffer.setLength(0);
            statusBuffer.appendString("\005");
            unreadCount = 0;
            for (int i = contacts.size() - 1; i >= 0; i--) {
                ChatContact chat = (ChatContact) contacts.elementAt(i);
                int unread = chat.countActive();
                 if (unread > 0) {
                    // save the last chat;
                    lastChat = chat;
                    // add comma separator
                    if (statusBuffer.count > 1) {
                        statusBuffer.appendString(", ");
                    }
                    // add chat name
                    String name = chat.displayName;
                    // For local contacts the first letter is drawn red and the rest black. "Ann"
                    // becomes \004 plus the red code, "A", \004 plus the black code, then "nn".
                    // Contacts on other accounts are written plain.
                    if (!chat.isForeignAccount() && name.length() > 0) {
                        statusBuffer.appendString("\004").appendString(ColorUtil.toPaddedHex(0xff0000));
                        statusBuffer.appendChar(name.charAt(0));
                        statusBuffer.appendString("\004").appendString(ColorUtil.toPaddedHex(0x000000));
                        statusBuffer.appendString(name.substring(1));
                    } else {
                        statusBuffer.appendString(name);
                    }
                    unreadCount++;
                }
                // totalUnread sums messages; unreadCount counts chats.
                totalUnread += unread;
            }
        }
        onlineCount = totalUnread;
        MainScreen.refreshValues();
        // keepAlive and onlineCount follow the total number of unread messages, not the number
        // of chats.
        keepAlive = onlineCount > 0;
        refreshStatusIcon();
        WapTextUtils.sortVector(contacts);
        return totalUnread > 0;
    }

    /**
     * Only ContactGroup objects are handled. Entries of the group are dropped from contacts when
     * they have non-zero flags, presence 5 or higher, no unread messages and a group type other
     * than 5. If none remain and the group is of kind 7, the group itself is removed.
     */
    private void removeEmptyGroup(Object o) {
        if (o == null || (o instanceof ContactGroup) == false) {
            return;
        }
        ContactGroup group = (ContactGroup) o;
        int count = 0;
        synchronized (contacts) {
            for (int i = 0; i < contacts.size();) {
                ChatContact entry = (ChatContact) contacts.elementAt(i);
                if (entry.group == group) {
                    if (entry.flags == 0 || entry.presence < 5 || entry.countActive() > 0 || entry.getGroupType() == 5) {
                        i++;
                        count++;
                    } else {
                        contacts.removeElementAt(i);
                    }
                } else {
                    i++;
                }
            }

            if (count == 0 && group.kind == 7) {
                chatList.groups.removeElement(group);
            }
        }
    }

    /**
     * Request to save roster state
     */
    public final void saveRosterState() {
        // The updater is created on first use. schedule() defers the row rebuild, so many calls in
        // a row are cheap.
        if (chatNotifier == null) {
            chatNotifier = new ContactsUpdater(this);
        }
        chatNotifier.schedule();
    }

    /**
     * Get array of chat entries. Internal for chat updater.
     */
    public final Vector getContacts() {
        return contacts;
    }

    /**
     * Maps the subscription to an icon code. Both/to give 5, none/from give 7, a pending request
     * gives 6, and "remove" gives -1 over everything; "none" with pending becomes 6. A missing
     * entry is created first. Every entry with the same address is then updated, and a group it
     * lacks is created with kind 3.
     */
    private void updateRosterItem(String jabberName, String jid, String groupName, String type, boolean pending) {
        // parse data
        int groupType = 5;
        if (type.equals("none") || type.equals("from")) {
            groupType = 7;
        }
        if (pending) {
            groupType = 6;
        }
        if (type.equals("remove")) {
            groupType = -1;
        }

        // add chat
        MailAddress myaddr = new MailAddress(jid);
        ChatContact ce = findChat(myaddr);
        if (ce == null) {
            addChat(new ChatContact(jabberName, jid, 5, null));
        }

        Enumeration en = contacts.elements();
        while (en.hasMoreElements()) {
            ce = (ChatContact) en.nextElement();
            if (!ce.contact.equalsAddress(myaddr, false)) {
                continue;
            }

            // Address-only entries, such as gateways, always go into the group of kind 6, whatever
            // group name the roster gives.
            ContactGroup ng = (ce.contact.domainOnly) ? chatList.findGroupByKind(6) :  chatList.findGroupByName(groupName);
            if (ng == null) {
                ng = chatList.addGroup(groupName, 3);
            }
            if (jabberName != null && jabberName.trim().length() != 0) {
                ce.setNickname(jabberName);
            } else {
                ce.setNickname(null);
            }
            ce.group = ng;
            ce.note = type;
            ce.defaultIcon = groupType;
            ce.hidden = pending;
            ce.refreshLabels();
        }

        // remove deleted entries
        if (groupType < 0) {
            synchronized (contacts) {
                for (int i = 0; i < contacts.size();) {
                    ChatContact entry = (ChatContact) contacts.elementAt(i);
                    if (entry.defaultIcon < 0) {
                        contacts.removeElementAt(i);
                    } else {
                        i++;
                    }
                }

                updateStatusLine();
            }
        }
    }

    /**
     * Returns the entry for jid. With parse false it only looks it up. New entries get flags 3,
     * subscription "none" and the group of kind 5, and contacts is re-sorted. A null jid or the
     * one fixed service address yields null.
     */
    public final ChatContact getOrCreateChat(String jid, boolean parse) {
        if (jid == null || jid.equals("mail.ya.ru")) {
            return null;
        }
        MailAddress addr = new MailAddress(jid);
        ChatContact chat = findChat(addr);
        if (chat == null) {
            if (!parse) {
                return null;
            }
            chat = new ChatContact(null, jid, 5, "none");
            chat.flags = 3;
            chat.group = chatList.findGroupByKind(5);
            addChat(chat);
            WapTextUtils.sortVector(contacts);
        }
        return chat;
    }

    /**
     * Add chat entry. An open chat screen of the same contact is
     * switched to the new entry.
     */
    private void addChat(ChatContact c) {
        // After adding, the stack is scanned from index 2 for a chat screen with the same address.
        // The first one found is switched to the new entry, which takes a copy of the old entry's
        // messages, lastIndex and topPriority, so the open conversation is kept.
        synchronized (contacts) {
            contacts.addElement(c);
            ChatContact replacement = c;
            Vector stack = ScreenStack.getScreens();
            try {
                for (int i = 2; i < stack.size(); i++) {
                    Object o = stack.elementAt(i);
                    if (o == null || (o instanceof ChatScreen) == false) {
                        continue;
                    }
                    ChatScreen cs = (ChatScreen) o;
                    ChatContact oc = cs.contact;
                    if (replacement.contact.equalsAddress(oc.contact, false)) {
                        cs.setContact(replacement);
                        replacement.messages.removeAllElements();
                        for (int j = 0, messageCount = oc.messages.size(); j < messageCount; j++) {
                            replacement.messages.addElement(oc.messages.elementAt(j));
                        }
                        replacement.lastIndex = oc.lastIndex;
                        replacement.topPriority = oc.topPriority;
                        break;
                    }
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Linear search in insertion order under the contacts lock; null when nothing matches.
     */
    private ChatContact findChat(MailAddress addr) {
        synchronized (contacts) {
            for (Enumeration en = contacts.elements(); en.hasMoreElements();) {
                ChatContact ce = (ChatContact) en.nextElement();
                if (ce.contact.equalsAddress(addr, false)) {
                    return ce;
                }
            }
            return null;
        }
    }

    /**
     * Turns a gateway JID back into a readable name. For gateway host H, "a%b@H" becomes "a@b",
     * and H itself becomes its resolved account name or else its transport label. Other JIDs and
     * null come back unchanged.
     */
    public static String stripTransportDomain(String jid) {
        if (jid == null) {
            return null;
        }
        for (int i = 0, cnt = hosts.length; i < cnt; i++) {
            String domain = hosts[i];
            if (jid.endsWith(domain)
                 && jid.endsWith("@" + domain)) {
                return jid.substring(0, jid.length() - domain.length() - 1).replace('%', '@');
            } else if (jid.equals(domain)) {
                if (resolvedNames[i] == null)
                    return transportNames[i];
                return resolvedNames[i]; /* resolved name */
            }
        }
        return jid;
    }

    /**
     * Inverse of stripTransportDomain. "a@d", where d is one of gateway i's domains, becomes
     * "a%d@" plus hosts[i]. Input without '@' or on an unknown domain is returned as is.
     */
    public static String addTransportDomain(String user) {
        if (user == null) {
            return null;
        }
        int idx = user.indexOf('@');
        if (idx == -1) {
            return user;
        }
        String at = user.substring(idx + 1);
        for (int i = 0; i < hosts.length; i++) {
            String[] domains = transportDomains[i];
            if (domains == null || domains.length <= 0) {
                continue;
            }
            for (int j = 0; j < domains.length; j++) {
                if (at.equals(domains[j])) {
                    return user.replace('@', '%') + '@' + hosts[i];
                }
            }
        }
        return user;
    }

    /**
     * Opens the add-account form for a gateway. Only a known gateway with hostFlags 0 gets its
     * first e-mail domain passed as a postfix; otherwise the postfix is null.
     */
    private MailAccountForm openAccountForm(String domain, String user,
            String password) {
        int transportIdx = indexOfHost(domain);
        String domainPostfix = null;
        if (transportIdx >= 0
            && transportDomains[transportIdx] != null
            && transportDomains[transportIdx].length > 0) {
            if (hostFlags[transportIdx] == 0
                && transportDomains[transportIdx].length > 0) {
                domainPostfix = transportDomains[transportIdx][0];
            }
        }
        MailAccountForm account = new MailAccountForm(this, "E-mail", "Добавить",
                domain, user, password, domainPostfix);
        account.showThis();
        return account;
    }

    private static void storePending(String id, Object data) {
        pendingRequests.put(id, new ValueHolder(data));
    }

    /**
     * One-shot lookup: the entry is removed once read. A null or unknown id returns null.
     */
    private static ValueHolder takePending(String id) {
        ValueHolder ref = null;
        if (id != null && pendingRequests.containsKey(id)) {
            Object obj = pendingRequests.get(id);
            if (obj instanceof ValueHolder)
                ref = (ValueHolder) obj;
            pendingRequests.remove(id);
        }
        return ref;
    }

    /**
     * Set the presence mode and send it if connected.
     *
     * @param reconnect also store the mode and unsubscribe from mail updates.
     */
    public final void reconnectWithMode(int mode, boolean reconnect) {
        if (App.settings == null) {
            try { Thread.sleep(500); } catch (Exception ex) {}

            if (App.settings == null) {
                return;
            }
        }

        setPresenceMode(mode);

        // create packet
        PresenceStanza request = null;
        refreshStatusIcon();
        if (presenceMode == 5) {
            synchronized (contacts) {
                for (Enumeration en = contacts.elements(); en.hasMoreElements();) {
                    ChatContact c = (ChatContact) en.nextElement();
                    if (c != null) {
                        c.setPresence(5);
                        c.notices.removeAllElements();
                        c.selectedPath = null;
                    }
                }
            }
        }

        if (reconnect || presenceMode != 5) {
            if (App.settings.keepAlive != presenceMode) {
                App.settings.keepAlive = presenceMode;
                App.settings.save();
            }
        }

        request = new PresenceStanza(presenceMode, App.settings.getSignature(),
                App.settings.getReconnectDelay(), App.settings.getResource());

        ChatContact c = getCurrentChat();
        if (c != null) {
            c.setPresence(presenceMode);
        }

        WapTextUtils.sortVector(contacts);
        saveRosterState();
        refreshStatusIcon();

        /* - refresh own status - */
        if (isConnected()) {
            if (xmppSession == null) {
                try { Thread.sleep(500); } catch (Exception ex) {}

                if (xmppSession == null) {
                    return;
                }
            }

             RequestQueue.enqueue(xmppSession, request, true);

             // Outside offline mode, or when reconnect is set, a second presence with mode 0 is
             // addressed to a fixed service address.
             if (mode != 5 || reconnect) {
                 PresenceStanza iq  =   new PresenceStanza(0, App.settings.getSignature(),
                         App.settings.getReconnectDelay(), App.settings.getResource());

                 iq.setAttribute("to", "lastmail.ya.ru");

                if (isConnected())
                    RequestQueue.enqueue(xmppSession, iq, true);
             }
        }
    }

    /**
     * Directed presence, such as "subscribe" or "subscribed", queued on the current session.
     */
    public static void sendPresence(String to, String type) {
        final PresenceStanza request = new PresenceStanza(to, type);
        RequestQueue.enqueue(xmppSession, request, true);
    }

    /**
     * Result types 1, 2 and 3 go to LoginForm and end there. Any other type is treated as a
     * connection error and starts the retry path through handleError(null). In every case the
     * session is closed, with errors ignored, and dropped.
     */
    public final void onResult(String message, int type) {
        setPresenceMode(5);
        boolean onError;
        onError = true;

        if (type == 3 || type == 1 || type == 2) {
            onError = false;
        }

        if (!onError) {
            ContactPickerScreen.reset();
            LoginForm.getInstance().onResult(message, type);
        }

        try {
            xmppSession.close();
        } catch (Exception ex) {}

        xmppSession =  null;
        refreshStatusIcon();
        refreshScreen();

        if (onError) {
            handleError(null);
        }
    }

    /**
     * Runs once authentication has finished. It records the login for statistics and registers the
     * roster, presence, disco, items and error handlers. It starts the ping task when connectMode
     * is non-zero. It then marks the session connected, resets retries and sends the roster query
     * with id "getros", which handleIq answers.
     */
    public final void onCancel() {
        // save error state
        LoginStats.setErrorData(0, App.settings.getLoginName(true) + "@" + App.settings.getDomain());
        LoginStats.setErrorStage(0, 0);

        // Sets the last check time to now minus 3,600,000 ms plus 7,000 ms, which is 59 min 53 s
        // in the past.
        StanzaDispatcher.lastCheckTime = System.currentTimeMillis() - 3600000L + 7000L;
        ContactPickerScreen.reset();
        StanzaDispatcher dispatcher = StanzaDispatcher.getInstance();

        pendingRequests.clear();
        dispatcher.register(new ItemsHandler());
        dispatcher.register(new RosterHandler());
        dispatcher.register(new PresenceHandler());
        dispatcher.register(new DiscoInfoHandler());
        dispatcher.register(new ErrorHandler());

        dispatcher.pause();

        final XmppStream parent = xmppSession;
        if (App.settings.connectMode != 0) {
            parent.keepAliveTimer = new PingTask(parent, DeviceInfo.getPlatform() == 14 ? 10 : App.settings.pingInterval, App.settings.connectMode);
        }

        xmppSession.connected = true;

        refreshStatusIcon();
        retryCount = 0;
        LoginForm.onDeactivate();
        IqPacket request;
        request = new IqPacket(null, 1, "getros");
        request.createNamespacedChild("query", "jabber:iq:roster");

        showHint(null, 0);
        showHint("Загрузка контактов", 1);
        // send roster request
        RequestQueue.enqueue(xmppSession, request, true);

        MainScreen.startAvatarLoad();

        rosterRequested = true;

        if (! DeviceInfo.lowMemory) {
            try {  if (! FeedScreen.isOnStack()) MailListScreen.getInstance().requestLenta(true, true);  } catch (Throwable e) { }
        }

        FolderManager.loadOutbox();
    }

    /**
     * The own entry is fetched before currentJid changes, so it is that entry that gets the new
     * address. Calling getCurrentChat afterwards would create a fresh entry.
     */
    public final void onPathChanged(String path) {
        ChatContact c = getCurrentChat();
        currentJid = new MailAddress(path);

        c.contact = currentJid;
    }

    public final ChatContact getCurrentChat() {
        return getOrCreateChat(currentJid.getUrl(), true);
    }

    /**
     * When the contact is not offline, the resource last seen from it is appended to its JID. The
     * message id is sn, the chat-state child is named by state, and a delivery receipt is
     * requested only when there is a body. refreshConnection first starts a session if none
     * exists.
     */
    public final void sendChatMessage(ChatContact chat, int sn,
            String data, String title, String state) {
        // create address
        StringBuffer address;

        if (chat.presence != 5) {
            String selectedJid;

            address =   new StringBuffer(chat.jid);
            selectedJid = chat.selectedPath;

            if (selectedJid != null) {
                address.append(selectedJid);
            }
        }
        else {
            address =   new StringBuffer(chat.jid);
        }

        // create message
        IqMessage message = new IqMessage(address.toString(), data, title);
        message.setAttribute("id", String.valueOf(sn));
        if (state != null) {
            message.createNamespacedChild(state, "http://jabber.org/protocol/chatstates");
        }
        if (data != null) {
            message.createNamespacedChild("request", "urn:xmpp:receipts");
        }
        refreshConnection();
        // send the message

        RequestQueue.enqueue(xmppSession, message, true);

        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * No receipt in presence mode 16 or without an id. The id is echoed on both the message and
     * its received child.
     */
    private static void sendReceipt(ChatContact chat, String sn) {
        if (presenceMode == 16 || sn == null || sn.length() == 0)
            return;

        IqMessage message = new IqMessage(chat.contact.getUrl());
        message.setAttribute("id", sn);
        XmlElement received = message.createNamespacedChild("received", "urn:xmpp:receipts");
        received.setAttribute("id", sn);
        RequestQueue.enqueue(xmppSession, message, true);
    }

    /**
     * XML handler callback
     * @param e element to handle.
     */
    public final int handleElement(XmlElement e) {
        try {
            if (e instanceof IqPacket) return handleIq(e);
            if (e instanceof IqMessage) return handleMessage(e);
            if (!(e instanceof PresenceStanza))
                return 0;
            final XmlElement iq = e;

            if (presenceMode == 5) {
                return 1;
            }
            // UPDATE CONNECTION STATUS
            PresenceStanza p = (PresenceStanza) iq;
            String bareJid = p.getAttribute("from");
            String errorText = null;

            {
                p.statusText = new StringBuffer();
                String type = p.getType();
                // Presence codes: unavailable gives 5, subscribe -2, subscribed and unsubscribed
                // stay -1, error 17, empty type 7. Without a type the show child decides: none or
                // chat 0, away or xa 2, dnd 4. Show "dnd" with status "busy" and priority 3 gives
                // code 4 and text label + " (busy) [3]".
                p.presence = -1;
                if (type != null) {
                    if (type.equals("unavailable")) {
                        p.presence = 5;
                        p.statusText.append(PresenceStanza.presenceLabel("unavailable"));
                    } else if (type.equals("subscribe")) {
                        p.presence = -2;
                        p.statusText.append("Контакт запросил авторизацию");
                    } else if (type.equals("subscribed")) {
                        p.statusText.append("Контакт авторизовал вас");
                    } else if (type.equals("unsubscribed")) {
                        p.statusText.append("Контакт отменил вашу авторизацию");
                    } else if (type.equals("error")) {
                        p.presence = 17;
                        p.statusText.append("error");
                        errorText = ErrorFormatter.format(p).toString();
                    } else if (type.length() == 0) {
                        p.presence = 7;
                        p.statusText.append("UNKNOWN presence stanza");
                    }
                } else {
                    String show = p.getChildText("show").length() == 0 ? "online" : p.getChildText("show");
                    p.statusText.append(PresenceStanza.presenceLabel(show));
                    p.presence = 0;
                    if (show.equals("chat")) {
                        p.presence = 0;
                    } else if (show.equals("away")) {
                        p.presence = 2;
                    } else if (show.equals("xa")) {
                        p.presence = 2;
                    } else if (show.equals("dnd")) {
                        p.presence = 4;
                    }
                }

                // For error presences the formatted error text takes the place of the status
                // message.
                p.status = errorText == null ? p.getChildText("status") : errorText;

                if (p.status.length() > 0) {
                    p.statusText.append(" (");
                    p.statusText.append(p.status);
                    p.statusText.append(')');
                }
                if (p.getPriority() != 0) {
                    p.statusText.append(" [");
                    p.statusText.append(p.getPriority());
                    p.statusText.append(']');
                }
            }
            int status = p.presence;
            if (bareJid != null && (bareJid.startsWith("lastmail.ya.ru")
                    || bareJid.startsWith("history.ya.ru"))) {
                // ignore service presence updates
                return 1;
            }

            // Ordinary presences become message type 2. Codes -1 and -2, meaning subscription
            // traffic and unknown types, become type 15.
            Message message = new Message(status != -1 && status != -2
                    ? 2 : 15, bareJid, null, p.statusText.toString());
            MailAddress jid = new MailAddress(bareJid);
            XmlElement nick = p.findChild("nick", "http://jabber.org/protocol/nick");

            ChatContact ce;
            // A subscription request creates the contact if needed. A gateway, or an address at a
            // gateway host, is approved automatically with "subscribed". Anyone else produces a
            // notice in the chat and sets the entry's hidden flag.
            if (status == -2) {
                if ((ce = getOrCreateChat(bareJid, true)) == null) {
                    return 1;
                }
                boolean transport = false;
                String selfDomain = ce.jid;

                for (int idx = 0; idx < hosts.length; idx++) {
                    if (hosts[idx].equals(selfDomain) || selfDomain.endsWith("@" + hosts[idx])) {
                        transport = true;
                        break;
                    }
                }

                if (transport) {
                    ce.resetIfFlagged();
                    sendPresence(ce.jid, "subscribed");
                }
                else {
                    deliverMessage(ce, message);
                    ce.hidden = true;
                }
            }
            /* normal presences for roster and conference */
            else {
                // Other presences are applied only to contacts that already exist. For entries of
                // group type 1, the status message is copied into the signature when it is
                // non-empty, lacks the auto-status marker and the type reads "online", and nothing
                // else is recorded.
                if ((ce = getOrCreateChat(bareJid, false)) == null) {
                    return 1;
                }

                if (ce.getGroupType() == 1) {
                    String msg;

                    msg =   p.getStatusMessage();

                    if (msg != null && msg.length() > 0 && msg.indexOf("Автостатус") == -1
                            && "online".equals(p.getType())) {
                        App.settings.setSignature(msg);
                    }

                    return 1;
                }
            }

            // Stores presence for this resource with its priority, code and message. A nickname
            // carried in the presence is used only when there is no roster name and the contact is
            // online (code 4 or less).
            ce.addNotice(jid.path, p.getPriority(), status, p.getStatusMessage());
            if (ce.nickname == null && ce.presence <= 4 && nick != null) {
                String nickTag = nick.getText();
                if (nickTag != null && nickTag.trim().length() != 0) {
                    ce.setNickname(nickTag);
                } else {
                    ce.setNickname(null);
                }
            }
            WapTextUtils.sortVector(contacts);
            saveRosterState();
            return 1;
        } catch (Throwable ex) {
            return 0;
        }
    }

    /**
     * Routes IQs by id prefix. Some branches return early; the rest fall through to roster-push
     * handling when the type is "set".
     */
    private int handleIq(XmlElement p) {

        String from = p.getAttribute("from");
        String type = p.getAttribute("type");
        String id = p.getAttribute("id");

        if (id != null) {
            // A pong, or any reply whose id starts with "ping", ends the keep-alive wait.
            if (id.startsWith("ping")) {
                if (xmppSession != null)
                    xmppSession.pingPending = false;
            }
            else
            /* - refresh account roster - */
            if (id.equals("getros") && type.equals("result")) {
                // The roster result rebuilds everything from scratch. First the lists are emptied,
                // the items applied and the group states restored; then the hints are cleared and
                // presence is sent.
                loadRosterItems();
                updateRoster(p);

                chatList.loadState();
                showHint("Соединение установлено", 0);

                saveRosterState();

                // clear messages
                showHint(null, 1);
                showHint(null, 0);

                /* - roster received, send presence - */
                reconnectWithMode(presenceMode, true);
                if (rosterRequested) {
                    rosterRequested = false;
                    MailListScreen.getInstance().getUnreadLabels(false);
                    MailListScreen.getInstance().requestLabels();
                    App.settings.applySignature();
                    // Folders are requested only when the last mail list request is more than
                    // 10,000 ms old.
                    if (System.currentTimeMillis() - MailListScreen.lastRequestTime > 10000L) {
                        MailListScreen.getInstance().requestFolders(false);
                    }
                    // Each gateway already in the roster gets a register query with id
                    // "form.transp.<host>#<n>". The host is stored under that id, and a failed
                    // send removes it again.
                    for (int i = 0; i < hosts.length; i++) {
                        if (getOrCreateChat(hosts[i], false) == null) {
                            continue;
                        }
                        String domain = hosts[i];
                        String requestId = "form.transp." + domain + "#" + XmppStream.nextId();
                        try {
                            if (isConnected()) {
                                storePending(requestId, new String[] {domain});
                                IqPacket request = new IqPacket(domain, 1, requestId);
                                request.setNamespace("jabber:client");
                                XmlElement query = new XmlElement("query");
                                query.setNamespace("jabber:iq:register");
                                request.addChild(query);
                                RequestQueue.enqueue(xmppSession, request, true);
                            }
                        } catch (Exception ex) {
                            takePending(requestId);
                        }
                    }
                }
                ContactPickerScreen.getInstance();
                return 1;
            } else if (id.equals("chat-history")) {
                return handleHistory(p);
            } else if (id.startsWith("addros.")) {
                if (type.equals("result")) {
                    if (addRosterId != null && id.equals(addRosterId)) {
                        addRosterId = null;
                        synchronized (contacts) {
                            // Backwards, as removeChat takes the entry out of contacts.
                            for (int i = contacts.size() - 1; i >= 0; i--) {
                                ChatContact ce = (ChatContact)contacts.elementAt(i);
                                if (addRosterJid.equals(ce.contact.getDomain())) {
                                    removeChat(ce);
                                }
                            }
                        }
                    }
                    return 1;
                }
            } else if (id.startsWith("form.transp.")) {
                // A register reply gives the gateway's account name. The email child is tried
                // first, then the data-form field "username", and empty text counts as missing. An
                // error reply leaves null. Address-only rows are relabelled and the status line
                // rebuilt.
                ValueHolder values = takePending(id);
                if (values != null) {
                    int idx = indexOfHost(((String[])values.value)[0]);
                    String at = null;
                    if (type.equals("result")) {
                            XmlElement query = p.getChild("query");
                            if (query != null) {
                                at = query.getChildText("email");
                                if ("".equals(at)) {
                                    at = null;
                                }
                                XmlElement x;
                                if (at == null && (x = query.getChild("x")) != null) {
                                    Vector fields = x.findChildren("field", null);
                                    for (int i = 0; i < fields.size(); i++) {
                                        XmlElement el = (XmlElement) fields.elementAt(i);
                                        if ("username".equals(el.getAttribute("var"))) {
                                            at = el.getChildText("value");
                                            if ("".equals(at)) {
                                                at = null;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                    }
                    resolvedNames[idx] = at;
                    // update transport labels in the contact list
                    try {
                        for (int i = contacts.size() - 1; i >= 0; i--) {
                            ChatContact ce = (ChatContact) contacts.elementAt(i);
                            if (ce.jid.indexOf('@') == -1) {
                                ce.refreshLabels();
                            }
                        }
                    } catch (Exception ex) {}
                    updateStatusLine();
                } else {
                    new StringBuffer().append("unable to find reqInfo ").append(p);
                }
            } else if (id.startsWith("login.transp.")) {
                // Reply to a gateway login sent by handle(12). A result stores the submitted login
                // as the resolved name. An error clears it, uses the ru-RU error text (the last
                // one wins), reopens the account form with the values the server echoed or else
                // the submitted ones, and shows the text or a default.
                ValueHolder vals = takePending(id);
                int idx = indexOfHost(((String[])vals.value)[0]);
                if (idx >= 0) {
                    String transport = (vals == null ? "" : transportNames[idx]);
                    showHintIfMatch("Добавление " + transport, 1);
                    if (type.equals("result")) {
                        if (vals != null) {
                            resolvedNames[idx] = ((String[])vals.value)[1];
                        }
                        return 1;
                    } else if (type.equals("error")) {
                        resolvedNames[idx] = null;
                        String at = null, pw = null;
                        if (vals != null) {
                            at = ((String[])vals.value)[1];
                            pw = ((String[])vals.value)[2];
                        }
                        String message = null;
                        try {
                            int pos = id.indexOf('#');
                            String domain = id.substring("login.transp.".length(), pos);
                            XmlElement error, text;
                            Vector children;
                            if ((error = p.getChild("error")) != null
                                    && (children = error.findChildren("text", null)) != null) {
                                if (!children.isEmpty()) {
                                    for (int i = 0, sz = children.size(); i < sz; i++) {
                                        text = (XmlElement) children.elementAt(i);
                                        if ("ru-RU".equals(text.getAttribute("xml:lang"))) {
                                            message = text.text;
                                        }
                                    }
                                }
                            }
                            // retrieve form again
                            XmlElement query;
                            if ((query = p.getChild("query")) != null) {
                                at = query.getChildText("email");
                                pw = query.getChildText("password");
                            }
                            openAccountForm(domain, at, pw);
                        } catch (Exception ex) {}
                        if (message == null) {
                            message = "Подключение не удалось";
                        }
                        new ConfirmScreen(message, null);
                    }
                }
            }
        }
        // Any "set" IQ is treated as a roster push. It is applied and answered with a result
        // carrying the same id.
        if (type.equals("set")) {
            updateRoster(p);

            // answer contact roster update. always positive
            IqPacket response  =   new IqPacket(from, 2, id);

            RequestQueue.enqueue(xmppSession, response, true);
            saveRosterState();
            return 1;
        }
        return 0;
    }

    /**
     * Messages without a sender, or from the service address, are ignored. A message sent from
     * this account itself is filed under its recipient. An error child is appended to the body,
     * and the text is trimmed before a URL suffix is added, so a body of " hi\n" becomes "hi".
     */
    private int handleMessage(XmlElement e) {
        IqMessage iq = (IqMessage) e;

        String from = iq.getAttribute("from");

        if (from == null || from.startsWith("lastmail.ya.ru")) {
            return 0;
        }
        MailAddress addr = new MailAddress(from);
        // When the sender is this account itself, its recipient, from getTo(), is used instead of
        // the raw from attribute.
        if (currentJid.equalsAddress(addr, false)) {
            from = iq.getTo();
        }
        IqMessage p = iq;

        String message = p.getChildText("body");

        // add error text
        XmlElement error = p.getChild("error");
        message = error == null ? message : message + "Error\n" + ErrorFormatter.parse(error, "urn:ietf:params:xml:ns:xmpp-stanzas").toString();

        // check for whitespaces: '\n' or ' '
        if (message.startsWith(" ") || message.startsWith("\n")
                || message.endsWith("\n") || message.endsWith(" ")) {
            message = message.trim();
        }

        String suffixUrl = p.getTextSuffix();
        String type = p.getType();

        if (suffixUrl != null) {
            message += suffixUrl;
        }

        // pass nulls instead of empty strings
        if (message.length() == 0) {
            message = null;
        }

        // get subject
        String subject = p.getChildText("subject").trim();
        if (subject.length() == 0) {
            subject = null;
        }

        long timeStamp = p.getTimestamp();

        int iqType = 10;

        // With qualityLevel 0, senders not yet in the roster get no new entry, and their messages
        // are dropped further down.
        boolean parse = settings.qualityLevel != 0;

        ChatContact chat = getOrCreateChat(from, parse);

        try {
            // An error reply with a numeric id marks that outgoing message through markSent and
            // carries no text. A headline is stored as type 11, others as 10. A missing type
            // throws here and is treated as "chat".
            if (type.equals("error")) {
                try {
                    int id = Integer.parseInt(e.getAttribute("id"));
                    chat.markSent(id);
                    message = null;
                } catch (Exception pe) {}
            } else if (type.equals("headline")) {
                // set headline message type
                iqType = 11;
            }
        } catch (Exception ex) {
            /* Default value */
            type = "chat";
        }

        if (chat == null) {
            return 0;
        }

        // The sender's resource is remembered, so sendChatMessage replies to the same resource.
        if (addr.path.length() > 0) {
            chat.selectedPath = addr.path;
        }

        if (type.equals("chat")) {
            // A receipt request is answered with the message id, or else with the id from the x
            // extension. A received receipt marks that id read, or id 0 when it is not numeric.
            if (p.findChild("request", "urn:xmpp:receipts") != null) {
                String id = p.getAttribute("id");
                XmlElement x;
                if (id == null && (x = p.findChild("x", "yandex:message:id")) != null) {
                    id = x.getText();
                }
                sendReceipt(chat, id);
            }

            if (p.findChild("received", "urn:xmpp:receipts") != null) {
                int num;
                num = 0;

                try {
                    num =   Integer.parseInt(p.getAttribute("id"));
                } catch (Exception ex) {}

                chat.markRead(num);
            }

            // chat states
            if (p.findChild("active", "http://jabber.org/protocol/chatstates") != null) {
                chat.state = 2;
            }
            if (p.findChild("paused", "http://jabber.org/protocol/chatstates") != null) {
                chat.state = 4;
            }
            if (p.findChild("composing", "http://jabber.org/protocol/chatstates") != null) {
                chat.state = 1;
            }
            if (p.findChild("inactive", "http://jabber.org/protocol/chatstates") != null) {
                chat.state = 3;
            }
            if (p.findChild("gone", "http://jabber.org/protocol/chatstates") != null) {
                chat.state = 5;
            }
        }
        refreshScreen();

        // Receipts and chat states alone refresh the screen but deliver no message.
        if (message == null) {
            return 0;
        }

        Message m = new Message(iqType, from, subject, message);
        if (timeStamp != 0L) {
            m.timestamp = timeStamp;
        }
        deliverMessage(chat, m);
        return 1;
    }

    /**
     * A push whose from address has a resource and is not this account is ignored. Each item is
     * fed to updateRosterItem; items without a group go to the default group and a pending "ask"
     * counts as pending.
     */
    private void updateRoster(XmlElement iq) {
        XmlElement query = iq.findChild("query", "jabber:iq:roster");
        if (query == null) {
            return;
        }
        String from = iq.getAttribute("from");
        if (from != null) {
            MailAddress addr = new MailAddress(from);
            if (addr.path.length() != 0 && !currentJid.equalsAddress(addr, true)) {
                return;
            }
        }

        Vector children;
        if ((children = query.children) != null) {
        	XmlElement n;
        	String alias, jid, group, sub;
        	boolean pending;
            for (Enumeration en = children.elements(); en.hasMoreElements();) {
                n = (XmlElement)en.nextElement();

                if (n.name.equals("item")) {
                    alias = n.getAttribute("name");
                    jid = n.getAttribute("jid");
                    sub = n.getAttribute("subscription");
                    pending = n.getAttribute("ask") != null;

                    group = n.getChildText("group");
                    if (group.length() == 0) {
                        group = "Основная группа";
                    }

                    // add chat
                    updateRosterItem(alias, jid, group, sub, pending);
                }
            }
        }
        hasContacts = contacts.size() <= 2;
        WapTextUtils.sortVector(contacts);
        contactsLoaded = false;
    }

    /**
     * Add a message to the chat and notify the user about it.
     * @param message
     */
    public final void deliverMessage(ChatContact chat, Message message) {
        if (chat == null || message == null) {
            return;
        }

        chat.addMessage(message);
        if (!message.hidden) {
            return;
        }

        boolean listUpdated = updateStatusLine();

        if (listUpdated) {
            saveRosterState();
        }

        // show chat if no key was pressed recently
        if (lastPaintTime + 3000L < System.currentTimeMillis()) {
            // add delay to show pending changes.
            if (listUpdated) {
                try { Thread.sleep(150); } catch (Exception ex) {}
            }
            notifyChat(chat);
        }

        // Type 3 messages play no sound. Others play a sound and mark the JID pending, unless that
        // chat is the screen on top.
        if (message.type != 3) {
            Screen current = ScreenStack.currentScreen();
            if (current instanceof ChatScreen) {
                if (!((ChatScreen)current).contact.jid.equals(chat.jid)) {
                    SoundPlayer.getInstance().request(settings.maxThreads);
                    addPendingRequest(chat.jid);
                }
            } else {
                SoundPlayer.getInstance().request(settings.maxThreads);
                addPendingRequest(chat.jid);
            }
        }
        refreshChat(chat);
    }

    /**
     * Scrolls an open chat screen for this contact to its last message; errors are ignored.
     */
    private static void refreshChat(ChatContact chat) {
        Screen scr = null;
        try {
            scr = ScreenStack.findScreen(chat);
            if (scr != null) {
                ((ChatScreen) scr).selectLast();
            }
        } catch (Exception ex) {}
    }

    /**
     * Move the chat into view if it is above the current selection.
     * @param chat
     */
    private void notifyChat(ChatContact chat) {
        ContactGroup group = chat.group;
        if (group.collapsed) {
            group.collapsed = false;
            /* notify chat notifier to refresh chat selection */
            chatNotifier.pendingSelection = chat;
            chatNotifier.schedule();
            try {
                Thread.sleep(100);
            } catch (Exception ex) {}
        }

        ChatContact selected = getSelectedChat();
        // update if chat is above current selection
        if (selected == null || selected.getKey(chat) >= 0) {
            int index = chats.indexOf(chat);
            if (index >= 0) {
                setSelected(index);

                // move focus
                if (!isItemVisible()) {
                    clampScrollDown();
                    updateFocus();
                }
            }
        }
    }

    /**
     * Returns the selected row only when it is a contact with unread messages. In every other
     * case, including an index out of range, it returns null.
     */
    private ChatContact getSelectedChat() {
        try {
            Object obj = chats.elementAt(this.selected);
            if (obj == null || (obj instanceof ChatContact) == false) {
                return null;
            }
            ChatContact chat = (ChatContact) obj;

            if (chat.countActive() > 0) {
                return chat;
            }

        } catch (Exception ex) {}
        return null;
    }

    /**
     * ResponseHandler implementation
     */
    public final void onStart() {
        new SaslNegotiator(App.settings, this, xmppSession);
    }

    public final void onException(Throwable e) {
        // handle exception
        if (e != null) {
            handleError(e);
        } else {
            disconnect();
        }
        refreshScreen();
    }

    /**
     * Always disconnects first. A security error shows a message with no retry. After two or more
     * retries while still connecting it gives up. Otherwise it counts the retry and schedules a
     * DelayedAction with 5, or 50 from the fifth retry on: retry 1 waits 5 and retry 5 waits 50.
     */
    private void handleError(Throwable e) {
        disconnect();
        if (e instanceof SecurityException) {
            handleText("Доступ к сети запрещён. Проверьте настройки и разрешения для приложения.");
            retryCount = 0;
            return;
        }
        if (retryCount >= 2 && connecting) {
            handleText("Нет соединения. Попытайтесь подключиться позже.");
            retryCount = 0;
        } else {
            retryCount++;
            showHint("Повторное подключение...", 0);
            int waitInterval = retryCount >= 5 ? 50 : 5;
            new DelayedAction(waitInterval);
        }
    }

    public final void reconnect(int presence) {
        reconnectWithMode(presence, true);
        refreshConnection();
    }

    /**
     * While the welcome page is shown, activation acts as OK: the flag is cleared and saved and
     * the normal menu installed. Otherwise the filter is cleared and the row is opened as a chat;
     * when it is not a contact, it goes to removeEmptyGroup, which acts only on a ContactGroup.
     */
    public final void activateSelected() {
        if (!settings.enabled) {
            super.activateSelected();
            clearFilter();
            if (openChat(currentItem(), true) == null) {
                removeEmptyGroup(currentItem());
                saveRosterState();
            }
        }
        else {
            settings.enabled = false;

            try  {
                settings.saveSettings();
            }
            catch (Exception e) {}

            MenuCommands.addMenuCommands(this);
            removeCommand(okCommand);
        }
    }

    /**
     * Returns the contact's existing chat screen if one is on the stack, after resetting its
     * counters. A new screen selects the first hidden message, is pushed and clears the pending
     * mark. With maxItems above 0 it requests up to that many history messages, newest first,
     * under id "chat-history".
     */
    public final ChatScreen openChat(Object item, boolean focus) {
        if (item == null || (item instanceof ChatContact) == false) {
            return null;
        }
        Object chat = ScreenStack.removeOrFind(item);
        ((ChatContact)item).resetCounters();
        removeEmptyGroup(((ChatContact)item).group);
        saveRosterState();
        if (chat != null && (chat instanceof ChatScreen)) {
            return (ChatScreen) chat;
        }
        chat = new ChatScreen((ChatContact) item, focus ? 0 : 1);
        ((ChatScreen) chat).handle(4, null);
        ((ChatScreen) chat).recalcOffsets();
        ((ChatScreen) chat).setCommandListener((ChatScreen) chat);
        ((ChatScreen) chat).setMenuCallback((ChatScreen) chat);
        int index = 0;
        // The condition calls nextElement, so the loop counts the messages before the first hidden
        // one. For read, read, hidden the index is 2; with none hidden it equals the message
        // count.
        for (Enumeration en = ((ChatScreen) chat).contact.messages.elements();
                en.hasMoreElements() && !((Message) en.nextElement()).hidden;) {
            index ++;
        }
        ((ChatScreen) chat).select(index);
        ScreenStack.pushScreen((ChatScreen) chat, true);
        removePendingRequest(((ChatScreen) chat).contact.jid);
        MainController xc = MainController.getInstance();
        ChatContact currentChat = ((ChatScreen) chat).contact;
        // load history
        if (xc.settings.maxItems > 0) {
            String history = "history.ya.ru";
            IqPacket iq = new IqPacket(history, 1, "chat-history");
            XmlElement retrieve = iq.createNamespacedChild("retrieve", "yandex:history:retrieve");
            retrieve.setAttribute("order_by", "desc");
            retrieve.setAttribute("with", currentChat.jid);
            XmlElement set = retrieve.createNamespacedChild("set", "yandex:history:paginator");
            set.createChild("max", Integer.toString(xc.settings.maxItems));
            StanzaDispatcher.getInstance().send(iq);
            showHint("Получение истории...", 1);
        }
        ((ChatScreen) chat).refresh();
        return (ChatScreen) chat;
    }

    protected final void resetAndActivate() {
        if (!settings.enabled) {
            openChat(currentItem(), true);
        }
    }

    /**
     * Text for an empty list. It reports not connected unless the roster has loaded, the session
     * is connected and the mode is not offline. Then a filter match among contacts with
     * notifyOnReply off gives the all-contacts-offline text. No filter with a tiny roster gives no
     * contacts; otherwise nothing found.
     */
    protected final String getHint() {
        if (!contactsLoaded) {
            if (presenceMode != 5 && xmppSession != null && xmppSession.connected) {
                String searchText = filterText;
                boolean match = false;
                // try to find match in hidden contacts
                for (int i = 0; i < contacts.size(); i++) {
                    ChatContact c = (ChatContact) contacts.elementAt(i);
                    if (c.matchSearch(searchText)) {
                        match = true;
                        break;
                    }
                }

                if (match && !AppSettings.getInstance().notifyOnReply) {
                    return "Все ваши контакты отключены";
                }
                if (filterText == null && hasContacts) {
                    return "Нет контактов";
                }

                return "Контакты не найдены";
            }
            return "Вы не подключены";
        }
        return "Вы не подключены";
    }

    /**
     * The digit filter sees the key first. On the welcome page the key also goes to the page's key
     * mask, and a key the mask rejects is passed to the list once more.
     */
    public final void keyPressed(int key) {
        lastPaintTime = System.currentTimeMillis();

        boolean handled = handleTextKey(key);
        if (!handled) {
            super.keyPressed(key);
        }

        if (settings.enabled) {
            int flag = WapTextUtils.getFlagsForCode(key);
            if (splashForm != null && !splashForm.applyKeyMask(flag)) {
                super.keyPressed(key);
            }
            GameCanvas.getInstance().repaint();
        }
    }

    /**
     * Active only in keypad mode outside the welcome page. A digit is appended, so null plus '5'
     * gives "5". Back removes the last digit: "25" becomes "2", and "2" becomes null.
     */
    private boolean handleTextKey(int key) {
        if (!(keypadMode && !settings.enabled))
            return false;

        if (key >= '0' && key <= '9') {
            synchronized (contacts) {
                filterText = (filterText == null ? "" : filterText) + (char)key;
            }
            saveRosterState();
            refreshScreen();
            return true;
        }
        if (filterText != null && key == CommandMenu.keyBack) {
            synchronized (contacts) {
                int index = filterText.length() - 1;
                filterText = (index == 0) ? null : filterText.substring(0, index);
            }
            saveRosterState();
            refreshScreen();
            return true;
        }
        return false;
    }

    /**
     * Releasing the same key as last time is ignored. Without the keypad filter, '0' toggles
     * notifyOnReply and '3' opens the menu list.
     */
    public final void keyReleased(int key) {
        super.keyReleased(key);
        // ignore repeated events of the same key
        if (lastKey == key) {
            return;
        }
        lastKey = key;

        // modifiers
        if (!keypadMode) {
            if (key == '0') {
                settings.notifyOnReply = !settings.notifyOnReply;
                saveRosterState();

            } else if (key == '3') {
                // load menulist
                new MenuListScreen();
            }
        }

        if (settings.enabled) {
            int flag = WapTextUtils.getFlagsForCode(key);
            splashForm.applyKeyMask(flag);
            GameCanvas.getInstance().repaint();
        }
    }

    /**
     * Shows the exit hint and suppresses further hints until disconnect turns them back on.
     */
    public static void logout() {
        showHint("Выход...", 1);
        hintsSuppressed = true;
    }

    /**
     * Resets mail state, and while still connected saves group states and broadcasts offline
     * without storing that mode. It then closes the stream, errors ignored, and shows and queues
     * the disconnect hint. Counters and resolved names are cleared, and contactsLoaded is set so
     * getHint reports not connected.
     */
    public final void disconnect() {
        addRosterId = null;
        ContactPickerScreen.reset();
        FolderManager.setInboxNode("");
        MailListScreen.listMd5 = "";
        MailListScreen.getInstance().setCurrentNode("");
        MailListScreen.getInstance().resetList();
        FolderManager.reset(true);
        if (isConnected()) {
            // save chat list items
            if (chatList != null) {
                chatList.saveState();
            }
            try { reconnectWithMode(5, false); } catch (Exception ex) {}
        }
        for (int i = 0; i < resolvedNames.length; i++) {
            resolvedNames[i] = null;
        }
        try {
            final XmppStream session  = xmppSession;

            if (session != null) {
                session.close();

                session.connected = false;
            }
        } catch (Exception ex) {

        } finally {
            showHint("Соединение разорвано", 0);
            ActionDispatcher.enqueueAfter(10, "Соединение разорвано", 1500);
        }

        xmppSession = null;
        hintsSuppressed = false;
        contactsLoaded = true;
        statusBuffer.setLength(0);
        unreadCount = 0;
        onlineCount = 0;
    }

    /**
     * CommandListener implementation
     */
    public final void commandAction(final Command c, final Displayable d) {
        try {
            MenuCommands.getInstance().commandAction(c, d);
            if (c == MailListScreen.cmdBack) {
                // remove main screen
                ScreenStack.removeOrFind((Object) MainScreen.getInstance());
            }
            else
            if (c == clearCommand) {
                SessionLog.getInstance().report(4, "ROSTER_CLEAR");
                // Clear acts as the back key, which removes one typed digit.
                keyPressed(CommandMenu.keyBack);
                return;
            }

            if (c == contactCommand && isConnected()) {
                SessionLog.getInstance().report(4, "ROSTER_ACTIONS_1");

                try {
                new ContactMenu(this, currentItem());
                }
                catch (Exception e) {}
                return;
            }

            if (c == statusCommand) {
                SessionLog.getInstance().report(4, "ROSTER_STATUS_SUB");
                new StatusMenu((ListScreen) GameCanvas.getScreen(), false);
                return;
            }

            if (c == okCommand) {
                settings.enabled = false;
                try  {
                    settings.saveSettings();
                }
                catch (Exception e) {}
                MenuCommands.addMenuCommands(this);
                removeCommand(okCommand);
            }
        } catch (Exception ex) {}
    }

    /**
     * Only contacts of group type 5 are passed to the form for editing; any other object opens it
     * with null.
     */
    public static void editContact(Object obj, boolean addAction) {
        ChatContact contact = null;
        if (obj != null && (obj instanceof ChatContact)) {
            contact = (ChatContact) obj;
            if (contact.getGroupType() != 5) {
                contact = null;
            }
        }
        new ContactEditForm(contact, 0, addAction);
    }

    public final void refresh() {
        super.refresh();
        updateStatusLine();
    }

    /**
     * Every entry with the same address is marked 18 and its chat screen closed. The item is
     * removed, the status line rebuilt, and a roster "remove" request sent. The returned id lets
     * handle(13) match the reply.
     */
    public final String removeChat(ChatContact item) {
        // we do not need this entry in contact list
        synchronized (contacts) {
            for (Enumeration en = contacts.elements(); en.hasMoreElements();) {
                ChatContact ce = (ChatContact) en.nextElement();
                if (item.contact.equalsAddress(ce.contact, false)) {
                    ce.setPresence(18);
                    ce.defaultIcon = 18;
                    Screen scr = ScreenStack.findScreen(ce);
                    if (scr != null) {
                        ScreenStack.removeScreen(scr);
                    }
                }
            }
            contacts.removeElement(item);

            updateStatusLine();
            saveRosterState();

            IqPacket iq = buildAddRosterRequest(item.jid, null, null, "remove");
            RequestQueue.enqueue(xmppSession, iq, true);
            return iq.getAttribute("id");
        }
    }

    /**
     * Roster add, followed by a subscription request when requestAuth is set.
     */
    public static void addContact(String contactJid, String alias, String group, boolean requestAuth) {
        final IqPacket iq = buildAddRosterRequest(contactJid, alias, group, null);
        RequestQueue.enqueue(xmppSession, iq, true);
        if (requestAuth) {
            final PresenceStanza p = new PresenceStanza(contactJid, "subscribe");
            RequestQueue.enqueue(xmppSession, p, true);
        }
    }

    private static void addPendingRequest(String jid) {
        // mark controller for repaint
        keepAlive = true;
        typingJids.put(jid, jid);
    }

    public static void removePendingRequest(String jid) {
        typingJids.remove(jid);
    }

    /**
     * true when some pending JID has no chat screen anywhere on the stack. Any exception gives
     * false.
     */
    public static boolean hasPendingRequests() {
        try {
            boolean hasPending = false;
            Enumeration en = typingJids.elements();
            Vector stack = ScreenStack.getScreens();
            int screenCount = stack.size();
            while (en.hasMoreElements()) {
                String jid = (String)en.nextElement();
                Object current;
                current = null;
                for (int i = 0; i < screenCount; i++) {
                    Object screen = stack.elementAt(i);
                    if (screen instanceof ChatScreen) {
                        ChatScreen testChat = (ChatScreen) screen;
                        if (testChat.contact.jid.equals(jid)) {
                            current = screen;
                            break;
                        }
                    }
                }
                if (current == null)
                    return true;
            }
            return hasPending;
        } catch (Exception ex) {}
        return false;
    }

    public static boolean isPendingRequest(String jid) {
        if (typingJids.get(jid) == null) {
            return false;
        }
        return true;
    }

    public static Enumeration getPendingRequests() {
        return typingJids.elements();
    }

    public static void clearPendingRequests() {
        typingJids.clear();
    }

    /**
     * Add history messages to the chat.
     * @param message
     * @return
     */
    private int handleHistory(XmlElement message) {
        try {
            XmlElement chat = message.findChild("chat", "yandex:history:retrieve");
            if (chat != null) {
                String withJid = chat.getAttribute("with");
                ChatContact chatEntry = findChat(new MailAddress(withJid));
                if (chatEntry != null) {
                    // remember messages to concatenate with them
                    Vector messages = new Vector();
                    for (int i = 0; i < chatEntry.messages.size(); i++) {
                        Object obj = chatEntry.messages.elementAt(i);
                        if (obj != null) {
                            messages.addElement(obj);
                        }
                    }
                    // remove all messages
                    chatEntry.clearMessages();
                    Vector children;
                    for (int i = (children = chat.children).size() - 1; i >= 0; i--) {
                        XmlElement el = (XmlElement) children.elementAt(i);
                        String dir = el.name;
                        if (dir.equals("from") || dir.equals("to")) {
                            boolean in = dir.equals("from");
                            String timeTag = el.getAttribute("time");
                            long timestamp = WapTextUtils.parseIsoDateMillis(timeTag);
                            String text = el.getChild("body").getText();
                            int historyType;
                            if (in) {
                                historyType = 4;
                            } else {
                                historyType = 5;
                            }
                            Message m = new Message(historyType, withJid, null, text);
                            m.hidden = false;
                            if (timestamp != 0L) {
                                m.timestamp = timestamp;
                            }
                            // add message
                            deliverMessage(chatEntry, m);
                        }
                    }
                    // add messages if they are different
                    for (int i = 0; i < messages.size(); i++) {
                        Message history = (Message) messages.elementAt(i);
                        if (!isDuplicate(chatEntry, history)) {
                            deliverMessage(chatEntry, history);
                        }
                    }
                    chatEntry.lastIndex = 0;
                    refreshChat(chatEntry);
                    chatEntry.dirty = true;
                    refreshScreen();
                }
            }
        } catch (Throwable ex) {}
        showHintIfMatch("Получение истории...", 1);
        return 1;
    }

    public final void pageUp() {
        ScreenStack.showPrevious();
        clearFilter();
    }

    public final void pageDown() {
        ScreenStack.showNext();
        clearFilter();
    }

    /**
     * Roster item request with id "addros.<n>". alias and subscription may be null and are passed
     * straight to setAttribute; a group child is added only when given.
     */
    private static IqPacket buildAddRosterRequest(String contactJid, String alias, String group, String subscription) {
        IqPacket iq = new IqPacket(null, 0, "addros." + XmppStream.nextId());
        XmlElement query = iq.createNamespacedChild("query", "jabber:iq:roster");
        XmlElement item = query.createChild("item", null);
        item.setAttribute("jid", contactJid);
        item.setAttribute("name", alias);
        item.setAttribute("subscription", subscription);
        if (group != null) {
            item.createChild("group", group);
        }
        return iq;
    }

    /**
     * Equal text and equal timestamps after the mask count as a duplicate. The mask drops the low
     * 16 bits, 65,536 ms buckets, and the top byte. 1,000,000 and 1,030,000 ms both mask to
     * 983,040 and match.
     */
    private static boolean isDuplicate(ChatContact chat, Message msg) {
        if (chat == null) {
            return false;
        }
        try {
            for (int i = chat.messages.size() - 1; i >= 0; i--) {
                Message m = (Message)chat.messages.elementAt(i);
                if (m.text.equals(msg.text)
                        && ((m.timestamp & 0x00ffffffffff0000L) == (msg.timestamp & 0x00ffffffffff0000L))) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public final void onNameChanged(String name) {
        showHint(name, 0);
    }

    /**
     * When unread JIDs are pending, the first contact row with unread messages is brought into
     * view under the same rule as notifyChat; errors are ignored.
     */
    public final void onActivate() {
        GameCanvas.getInstance().setScreen(this);
        // check for unanswered notifications
        try {
            if (!typingJids.isEmpty()) {
                ChatContact selected = getSelectedChat();
                ChatContact chat = null;
                for (int i = 0; i < chats.size(); i++) {
                    Object o = chats.elementAt(i);
                    if (o instanceof ChatContact) {
                        chat = (ChatContact) o;
                        if (chat.countActive() > 0) {
                            break;
                        }
                    }
                }
                if (chat != null && (selected == null || selected.getKey(chat) >= 0)) {
                    notifyChat(chat);
                }
            }
        } catch (Exception ex) {}
        updateFocus();
    }

    public final void onDeactivate() {
        menu.closeMenu();
    }

    public final View getItem() {
        return content;
    }

    /**
     * Returns the title panel of the list.
     */
    public final View getFocusItem() {
        ItemPanel panel = new ItemPanel(SpriteSheet.getTabIcons());
        panel.content = RendererFactory.getInstance();
        panel.addCode(1);
        panel.addItem(" " + "Контакты");
        panel.enabled = false;
        return panel;
    }

    /**
     * Initialize connection
     */
    public final void refreshConnection() {
        loginPending = false;
        if (xmppSession == null) {
            if (App.settings == null) {
                return;
            }
            if (App.settings.getLoginName(false) == null || App.settings.getLoginName(false).length() == 0) {
                return;
            }
            cancelled = false;
            refreshScreen();
            xmppSession = new XmppStream(App.settings);
            new Thread(this).start();
        }
    }

    /**
     * Event 8 cancels a connect in progress. Event 12 logs into a gateway from decoded form data
     * {host, user, password}: the first gateway gets plain email and password fields, the others a
     * submitted data form. Event 3 opens the account form for the gateway at the command's
     * priority index, and event 13 removes a gateway.
     */
    public final int handle(int eventId, Object data) {
        if (eventId == 8 && connecting) {
            // cancel loading
            showHint(null, 0);
            LoginForm form = LoginForm.getInstance();
            form.skipErrorAlert = true;
            form.onResult(null, 4);
        } else if (eventId == 12) {
            int idx;
            if ((idx = indexOfHost(((String[])data)[0])) < 0) {
                return 0;
            }
            if (!isConnected()) {
                return 0;
            }
            showHint("Добавление " + transportNames[idx], 1);

            String password = HtmlDocument.decode(((String[])data)[2]);
            String user     = HtmlDocument.decode(((String[])data)[1]);

            String descr = password;
            String email = user;
            int transportIdx = idx;

            String transport = hosts[idx];
            // The id carries the gateway host before '#', which the error branch in handleIq reads
            // back to reopen the form.
            String requestId = "login.transp." + transport + "#" + XmppStream.nextId();
            try {
                if (isConnected()) {
                    storePending(requestId, new String[] {transport, email, descr});
                    IqPacket request = new IqPacket(transport, 0, requestId);
                    request.setNamespace("jabber:client");
                    XmlElement query = new XmlElement("query");
                    query.setNamespace("jabber:iq:register");
                    if (transportIdx == 0) {
                        if (descr != null) {
                            query.createChild("password", descr);
                        }
                        if (email != null) {
                            query.createChild("email", email);
                        }
                    } else {
                        XmlElement x = query.createNamespacedChild("x", "jabber:x:data");
                        x.setAttribute("type", "submit");
                        XmlElement field = new XmlElement("field");
                        field.setAttribute("var", "username");
                        if (email != null) {
                            field.createChild("value", email);
                        }
                        x.addChild(field);
                        field = new XmlElement("field");
                        field.setAttribute("var", "password");
                        if (descr != null) {
                            field.createChild("value", descr);
                        }
                        x.addChild(field);
                    }
                    request.addChild(query);
                    RequestQueue.enqueue(xmppSession, request, true);
                }
            } catch (Exception ex) {
                // remove pending request
                takePending(requestId);
                showHintIfMatch("Добавление " + transportNames[transportIdx], 1);
            }
        } else if (eventId == 3) {
            // a transport picked from the "Добавить" menu (MenuCommands)
            openAccountForm(hosts[((Command) data).getPriority()], null, null);
        } else if (eventId == 13) {
            try {
                String transport = (String) data;
                addRosterId = removeChat(getOrCreateChat(transport, false));
                addRosterJid = transport;
            } catch (Throwable ex) {}
        }
        return 0;
    }

    public static int getPresenceStatus() {
        if (MainController.isConnected()) {
            return MainController.presenceMode;
        }
        return 5;
    }

    /**
     * Sets cancelled so a running connect thread stops early. It reports result type 4 to
     * LoginForm without an alert and drops the session reference without closing it.
     */
    public final void onLogout() {
        LoginStats.setErrorStage(4, 0);
        cancelled = true;
        setPresenceMode(5);
        ContactPickerScreen.reset();
        LoginForm form = LoginForm.getInstance();
        form.skipErrorAlert = true;
        form.onResult("", 4);
        xmppSession = null;
        refreshStatusIcon();
    }

    public final void onUpdate() {}

    /**
     * MainScreen commands are refreshed only when it is on top of both the screen stack and the
     * canvas; errors are ignored.
     */
    private static void setPresenceMode(int mode) {
        presenceMode = mode;

        try {
            if (ScreenStack.currentScreen() != null
                    && ScreenStack.currentScreen() == MainScreen.getInstance()
                    && GameCanvas.getScreen() == MainScreen.getInstance()) {
                MainScreen.getInstance().updateCommands();
            }
        } catch (Throwable ex) {
        }
    }
}
