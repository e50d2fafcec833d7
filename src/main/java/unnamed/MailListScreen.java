/*
 * Keeps one shared mail list screen that shows one of three views, chosen by viewMode: the
 * messages of a folder, the messages of a label, or a combined list of folders and labels.
 * Requests leave through sendRequest as XMPP IQ packets addressed to the mail host. sendRequest
 * can first replay a cached answer, stored under a key from buildRequestId, into processResponse.
 * rank feeds live answers into the same processResponse, which routes on the packet id prefix to
 * the parsers for folders, hash probes, searches, marks, labels, unread lists and feed items. The
 * folder, label and unread parsers compare the server's md5 with a stored one and skip rebuilding
 * when they match; the page parsers then replace the rows through setItems. Static fields such as
 * currentPage, listMd5 and the unread cache are visible to other classes, so request ids and these
 * fields have to change together.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

/**
 * Implements RankFunction so the stanza dispatcher can hand incoming packets to rank; every
 * request path registers this object with StanzaDispatcher.addHandler before it sends.
 */
public final class MailListScreen extends ListScreen implements ResponseHandler, RankFunction, Screen, CommandListener {

    /**
     * Commands are static and built once per class load. updateCommands adds or removes cmdMenu
     * depending on whether a message is selected. The per-message commands from cmdOpen onward are
     * never added to the screen itself; they are only offered through the menu that commandAction
     * builds for cmdMenu.
     */
    private static Command cmdMenu = new Command("Письмо", Command.HELP, 2);
    private static Command cmdRefresh = new Command("Проверить почту", Command.SCREEN, 3);
    private static Command cmdNew = new Command("Новое письмо", Command.SCREEN, 4);
    private static Command cmdSearch = new Command("Найти письмо", Command.SCREEN, 5);
    private static Command cmdFolders = new Command("Папки и метки", Command.SCREEN, 6);
    public static Command cmdBack = new Command("Назад", Command.SCREEN, 101);
    private static Command cmdOpen = new Command("Открыть", Command.SCREEN, 101);
    private static Command cmdReply = new Command("Ответить", Command.SCREEN, 102);
    private static Command cmdReplyAll = new Command("Ответить всем", Command.SCREEN, 103);
    private static Command cmdForward = new Command("Переслать", Command.SCREEN, 104);
    private static Command cmdDelete = new Command("Удалить", Command.SCREEN, 105);
    private static Command cmdMoveToFolder = new Command("Переместить в папку", Command.HELP, 106);
    private static Command cmdMark = new Command("Пометить", Command.HELP, 107);
    /**
     * Number of messages on page 1 of the open folder or label, stored when page 1 arrives. It
     * turns a row index into an absolute message position as selected + (currentPage - 1) *
     * pageSize.
     */
    private int pageSize;
    private static MailListScreen instance;
    /**
     * Rows on screen, which can be MailMessage, ChatItem page loaders, ItemPanel headers or
     * ListEntryItem entries. setItems replaces the vector whole, while deletion replies and
     * removeDraft edit it in place.
     */
    private Vector items;
    /**
     * Node of the open folder or id of the open label; it is empty while the folder list or a
     * search result is shown, and then loadList sends no hash probe.
     */
    private String currentNode = "";
    /**
     * One-based page last applied to the list. refresh and checkMail treat zero or negative values
     * as page 1.
     */
    public static int currentPage = 1;
    /**
     * Set from the row count in setItems and the parsers; getHint uses it to choose between the
     * empty text and the loading text.
     */
    private boolean listEmpty = false;
    /**
     * Messages per page as reported in the server's rsm "items" field. It feeds the counts shown
     * on the load-previous and load-more rows.
     */
    private int totalItems = 0;
    /**
     * 0 - messages of a folder
     * 1 - messages of a label
     * 2 - list of folders and labels
     */
    private int viewMode = 0;

    /**
     * true after a label mark request, until the messages of a label are reloaded
     */
    private boolean dirty = false;

    /**
     * Node that was current before the last setCurrentNode call. The page parsers compare it with
     * currentNode to tell a page change within one node from a newly opened node.
     */
    private String previousNode = "";

    /**
     * md5 of the last folder page that was applied. sendRequest puts it into the next hash probe,
     * sending "0" when it is null or empty; resetList and removeDraft set it to "0" so the next
     * page is parsed again.
     */
    public static String listMd5;
    /**
     * md5 values for the label list and folder list, written into their requests by sendRequest
     * and compared on reply to skip reparsing.
     */
    private static String labelsMd5;
    private static String foldersMd5;
    /**
     * Id of the newest hash probe. processHashProbe drops any reply with another id, so only the
     * latest probe can change the list.
     */
    private static String probeId = "";

    /**
     * Set when selectNext or selectPrevious steps onto a loader row. When the next page arrives
     * the page parsers open the selected row and clear the flag.
     */
    private static boolean selectPending = false;
    /**
     * Page of the last unread list that was applied; sendRequest only reuses unreadMd5 for a
     * request of this same page.
     */
    private static int unreadPage = -1;
    public static String unreadMd5;
    public static Vector unreadItems;
    /**
     * Id of the newest unread-list request; processUnreads ignores replies with any other id.
     */
    private static String unreadId = "";
    private static int unreadCount;

    public static long unreadRequestTime;
    /**
     * Controls Back: when it is 1, or the folder list is shown, Back returns to the main screen,
     * otherwise it shows the folder list. Opening a folder or label from the list, or resetList,
     * sets it back to 0.
     */
    public static int backLevel = 0;
    /**
     * Reused on every paint for the title counter text so no new buffer is made per frame.
     */
    private StringBuffer counterBuffer = new StringBuffer();
    public static long lastRequestTime;
    /**
     * Action awaiting confirmation: 1 delete, 2 spam toggle, 3 autostart question. showConfirm or
     * the folder-list parser sets it, and handle reads it when event 8 arrives.
     */
    private int pendingAction;

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot build
     * two screens.
     */
    public static synchronized MailListScreen getInstance() {
        if (instance == null) {
            instance = new MailListScreen();
        }
        return instance;
    }

    /**
     * Wrap stays off for message lists, and only setViewMode(2) turns it on for the folder list.
     * updateCommands runs before the menu commands are added so cmdMenu starts in the right state
     * for an empty list.
     */
    private MailListScreen() {
        setWrap(false);
        setParentForm(RendererFactory.createCommand(0));
        setCommandListener(this);
        addCommand(cmdRefresh);
        addCommand(cmdFolders);
        addCommand(cmdNew);
        addCommand(cmdSearch);
        addCommand(cmdBack);
        items = new Vector();
        updateCommands();
        MenuCommands.addMenuCommands(this);
    }

    /**
     * Returns null both when no session exists and when it exists but is not connected, so callers
     * need only one null test before sending.
     */
    public static XmppStream getSession() {
        XmppStream session;
        if ((session = MainController.xmppSession) == null) {
            return null;
        } else {
            return session.connected ? session : null;
        }
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Any failure in elementAt, such as an index past the end after the list shrank, yields null
     * instead of an exception.
     */
    public final View getItem(int index) {
        try {
            return (View) this.items.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles numeric shortcuts: 1 opens the status menu, 4 new mail, 5 reply, 6 forward, 8
     * toggles read state of the selected message, 9 asks to toggle spam. The back key asks to
     * delete, and the menu key acts as Back. Every other key goes to the base class, followed by
     * updateCommands because the selection may have moved.
     */
    public final void handleKey(int keyCode) {
        boolean handled = true;
        if (keyCode == Canvas.KEY_NUM1) {
            SessionLog.getInstance().report(5, "KEY_NUM1");
            new StatusMenu((ListScreen) GameCanvas.getScreen(), true);
        } else if (keyCode == Canvas.KEY_NUM4) {
            SessionLog.getInstance().report(5, "KEY_NUM4");
            newMail();
        } else if (keyCode == Canvas.KEY_NUM5) {
            SessionLog.getInstance().report(5, "KEY_NUM5");
            this.reply();
        } else if (keyCode == Canvas.KEY_NUM6) {
            SessionLog.getInstance().report(5, "KEY_NUM6");
            this.forward();
        } else if (keyCode == Canvas.KEY_NUM8) {
            SessionLog.getInstance().report(5, "KEY_NUM8");
            Object item;
            // Toggles by current state: an unread message is sent mark_read, a read one
            // mark_not_read. Local counters change only when the reply reaches
            // processMarkResponse.
            if ((item = this.currentItem()) != null && item instanceof MailMessage) {
                MailMessage mail;
                if ((mail = (MailMessage) item).isUnread()) {
                    markMail(mail, "mark_read");
                } else {
                    markMail(mail, "mark_not_read");
                }
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            SessionLog.getInstance().report(5, "KEY_NUM9");
            this.showConfirm(2, null);
        } else if (keyCode == CommandMenu.keyBack && !this.menu.isMenuOpen()) {
            SessionLog.getInstance().report(5, "KEY_CLEAR");
            this.showConfirm(1, null);
        } else if (keyCode != 0 && keyCode == CommandMenu.keyMenu) {
            this.commandAction(cmdBack, null);
        } else {
            handled = false;
        }

        if (!handled) {
            super.handleKey(keyCode);
            this.updateCommands();
        }
    }

    /**
     * Builds the folder-and-label view, and does nothing in any other view. The order is a folders
     * header, each folder (the outbox only when it holds messages), then a labels header with the
     * unread, high priority and attachment pseudo labels followed by all user labels. With
     * restoreSelection the row whose node or id equals currentNode is selected again.
     */
    public final void buildList(boolean restoreSelection) {
        if (this.viewMode == 2) {
            Enumeration folders = FolderManager.getFolders();
            Vector entries = new Vector();
            int selectedIndex = 0;
            ItemPanel foldersHeader;
            (foldersHeader = new ItemPanel(2, new Integer(117440512), "Папки")).backColor = SkinLoader.getSkinColorAt(5);
            entries.addElement(foldersHeader);

            while (folders.hasMoreElements()) {
                MailFolder folder;
                // position is the folder's message total, the same value paintItems shows, so an
                // outbox with zero messages gets no row.
                if (FolderManager.isOutboxFolder(folder = (MailFolder) folders.nextElement()) && folder.position <= 0) {
                    continue;
                }

                // entries.size() before the add is the index the new row will get; for example the
                // header is at 0, so the first folder row records index 1.
                if (restoreSelection && folder.sortKey.equals(this.currentNode)) {
                    selectedIndex = entries.size();
                }

                entries.addElement(new ListEntryItem(folder));
            }

            Vector labels;
            // The labels header and its entries appear only when at least one label is known.
            if ((labels = FolderManager.getFolderItems()) != null && !labels.isEmpty()) {
                ItemPanel labelsHeader;
                (labelsHeader = new ItemPanel(2, new Integer(117440512), "Метки")).backColor = SkinLoader.getSkinColorAt(5);
                entries.addElement(labelsHeader);

                // the unread, high priority and attachments pseudo labels come first, then the user labels
                for (int index = 0; index < labels.size(); ++index) {
                    FolderItem label = (FolderItem) labels.elementAt(index);
                    if (label.type == 4 && "unread".equals(label.symbol)) {
                        if (restoreSelection && label.id.equals(this.currentNode)) {
                            selectedIndex = entries.size();
                        }

                        entries.addElement(new ListEntryItem(label));
                        break;
                    }
                }

                // Each pseudo-label loop stops at its first match, so a duplicate symbol from the
                // server produces just one row.
                for (int index = 0; index < labels.size(); ++index) {
                    FolderItem label = (FolderItem) labels.elementAt(index);
                    if (label.type == 3 && "priority_high".equals(label.symbol)) {
                        if (restoreSelection && label.id.equals(this.currentNode)) {
                            selectedIndex = entries.size();
                        }

                        entries.addElement(new ListEntryItem(label));
                        break;
                    }
                }

                for (int index = 0; index < labels.size(); ++index) {
                    FolderItem label = (FolderItem) labels.elementAt(index);
                    if (label.type == 4 && "attachments".equals(label.symbol)) {
                        if (restoreSelection && label.id.equals(this.currentNode)) {
                            selectedIndex = entries.size();
                        }

                        entries.addElement(new ListEntryItem(label));
                        break;
                    }
                }

                // Type 1 entries are the user labels; every one of them is added, in server order,
                // unlike the single pseudo labels above.
                for (int index = 0; index < labels.size(); ++index) {
                    FolderItem label;
                    if ((label = (FolderItem) labels.elementAt(index)).type == 1) {
                        if (restoreSelection && label.id.equals(this.currentNode)) {
                            selectedIndex = entries.size();
                        }

                        entries.addElement(new ListEntryItem(label));
                    }
                }
            }

            FolderItem unreadLabel;
            // The unread pseudo label shows the overall unread count as its total and zero as its
            // unread count. The counter in paintItems therefore shows just one number for it.
            if ((unreadLabel = FolderManager.findFolderItem("unread")) != null) {
                unreadLabel.total = FolderManager.getTotalUnread();
                unreadLabel.unread = 0;
            }

            // The folder-page md5 and current node are cleared, so the next hash probe sends "0"
            // instead of the md5 of the folder that was open before.
            listMd5 = "";
            this.setCurrentNode("");
            // Layout runs only when restoring selection; selectedIndex then overrides the
            // selection, and the list scrolls if that row is off screen.
            this.setItems(entries, restoreSelection);
            if (restoreSelection) {
                this.selected = selectedIndex;
                if (!this.isItemVisible()) {
                    this.clampScrollDown();
                }
            }

            this.updateCommands();
        }
    }

    /**
     * cmdMenu is present only while the selected row is a MailMessage, so headers, loaders and
     * folder entries get no per-message menu.
     */
    private void updateCommands() {
        this.resetView();
        boolean mailSelected = this.currentItem() instanceof MailMessage;
        if (mailSelected) {
            this.addCommand(cmdMenu);
        } else {
            this.removeCommand(cmdMenu);
        }
    }

    private void resetView() {
        this.keepAlive = true;
        this.updateFocus();
    }

    /**
     * listEmpty is false before any rows have been applied, so an empty, not yet loaded list shows
     * the updating text rather than "no messages". Search folders get their own empty text.
     */
    protected final String getHint() {
        return this.listEmpty
                ?
                (FolderManager.isSearchFolder(FolderManager.getCurrentFolder()) ? "Нет писем по вашему запросу" : "Нет писем")
                :
                "Обновление...";
    }

    protected final int paintTitleBar(Graphics graphics) {
        RendererFactory.getInstance().paint(graphics);
        return RendererFactory.getInstance().getBarHeight();
    }

    /**
     * Draws a bar with the folder or label name and counters above the rows, then passes the
     * reduced area to the base class. For a folder, position is the total and count the unread
     * number. For example, total 120 and unread 3 give the suffix ": 120 (3)", and total 0 gives
     * no suffix even when unread is nonzero.
     */
    protected final void paintItems(Graphics graphics, int y, int height) {
        MailFolder folder = FolderManager.getCurrentFolder();
        FolderItem label = FolderManager.getSelectedFolderItem();
        String title = "";
        int total = 0;
        int unread = 0;
        if (this.viewMode == 0) {
            if (folder != null) {
                title = folder.name;
                total = folder.position;
                unread = folder.count;
            }
        } else if (this.viewMode == 1 && label != null) {
            title = label.name;
            total = label.total;
            unread = label.unread;
        }

        // An empty title, as in the folder-list view, draws no bar and leaves all the height to
        // the rows.
        if (!title.equals("")) {
            int screenWidth = DeviceInfo.getScreenWidth();
            graphics.translate(0, y);
            Font font;
            int barHeight = (font = FontCache.getMediumBoldFont()).getHeight() + 3;
            graphics.setColor(SkinLoader.getSkinColorAt(5));
            graphics.fillRect(0, 0, screenWidth, barHeight);
            graphics.translate(4, 3);
            graphics.setColor(0);
            graphics.setFont(font);
            int textWidth = screenWidth - 8;
            this.counterBuffer.setLength(0);
            if (total != 0) {
                this.counterBuffer.append(": ");
                this.counterBuffer.append(total);
                if (unread != 0) {
                    this.counterBuffer.append(" (");
                    this.counterBuffer.append(unread);
                    this.counterBuffer.append(")");
                }
            }

            // The counter is passed to truncateWithEllipsis as its own argument, apart from the
            // title.
            graphics.drawString(WapTextUtils.truncateWithEllipsis(title, this.counterBuffer.toString(), textWidth, font), 0, 0, Graphics.TOP | Graphics.LEFT);
            // The bar height is taken from y and height, so the base class paints the rows below
            // the bar.
            y += barHeight;
            height -= barHeight;
        }

        super.paintItems(graphics, y, height);
    }

    /**
     * Event 8 carries out pendingAction on the compose screen's message when arg is a
     * MailComposeScreen, else on the selected row. Event 3 runs the command in arg. Event 11
     * rebuilds and refreshes the folder view, but only when subscriptions exist and this screen is
     * on top. Always returns 0.
     */
    public final int handle(int event, Object arg) {
        if (event == 8) {
            MailMessage mail =
                    arg instanceof MailComposeScreen
                            ? ((MailComposeScreen) arg).getMessage()
                            : (MailMessage) this.getItem(this.selected);
            boolean outbox =
                    FolderManager.isOutboxFolder(FolderManager.getCurrentFolder());
            // Delete: outbox messages are only removed from the local outbox. Other messages get a
            // server delete and are flagged; showConfirm reads the flag when it asks whether
            // deletion is permanent.
            if (this.pendingAction == 1) {
                if (outbox) {
                    if (mail != null) {
                        FolderManager.removeFromOutbox(mail);
                        this.refreshOutbox();
                    }
                } else {
                    deleteMessage(mail);
                    if (mail != null) {
                        mail.setFlagged();
                    }

                    this.refresh();
                }
            } else if (this.pendingAction == 2) {
                Object item;
                if (!outbox
                        &&
                        ((item = this.currentItem()) != null
                                &&
                                item instanceof MailMessage
                        )
                ) {
                    MailMessage selectedMail = (MailMessage) item;
                    int mode;
                    if ((mode = FolderManager.getMessageMode()) == 1) {
                        markMail(selectedMail, "tospam");
                    } else if (mode == 2) {
                        markMail(selectedMail, "anti_tospam");
                    }
                }
            } else if (this.pendingAction == 3) {
                AppSettings.getInstance().preview = true;
                AutostartRegistrar.start();
            }
        } else if (event == 3) {
            if (arg != null) {
                this.commandAction((Command) arg, null);
            }
        } else if (event == 11
                &&
                FolderManager.hasSubscriptions()
                &&
                ScreenStack.currentScreen() == this
        ) {
            this.buildList(true);
            this.requestLabels();
            this.refreshFolders();
            App.settings.save();
        }

        return 0;
    }

    /**
     * Builds an IQ with id "delete_" plus the node id; the reply handler strips that prefix again
     * to find and remove the row. Empty or missing node ids send nothing, but the screen is always
     * repainted. The packet only goes out while a session is connected.
     */
    public static void deleteMessage(MailMessage mail) {
        String nodeId;
        if (mail != null && (nodeId = mail.nodeId) != null && nodeId.length() > 0) {
            mail.setFlagged();
            IqPacket packet;
            XmlElement query;
            (query = (packet = new IqPacket("mail.ya.ru", 0, new StringBuffer().append("delete_").append(nodeId).toString()))
                    .createNamespacedChild("query", "yandex:mail")).setAttribute("node", mail.nodeId);
            query.createChild("delete", null);
            sendToSession(packet);
        }

        refreshScreen();
    }

    /**
     * Selects the folder, records it as the current node and loads page 1. The local outbox is
     * shown straight from memory, and any other folder goes through a cached hash probe. Settings
     * are saved only when the folder differs from the one open before.
     */
    public final void openFolder(String node) {
        MailFolder folder;
        String previous = (folder = FolderManager.getCurrentFolder()) == null ? "" : folder.sortKey;
        this.showHint("Загрузка писем...", 1);
        FolderManager.selectFolder(node);
        this.setCurrentNode(node);
        if (FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())) {
            this.refreshOutbox();
        } else {
            this.requestHashProbe(node, 1, true);
        }

        if (!previous.equals(node)) {
            App.settings.save();
        }
    }

    /**
     * Reloads the current view with the cache allowed. In the folder-list view it also requests
     * labels and the folder list, and refreshFolders keeps that view selected.
     */
    public final void refresh() {
        int page;
        if ((page = currentPage) <= 0) {
            page = 1;
        }

        if (this.viewMode == 0) {
            if (FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())) {
                this.refreshOutbox();
            } else {
                this.loadList(page, true);
            }
        } else if (this.viewMode == 1) {
            this.loadList(page, true);
        } else if (this.viewMode == 2) {
            this.showHint("Проверка...", 1);
            this.requestLabels();
            this.refreshFolders();
        }

    }

    /**
     * Like refresh but skips the cache for message pages. In the folder-list view it requests only
     * labels, not the folder list.
     */
    public final void checkMail() {
        int page;
        if ((page = currentPage) <= 0) {
            page = 1;
        }

        if (this.viewMode == 0) {
            if (FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())) {
                this.refreshOutbox();
            } else {
                this.loadList(page, false);
            }
        } else if (this.viewMode == 1) {
            this.loadList(page, false);
        } else if (this.viewMode == 2) {
            this.showHint("Проверка...", 1);
            this.requestLabels();
        }

    }

    /**
     * Folder view with a node sends a hash probe for that page. Folder view without a node clears
     * the hint and, while the inbox node is unknown, asks for the folder list, whose reply opens a
     * folder. Label view requests the selected label's page, treating type 4 labels as pseudo
     * labels.
     */
    public final void loadList(int page, boolean useCache) {
        this.showHint("Загрузка писем...", 1);
        FolderItem label;
        if (this.viewMode == 0) {
            if (this.currentNode != null && !this.currentNode.equals("")) {
                this.requestHashProbe(this.currentNode, page, useCache);
                return;
            }

            FolderManager.isSearchFolder(FolderManager.getCurrentFolder());
            this.showHint(null, 1);
            if (FolderManager.getInboxNode().equals("")) {
                this.showHint("Проверка...", 1);
                this.requestFolders(useCache);
            }

            return;
        }

        if (this.viewMode == 1 && (label = FolderManager.getSelectedFolderItem()) != null) {
            this.requestLabel(label.id, page, label.type == 4);
        }

    }

    /**
     * Switches to the folder-list view before sending, so the disco1 reply rebuilds that view
     * through buildList.
     */
    private void refreshFolders() {
        lastRequestTime = System.currentTimeMillis();

        this.setViewMode(2);

        // Page 0 adds an rsm set with only an md5 placeholder, and auto -1 leaves out the auto
        // attribute. A cached folder list is shown first and then requested again.
        this.sendRequest("http://jabber.org/protocol/disco#items", "mail.ya.ru", "disco1", "", 0, null, true, true, -1);
    }

    public final void requestFolders(boolean useCache) {
        lastRequestTime = System.currentTimeMillis();
        this.sendRequest("http://jabber.org/protocol/disco#items", "mail.ya.ru", "disco1", "", 0, null, useCache, true, -1);
    }

    /**
     * Each probe gets a fresh id, so a reply to an earlier probe, for example for a folder that
     * was left, no longer matches probeId and is ignored. Empty nodes or pages below 1 send
     * nothing.
     */
    private void requestHashProbe(String node, int page, boolean useCache) {
        if (node != null && node.length() > 0 && page > 0) {
            probeId = new StringBuffer().append("disco-hashprobe").append(XmppStream.nextId()).toString();
            this.sendRequest("http://jabber.org/protocol/disco#items", "mail.ya.ru", probeId, node, page, null, useCache, true, -1);
        }
    }

    /**
     * Pseudo labels use their own namespace and the id prefix "label_content.pseudo.";
     * processLabelContent looks for ".pseudo." in the id to know which namespace holds the label
     * counters.
     */
    private void requestLabel(String labelId, int page, boolean pseudo) {
        this.showHint("Поиск по метке...", 1);
        this.sendRequest(pseudo ? "yandex:mail:pseudolabel#items" : "yandex:mail:label#items", "mail.ya.ru", pseudo ? "label_content.pseudo." : "label_content", labelId, page, null, true, true, -1);
    }

    /**
     * The id is "mark-" + mark + "-" + node id, and processMarkResponse cuts it at the first and
     * last dash. For example "mark-mark_read-12/345" yields mark "mark_read" and node "12/345".
     * This split holds only while both the mark name and the node id contain no dash. Outbox
     * messages and messages without a node id are skipped.
     */
    private static void markMail(MailMessage mail, String mark) {
        if (!FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())
                && mail != null && mail.nodeId != null && mail.nodeId.length() > 0) {
            IqPacket packet;
            XmlElement query =
                    (packet = new IqPacket("mail.ya.ru", 0, new StringBuffer().append("mark-").append(mark).append("-").append(mail.nodeId).toString()))
                            .createNamespacedChild("query", "yandex:mail");
            // Moving an unread message out of spam raises the inbox unread and total counters
            // locally right away; a missing inbox only skips this step.
            if (mail.isUnread() && "anti_tospam".equals(mark)) {
                try {
                    MailFolder inbox = FolderManager.findFolder(FolderManager.getInboxNode());
                    inbox.setCount(inbox.count + 1);
                    inbox.position++;
                } catch (Exception e) {
                }
            }

            query.setAttribute("node", mail.nodeId);
            query.createChild("mark", mark);
            sendToSession(packet);
        }
    }

    /**
     * A unique id per call; its reply makes processResponse reload the whole feed.
     */
    public static void markAllLentaRead(String node) {
        IqPacket packet;
        (packet = new IqPacket("mail.ya.ru", 0, new StringBuffer().append("lenta_mass_mark.").append(XmppStream.nextId()).toString()))
                .createNamespacedChild("query", "yandex:mail:lenta#mark_all_read").setAttribute("node", node);
        sendToSession(packet);
    }

    /**
     * Uses the fixed id "lenta_mark"; its reply refreshes the feed's main list.
     */
    public static void markLentaRead(String node, boolean read) {
        IqPacket packet;
        XmlElement query = (packet = new IqPacket("mail.ya.ru", 0, "lenta_mark")).createNamespacedChild("query", "yandex:mail:lenta#mark");
        query.setAttribute("node", node);
        query.addChild(new XmlElement(read ? "mark_read" : "mark_unread", null, null));
        sendToSession(packet);
    }

    /**
     * Sets or clears the "favorite" tag on a feed item, through the same mark namespace and reply
     * handling as markLentaRead.
     */
    public static void setLentaTag(String node, boolean set) {
        IqPacket packet;
        XmlElement query = (packet = new IqPacket("mail.ya.ru", 0, "lenta_mark")).createNamespacedChild("query", "yandex:mail:lenta#mark");
        query.setAttribute("node", node);
        XmlElement tag;
        (tag = new XmlElement(set ? "set_tag" : "unset_tag", null, null)).text = "favorite";
        query.addChild(tag);
        sendToSession(packet);
    }

    /**
     * Toggles the high priority label: the first label whose symbol is "priority_high" is marked
     * on a message that is not high priority and unmarked otherwise. With no such label nothing is
     * sent.
     */
    public final void applyPriorityLabel(MailMessage mail) {
        Vector labels;
        if ((labels = FolderManager.getFolderItems()) != null && !labels.isEmpty()) {
            String labelId = "";

            for (int index = 0; index < labels.size(); ++index) {
                FolderItem label;
                if ("priority_high".equals((label = (FolderItem) labels.elementAt(index)).symbol)) {
                    labelId = label.id;
                    break;
                }
            }

            if (!labelId.equals("")) {
                this.markLabel(mail, labelId, !mail.isPriorityHigh());
            }

        }
    }

    /**
     * The id is "label_mark-" + label id + "-" + node id, and its reply triggers refresh. The
     * message id sent is the part of the node id after the first '/', so "5/987" sends "987".
     * dirty is set so the next search result keeps the selection; processLabelContent clears it
     * again.
     */
    public final void markLabel(MailMessage mail, String labelId, boolean mark) {
        IqPacket packet;
        XmlElement query;
        (query = (packet = new IqPacket("mail.ya.ru", 0, new StringBuffer().append("label_mark-").append(labelId).append("-").append(mail.nodeId).toString()))
                .createNamespacedChild("query", "yandex:mail:label")).setAttribute("node", labelId);
        String messageId;
        int slash;
        if ((slash = (messageId = mail.nodeId).indexOf('/')) != -1) {
            messageId = messageId.substring(slash + 1);
        }

        query.createChild(mark ? "mark" : "unmark", messageId);
        StanzaDispatcher.getInstance().addHandler(this);
        sendToSession(packet);
        this.dirty = true;
    }

    /**
     * Requests the label list; sendRequest fills in labelsMd5 and the reply goes to
     * processLabelList.
     */
    public final void requestLabels() {
        this.sendRequest("yandex:mail:label#items", "mail.ya.ru", "label_list", "", 0, null, true, true, -1);
    }

    /**
     * auto is sent as the attribute value 1 or 0, so the server receives it on every feed request.
     */
    public final void requestLenta(boolean useCache, boolean auto) {
        this.sendRequest("yandex:mail:lenta#items", "mail.ya.ru", new StringBuffer().append("lenta.").append(XmppStream.nextId()).toString(), "", 0, null, useCache, true, auto ? 1 : 0);
    }

    /**
     * Returns the id so the caller can match the reply. A trailing "u" makes sendRequest add a
     * get_unread child. With page 0 the page token, if any, becomes the rsm page. The cache is
     * never used.
     */
    public final String requestLentaItems(String node, String pageToken, boolean unreadOnly, boolean auto) {
        String id =
                new StringBuffer().append("lenta_items.").append(XmppStream.nextId()).toString();
        if (unreadOnly) {
            id = new StringBuffer().append(id).append("u").toString();
        }

        this.sendRequest("yandex:mail:lenta#items", "mail.ya.ru", id, node, 0, pageToken, false, false, auto ? 1 : 0);
        return id;
    }

    /**
     * The "*" in the id makes sendRequest use FeedScreen.unreadMd5 instead of the items md5, and
     * the "u" suffix asks for unread items only.
     */
    public final String requestLentaUnread(String node) {
        String id =
                new StringBuffer().append("lenta_items.*.").append(XmppStream.nextId()).toString();
        String unreadRequestId = new StringBuffer().append(id).append("u").toString();
        this.sendRequest("yandex:mail:lenta#items", "mail.ya.ru", unreadRequestId, node, 0, null, false, true, 1);
        return unreadRequestId;
    }

    /**
     * The id is stored in FeedScreen.articleRequest, and page -1 leaves out the rsm set. The reply
     * is handled in the message branch of processResponse.
     */
    public final void requestLentaMessage(String node) {
        String id;
        FeedScreen.articleRequest = id =
                new StringBuffer().append("lenta_message.").append(XmppStream.nextId()).toString();
        this.sendRequest("yandex:mail:lenta", "mail.ya.ru", id, node, -1, null, false, false, 0);
    }

    public static void markRead(MailMessage mail) {
        markMail(mail, "mark_read");
    }

    /**
     * Clears the unread flag on the matching row when updateList is set, then tells the server.
     * The id "reject_response" starts with none of the prefixes processResponse handles, so the
     * reply changes nothing here. Local counters are not touched; discardItem does that first.
     */
    public final void markItemRead(MailMessage mail, boolean updateList) {
        if (mail != null && mail.nodeId != null && mail.nodeId.length() > 0) {
            try {
                if (updateList && this.items != null) {
                    for (int index = 0; index < this.items.size(); ++index) {
                        Object item;
                        MailMessage listed;
                        if ((item = this.items.elementAt(index))
                                instanceof MailMessage
                                &&
                                (listed = (MailMessage) item).nodeId != null
                                &&
                                listed.nodeId.equals(mail.nodeId)
                        ) {
                            listed.setUnread(false);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }

            IqPacket packet;
            XmlElement query;
            (query = (packet = new IqPacket("mail.ya.ru", 0, "reject_response")).createNamespacedChild("query", "yandex:mail")).setAttribute("node", mail.nodeId);
            query.createChild("mark", "mark_read");
            sendToSession(packet);
        }
    }

    public static void markUnread(MailMessage mail) {
        markMail(mail, "mark_not_read");
    }

    /**
     * An unread message raises the target folder's unread count at once. The "move_" reply reloads
     * the current page without the cache.
     */
    public static void moveMail(MailMessage mail, String folderNode) {
        IqPacket packet;
        XmlElement query =
                (packet = new IqPacket("mail.ya.ru", 0, new StringBuffer().append("move_").append(mail.nodeId).toString())).createNamespacedChild("query", "yandex:mail");
        query.setAttribute("node", mail.nodeId);
        query.createChild("move", null).setAttribute("node", folderNode);

        if (mail.isUnread()) {
            FolderManager.addUnread(folderNode, 1);
        }

        sendToSession(packet);
    }

    /**
     * Builds the query with the namespace and, when given, a node, an auto attribute (-1 omits it)
     * and an rsm set (page >= 0 only). The set holds the page number when it is positive, else the
     * token, plus an md5 that is filled in by id prefix. With useCache a stored answer is applied
     * first. Offline, the request is queued for replay and nothing is sent. When requestAfterCache
     * is false, a cache hit also ends the call.
     */
    public final void sendRequest(String namespace, String host, String id, String node, int page, String pageToken, boolean useCache, boolean requestAfterCache, int auto) {
        IqPacket packet;
        XmlElement query = (packet = new IqPacket(host, 1, id)).createNamespacedChild("query", namespace);
        if (node != null && node.length() > 0) {
            query.setAttribute("node", node);
        }

        if (auto != -1) {
            query.setAttribute("auto", String.valueOf(auto));
        }

        if (page >= 0) {
            XmlElement set = query.createNamespacedChild("set", "yandex:mail:rsm");
            if (page > 0) {
                set.createChild("page", String.valueOf(page));
            } else if (pageToken != null && pageToken.length() > 0) {
                set.createChild("page", pageToken);
            }

            set.createChild("md5", "");
        }

        XmppAccount account;
        String jid = (account = App.settings) != null ? account.getBareJid() : null;

        // a cached answer is shown first; while offline the request is retried later
        if (useCache && jid != null) {
            String key = buildRequestId(jid, packet, page, id);
            // Token pages have page 0, so the token is added to the key to keep each page's cached
            // answer apart.
            if (page <= 0 && pageToken != null) {
                key = new StringBuffer().append(key).append(pageToken).toString();
            }

            XmlElement cached;
            if ((cached = ObjectCache.getInstance().load(key)) != null) {
                processResponse(cached, true);
                // Offline, the cached answer stays on screen and the request arguments are handed
                // to ActionDispatcher action 16 to be sent later.
                if (getSession() == null || !getSession().connected) {
                    ActionDispatcher.enqueueAfter(16, new Object[]{namespace, host, id, node, new Integer(page), pageToken}, 1000);
                    return;
                }

                if (!requestAfterCache) {
                    return;
                }
            }
        }

        // The empty md5 placeholder gets the stored md5 of the matching list, so the reply's md5
        // can be compared. Folder pages send listMd5, or "0" when none is kept, and the unread
        // list sends unreadMd5 only for the same page.
        if (id.startsWith("disco-hashprobe")) {
            XmlElement set;
            XmlElement md5;
            if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                md5.text = listMd5 != null && listMd5.length() > 0 ? listMd5 : "0";
            }
        } else if (id.startsWith("pl_unreads.")) {
            XmlElement set;
            XmlElement md5;
            if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                md5.text = unreadPage == page && unreadMd5 != null && unreadMd5.length() > 0 ? unreadMd5 : "0";
            }
        } else if (id.equals("label_list")) {
            XmlElement set;
            XmlElement md5;
            if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                md5.text = labelsMd5;
            }
        } else if (id.equals("disco1")) {
            XmlElement set;
            XmlElement md5;
            if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                md5.text = foldersMd5;
            }
        } else if (id.startsWith("lenta.")) {
            XmlElement set;
            XmlElement md5;
            if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                md5.text = FeedScreen.getFeedMd5();
            }
        } else if (id.startsWith("lenta_items.")) {
            if (id.endsWith("u")) {
                query.createChild("get_unread", null);
            }

            XmlElement set;
            XmlElement md5;
            if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                // Ids with "*" come from requestLentaUnread and use the unread feed md5; all other
                // item requests use the items md5.
                if (id.indexOf('*') == -1) {
                    md5.text = FeedScreen.getItemsMd5();
                } else {
                    md5.text = FeedScreen.unreadMd5;
                }
            }
        }

        // The handler is registered before the packet goes out, so this screen is listening when
        // the reply comes back.
        StanzaDispatcher.getInstance().addHandler(this);
        StanzaDispatcher.getInstance().markAcknowledged(id);
        StanzaDispatcher.getInstance().send(packet);
    }

    /**
     * Sends the startup uuid through the request queue; returns false without sending when there
     * is no uuid or no connected session.
     */
    public final boolean sendStartupUuid() {
        String uuid = AppSettings.getInstance().uuid;
        XmppStream session = getSession();

        if (uuid != null && uuid.length() > 0 && session != null) {
            IqPacket packet;
            (packet = new IqPacket("mail.ya.ru", 0, "startup_uuid")).createNamespacedChild("query", "yandex:mail:startupuuid").setAttribute("uuid", uuid);
            StanzaDispatcher.getInstance().addHandler(this);
            RequestQueue.enqueue(session, packet, true);
            return true;
        }
        return false;
    }

    /**
     * Live packets from the dispatcher enter the same parser as cached ones, with fromCache false.
     */
    public final int rank(XmlElement element) {
        return this.processResponse(element, false);
    }

    /**
     * Returns 1 when the packet was handled and 0 otherwise; any Throwable is caught and also
     * gives 0. IQ replies are routed by id prefix. Other packets are handled only when they are
     * IqMessage: feed articles, and headline notifications that report new mail.
     */
    private int processResponse(XmlElement response, boolean fromCache) {
        try {
            if (response instanceof IqPacket) {
                String id;
                if ((id = response.getAttribute("id")) != null && id.startsWith("disco") || id.startsWith("delete") || id.startsWith("mark")
                        || id.startsWith("move") || id.startsWith("label_list") || id.startsWith("label_content")
                        || id.startsWith("label_mark") || id.startsWith("pl_unreads.") || id.startsWith("set-avatar")
                        || id.startsWith("lenta_mark") || id.startsWith("lenta_mass_mark.") || id.startsWith("lenta.")
                        || id.startsWith("lenta_items.")) {
                    // Error replies end here. Feed requests report the failure to FeedScreen. For
                    // the label list, a folder list while no folders are known, or a search, the
                    // error text is shown in a dialog.
                    if (response.getAttribute("type").equals("error")) {
                        if (id != null && (id.startsWith("lenta_items.") || id.equals("lenta_message."))) {
                            FeedScreen.onFeedLoadError(id);
                        }

                        if (id != null && (id.equals("label_list") || id.equals("disco1") && !FolderManager.hasFolders() || id.equals("discoRSearch"))) {
                            this.updateCommands();
                            this.showHint(null, 1);
                            ErrorFormatter error = ErrorFormatter.format(response);
                            new ConfirmScreen(error.toString(), this, null);
                        }

                        this.updateCommands();
                        return 1;
                    }
                    // Deletion confirmed: the row with the node id from the request id is removed
                    // and the unread counters are lowered. When no messages remain, the page is
                    // reloaded without the cache.
                    if (id.startsWith("delete")) {
                        String nodeId = id.substring("delete_".length(), id.length());

                        for (int index = 0; index < this.items.size(); ++index) {
                            Object item;
                            MailMessage mail;
                            if ((item = this.items.elementAt(index)) instanceof MailMessage && (mail = (MailMessage) item).nodeId.equals(nodeId)) {
                                this.decrementUnread(mail);
                                FolderManager.decrementUnread(this.currentNode);
                                this.items.removeElementAt(index);
                                break;
                            }
                        }

                        boolean hasMail = false;
                        for (int index = 0; index < this.items.size(); ++index) {
                            if (this.items.elementAt(index) instanceof MailMessage) {
                                hasMail = true;
                                break;
                            }
                        }

                        if (!hasMail) {
                            this.loadList(Math.max(1, currentPage), false);
                        }

                        MailFolder folder;
                        if ((folder = FolderManager.getCurrentFolder()) != null && folder.position == 0) {
                            this.listEmpty = true;
                        }

                        // Keeps the selection in range, for example with five rows and row 4
                        // selected, removing one row leaves four, so the selection moves to row 3.
                        this.recalcOffsets();
                        if (this.selected >= this.items.size()) {
                            this.selected = Math.max(0, this.selected - 1);
                        }

                        this.clampScrollUp();
                        this.updateCommands();
                        refreshScreen();
                        return 1;
                    }
                    // The labelled block lets an unchanged md5 skip all folder parsing while still
                    // running the autostart question after it.
                    if (id.startsWith("disco1")) {
                        XmlElement query = response.getChild("query");

                        parse:
                        {
                            try {
                                XmlElement set;
                                if ((set = query.findChild("set", "yandex:mail:rsm")) != null) {
                                    String md5;
                                    // Both "md5" and "MD5" children are accepted; an empty or
                                    // missing md5 never counts as unchanged.
                                    if ((md5 = set.getChildText("md5")) == null || md5.length() == 0) {
                                        md5 = set.getChildText("MD5");
                                    }

                                    if (md5 != null && md5.length() > 0 && md5.equals(foldersMd5)) {
                                        this.updateCommands();
                                        if (!fromCache) {
                                            this.showHint(null, 1);
                                            MainScreen.refreshUnreadMail(false);
                                        }

                                        break parse;
                                    }

                                    foldersMd5 = md5;
                                }
                            } catch (Exception e) {
                            }

                            Vector children = query.children;
                            // The value from App.settings.getStatus() is used as the node of the
                            // folder to reopen. The local outbox counts as found, since no server
                            // list includes it.
                            String lastFolder = App.settings.getStatus();
                            // The local outbox is in no server list, but is always there.
                            boolean lastFolderFound = FolderManager.isOutboxFolder(FolderManager.findFolder(lastFolder));
                            int folderCount = 0;
                            if (children != null) {
                                boolean inboxFound = false;
                                Enumeration enumeration = children.elements();

                                while (enumeration.hasMoreElements()) {
                                    XmlElement child;
                                    if ((child = (XmlElement) enumeration.nextElement()).name.equals("item")) {
                                        String childNode = child.getAttribute("node");
                                        XmlElement folderInfo;
                                        if ((folderInfo = child.findChild("x", "yandex:mail:folder")) != null) {
                                            String type = folderInfo.getChildText("type");
                                            MailFolder folder;
                                            // parseFolder registers each folder; a folder whose
                                            // sortKey equals the remembered node marks that node
                                            // as found.
                                            if ((folder = FolderManager.parseFolder(child, false, fromCache)) != null && folder.sortKey.equals(lastFolder)) {
                                                lastFolderFound = true;
                                            }

                                            ++folderCount;
                                            // The inbox node is taken only while unknown, and is
                                            // saved as the last folder when different. With no
                                            // remembered folder the inbox becomes the one to open.
                                            if (type.equals("inbox") && FolderManager.getInboxNode().equals("")) {
                                                FolderManager.setInboxNode(childNode);
                                                if (!childNode.equals(App.settings.getLastFolder())) {
                                                    App.settings.setLastFolder(childNode);
                                                    App.settings.save();
                                                }

                                                if (lastFolder == null || lastFolder.length() == 0) {
                                                    lastFolder = childNode;
                                                    lastFolderFound = true;
                                                }

                                                inboxFound = true;
                                            }
                                        }
                                    }
                                }

                                // A folder is opened only when this reply contained an inbox.
                                // "$FOLDERS$" means the folder list was open last, so only the
                                // view mode changes; otherwise the remembered folder opens when
                                // found, else the inbox.
                                if (inboxFound) {
                                    if ("$FOLDERS$".equals(lastFolder)) {
                                        this.viewMode = 2;
                                    } else {
                                        this.openFolder(lastFolderFound ? lastFolder : FolderManager.getInboxNode());
                                    }
                                }

                                if (!fromCache) {
                                    MainScreen.refreshUnreadMail(true);
                                    MainScreen.refreshList();
                                }

                                XmppAccount account;
                                String jid;
                                // Only live replies with at least one folder are cached, so an
                                // empty answer never replaces a good cached list.
                                if (!fromCache && folderCount > 0 && (jid = (account = App.settings) != null ? account.getBareJid() : null) != null) {
                                    String key = buildRequestId(jid, response, -1, id);
                                    ObjectCache.getInstance().save(key, response, true);
                                }

                                if (this.viewMode == 2) {
                                    this.buildList(false);
                                }

                                if (!fromCache) {
                                    this.showHint(null, 1);
                                }
                            }
                        }

                        AppSettings settings;
                        // On the device platform checked here, when the offline setting is off and
                        // lastUpdate is 2, the setting is switched on and the autostart question
                        // is asked; pendingAction 3 makes handle act on the answer.
                        if (DeviceInfo.isSonyPlatform() && (!(settings = AppSettings.getInstance()).offline && settings.lastUpdate == 2)) {
                            settings.offline = true;
                            this.pendingAction = 3;
                            new ConfirmScreen("Запускать приложение автоматически?", null, instance);
                        }
                    } else if (id.startsWith("disco-hashprobe")) {
                        this.processHashProbe(id, response, fromCache);
                    } else if (id.startsWith("discoRSearch")) {
                        this.setCurrentNode("");
                        this.showHint(null, 1);
                        Vector children = response.getChild("query").children;
                        Vector entries = new Vector();
                        if (SearchScreen.searchState > 1) {
                            ChatItem previous;
                            (previous = new ChatItem(70, "Загрузить еще письма", null)).readOnly = true;
                            entries.addElement(previous);
                        }

                        int found = 0;
                        if (children != null) {
                            Enumeration enumeration = children.elements();

                            while (enumeration.hasMoreElements()) {
                                XmlElement child;
                                if ((child = (XmlElement) enumeration.nextElement()).name.equals("item") && child.findChild("x", "yandex:mail") != null) {
                                    entries.addElement(new MailMessage(child, WapTextUtils.nextRandomInt(), false));
                                    ++found;
                                }
                            }
                        }

                        if (found == 15) {
                            ChatItem more;
                            (more = new ChatItem(71, "Загрузить еще письма", null)).readOnly = false;
                            entries.addElement(more);
                        }

                        this.listEmpty = entries.isEmpty();
                        CharBuilder title;
                        (title = new CharBuilder(50)).appendString("Поиск по фразе");
                        title.appendString(" «");
                        title.appendString(SearchScreen.getLastQuery());
                        title.appendChar('»');
                        FolderManager.setCurrentFolder(new MailFolder(title.toString(), "", "search", 0, 0));
                        currentPage = SearchScreen.searchState;
                        this.setViewMode(0);
                        // Layout runs unless a label mark is pending, in which case the selection
                        // is kept.
                        this.setItems(entries, !this.dirty);
                        if (selectPending) {
                            selectPending = false;
                            this.activateSelected();
                        }
                    } else {
                        // These branches return before the final repaint: mark replies through
                        // processMarkResponse, moves by reloading the page, and the label list
                        // through processLabelList.
                        if (id.startsWith("mark")) {
                            return this.processMarkResponse(id);
                        }

                        if (id.startsWith("move")) {
                            this.loadList(currentPage, false);
                            return 1;
                        }

                        if (id.startsWith("label_list")) {
                            return this.processLabelList(id, response, fromCache);
                        }

                        if (id.startsWith("label_content")) {
                            this.processLabelContent(id, response);
                        } else if (id.startsWith("label_mark")) {
                            this.refresh();
                        } else if (id.startsWith("pl_unreads.")) {
                            processUnreads(id, response, fromCache);
                        } else if (id.startsWith("set-avatar")) {
                            MainScreen.saveAvatarCache();
                        } else if (id.startsWith("lenta.")) {
                            FeedScreen.applyFeedResponse(id, response, fromCache);
                        } else if (id.startsWith("lenta_items.")) {
                            FeedScreen.applyItemsResponse(id, response, fromCache);
                        } else if (id.startsWith("lenta_mass_mark.")) {
                            FeedScreen.reloadAll();
                        } else if (id.startsWith("lenta_mark")) {
                            FeedScreen.refreshMainList();
                        }
                    }

                    refreshScreen();
                    return 1;
                }
                return 0;
            }

            // Only IqMessage packets are handled in this branch.
            if (!(response instanceof IqMessage)) {
                return 0;
            }

            String id;
            if ((id = response.getAttribute("id")) != null && id.startsWith("lenta_message.")) {
                try {
                    FeedScreen.applyArticleResponse(id, response, fromCache);
                    return 0;
                } catch (Throwable e) {
                    return 0;
                }
            }

            // Only headline messages from the mail notification sender are handled; their x-notify
            // child names the message and folder ids.
            if (!"headline".equals(response.getType()) || !response.getAttribute("from").startsWith("lastmail.ya.ru")) {
                return 0;
            }

            XmlElement notify;
            String messageId = (notify = response.getChild("x-notify")).getChildText("mid");
            String folderId;
            MailFolder folder = FolderManager.findFolder(folderId = notify.getChildText("fid"));
            // New mail in spam or trash is ignored. Otherwise the message is recorded as a
            // subscription, unread counts are refreshed, the view is reloaded and a sound is
            // played.
            if (!folder.type.equals("spam") && !folder.type.equals("trash")) {
                FolderManager.addSubscription(folderId, messageId);
                MainScreen.refreshUnreadMail(true);
                // In the folder view a live probe of page 1 is sent for the notified folder, and
                // processHashProbe replaces the list only when that folder is the current node.
                // The label and folder-list views are refreshed whole.
                if (this.viewMode != 2 && this.viewMode != 1) {
                    if (this.viewMode == 0) {
                        this.requestHashProbe(folderId, 1, false);
                    }
                } else {
                    this.refresh();
                }

                SoundPlayer.getInstance().request(AppSettings.getInstance().threadCount);
            }

            return 1;
        } catch (Throwable e) {
            new StringBuffer().append("MailList blockArrived() err ").append(e);
            return 0;
        }
    }

    /**
     * Applies a folder page reply. It skips the page when the probe is stale, when a folder view
     * is not shown or when the md5 is unchanged. It rebuilds the rows with loader rows, restores
     * or moves the selection, caches the answer and updates an open message screen's position
     * counter.
     */
    private void processHashProbe(String id, XmlElement response, boolean fromCache) {
        if (!id.equals(probeId)) {
            return;
        }

        XmlElement query;
        if ((query = response.getChild("query")) != null && this.viewMode == 0) {
            Vector children = query.children;
            int pages = 1;
            int page = 1;
            if (!fromCache) {
                this.showHint(null, 1);
            }

            try {
                XmlElement set;
                if ((set = query.findChild("set", "yandex:mail:rsm")) != null) {
                    // A page of zero or below in the reply makes a cached request for page 1
                    // instead.
                    if ((page = HtmlDocument.parseIntOr(set.getChildText("page"), 1)) <= 0) {
                        this.loadList(1, true);
                        return;
                    }

                    pages = HtmlDocument.parseIntOr(set.getChildText("pages"), 1);
                    int pageItems = HtmlDocument.parseIntOr(set.getChildText("items"), -1);
                    String md5;
                    if ((md5 = set.getChildText("md5")) == null || md5.length() == 0) {
                        md5 = set.getChildText("MD5");
                    }

                    // The items count is taken only from pages before the last, where it is a full
                    // page size; a shorter last page would otherwise lower it.
                    if (page < pages) {
                        this.totalItems = pageItems;
                    }

                    if (md5 != null && md5.length() > 0 && md5.equals(listMd5)) {
                        this.updateCommands();
                        return;
                    }

                    listMd5 = md5;
                }
            } catch (Exception e) {
            }

            try {
                // Folder counters in the reply are applied even when the node is no longer
                // current, and the rows are left alone in that case.
                if (query.findChild("x", "yandex:mail:folder") != null) {
                    FolderManager.parseFolder(query, true, fromCache);
                }
            } catch (Exception e) {
            }

            if (!query.getAttribute("node").equals(this.currentNode)) {
                return;
            }

            String selectedId = null;
            int selectedIndex = -1;
            Object item;
            if ((item = this.currentItem()) instanceof MailMessage) {
                selectedId = ((MailMessage) item).nodeId;
            }

            Vector entries = new Vector();
            if (this.totalItems < 0) {
                this.totalItems = 0;
            }

            // A load-previous row leads every page after the first, with the page size as its
            // count.
            if (page > 1 && this.totalItems > 0) {
                ChatItem previous;
                (previous = new ChatItem(70, "Загрузить предыдущие", new StringBuffer().append(this.totalItems).append(" ").append(PluralText.pluralForm(0, this.totalItems)).toString())).readOnly = true;
                entries.addElement(previous);
            }

            MailFolder folder;
            String type;
            // Messages in sent and draft folders are built as outgoing.
            boolean outgoing = (type = (folder = FolderManager.getCurrentFolder()) == null ? "" : folder.type).equals("sent") || type.equals("draft");
            int mailCount = 0;
            if (children != null) {
                Enumeration enumeration = children.elements();

                while (enumeration.hasMoreElements()) {
                    XmlElement child;
                    if ((child = (XmlElement) enumeration.nextElement()).name.equals("item") && child.findChild("x", "yandex:mail") != null) {
                        MailMessage mail;
                        if ((mail = new MailMessage(child, WapTextUtils.nextRandomInt(), outgoing)).nodeId != null
                                &&
                                mail.nodeId.equals(selectedId)
                        ) {
                            selectedIndex = entries.size();
                        }

                        ++mailCount;
                        entries.addElement(mail);
                    }
                }
            }

            if (page == 1) {
                this.pageSize = mailCount;
                if (!fromCache) {
                    MainScreen.refreshUnreadMail(true);
                    MainScreen.refreshList();
                }
            }

            // The load-more count is the folder total minus the messages up to this page, capped
            // at one page. For example, total 47 and page size 20 give 27 capped to 20 on page 1,
            // and 7 on page 2.
            if (page < pages && mailCount > 0) {
                int remaining;
                if ((remaining = (folder == null ? 0 : folder.position) - page * this.totalItems) > this.totalItems) {
                    remaining = this.totalItems;
                }

                ChatItem more;
                (more = new ChatItem(71, "Загрузить еще", new StringBuffer().append(remaining).append(" ").append(PluralText.pluralForm(0, remaining)).toString())).readOnly = false;
                entries.addElement(more);
            }

            // Layout runs when the page or the node changed. A message that was selected before
            // stays selected when it is still present.
            boolean sameNode = this.currentNode != null && this.currentNode.equals(this.previousNode);
            boolean relayout = currentPage != page || !sameNode;
            this.previousNode = this.currentNode;
            this.setItems(entries, relayout);
            if (selectedIndex >= 0) {
                this.selected = selectedIndex;
                if (!this.isItemVisible()) {
                    this.clampScrollDown();
                }
            } else if (relayout) {
                // Going back a page selects the second-to-last row, the last message above the
                // load-more row. Going forward adds one row to the selection, since later pages
                // start with the load-previous row.
                if (sameNode) {
                    if (page == currentPage - 1) {
                        this.selected = Math.max(0, this.items.size() - 2);
                    } else if (page > 1 && page != currentPage) {
                        ++this.selected;
                    }

                    if (selectPending) {
                        selectPending = false;
                        currentPage = page;
                        this.activateSelected();
                    }
                } else if (page > 1) {
                    ++this.selected;
                }
            }

            XmppAccount account;
            String jid;
            if (!fromCache && (jid = (account = App.settings) != null ? account.getBareJid() : null) != null) {
                String key = buildRequestId(jid, response, page, id);
                ObjectCache.getInstance().save(key, response, false);
            }

            this.updateCommands();
            currentPage = page;
            selectPending = false;

            // When the message screen opened from this list is showing, its message is found again
            // and its counter recomputed. On page 1 row 0 is message 1, so one is added; later
            // pages start with a loader row, so for example row 1 on page 2 with page size 20
            // gives 21.
            try {
                ItemContainer screen;
                if ((screen = GameCanvas.getScreen()) != null && screen instanceof MailComposeScreen) {
                    MailComposeScreen compose;
                    findAndSelect((compose = (MailComposeScreen) screen).getMessage().nodeId);
                    int position = this.selected + (currentPage - 1) * this.pageSize;
                    if (currentPage == 1) {
                        ++position;
                    }

                    int mode = this.viewMode;
                    int total = -1;
                    if (mode == 0) {
                        MailFolder current;
                        if ((current = FolderManager.getCurrentFolder()) != null) {
                            total = current.position;
                        }
                    } else {
                        FolderItem label;
                        if (mode == 1 && (label = FolderManager.getSelectedFolderItem()) != null) {
                            total = label.total;
                        }
                    }

                    compose.setCounter(position, total);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }

        if (!fromCache) {
            this.showHint(null, 1);
        }
    }

    /**
     * Applies a mark reply by splitting the request id. For read marks the listed message's flag
     * is flipped from its current state and the unread counters move to match. A mark_not_read for
     * a message not in the list raises the unread count of the folder parsed from the node id.
     * Spam marks reload the view.
     */
    private int processMarkResponse(String id) {
        int firstDash = id.indexOf('-');
        int lastDash = id.lastIndexOf('-');
        String mark = id.substring(firstDash + 1, lastDash);
        String nodeId = id.substring(lastDash + 1, id.length());
        if (mark.equals("mark_read") || mark.equals("mark_not_read")) {
            boolean found = false;
            for (int index = 0; index < items.size(); index++) {
                Object item = items.elementAt(index);
                if ((item instanceof MailMessage) && ((MailMessage) item).nodeId.equals(nodeId)) {
                    MailMessage mail = (MailMessage) item;
                    boolean unread = mail.isUnread();
                    if (unread) {
                        decrementUnread(mail);
                    } else {
                        incrementUnread(mail);
                    }
                    mail.setUnread(!unread);
                    found = true;
                    break;
                }
            }

            if (mark.equals("mark_not_read") && !found) {
                MailFolder folder = FolderManager.findFolder(
                        MailMessage.parseFolder(nodeId));
                if (folder != null) {
                    folder.setCount(folder.count + 1);
                }
                MainScreen.refreshUnreadMail(true);
            }

            MainScreen.refreshList();
        } else if (mark.equals("tospam") || mark.equals("anti_tospam")) {
            refresh();
        }

        updateCommands();
        refreshScreen();

        return 1;
    }

    /**
     * Parses the label list into FolderItem records and saves each one. A label whose color text
     * fails to parse keeps a default color. A non-numeric type, unread or messages value throws,
     * and processResponse then returns 0. Live lists with at least one label are cached, and the
     * folder-list view is rebuilt.
     */
    private int processLabelList(String id, XmlElement response, boolean fromCache) {
        XmlElement query = response.getChild("query");

        try {
            XmlElement set;
            if ((set = query.findChild("set", "yandex:mail:rsm")) != null) {
                String md5;
                if ((md5 = set.getChildText("md5")) == null || md5.length() == 0) {
                    md5 = set.getChildText("MD5");
                }

                if (md5 != null && md5.length() > 0 && md5.equals(labelsMd5)) {
                    this.updateCommands();
                    return 1;
                }

                labelsMd5 = md5;
            }
        } catch (Exception e) {
        }

        int labelCount = 0;
        Vector children;
        if ((children = query.children) != null) {
            Enumeration enumeration = children.elements();

            while (enumeration.hasMoreElements()) {
                XmlElement child;
                if ((child = (XmlElement) enumeration.nextElement()).name.equals("item")) {
                    String labelId = child.getAttribute("node");
                    XmlElement labelInfo;
                    if ((labelInfo = child.findChild("x", "yandex:mail:label")) != null) {
                        String type = labelInfo.getChildText("type");
                        String name = labelInfo.getChildText("name");
                        String symbol = labelInfo.getChildText("symbol");
                        String unread = labelInfo.getChildText("unread");
                        String messages = labelInfo.getChildText("messages");
                        String colorText = labelInfo.getChildText("color");
                        ++labelCount;
                        FolderItem label;
                        (label = new FolderItem()).id = labelId;
                        label.type = Integer.parseInt(type);
                        label.name = name;
                        label.symbol = symbol;
                        label.unread = Integer.parseInt(unread);
                        label.total = Integer.parseInt(messages);
                        int color = 7631988;

                        try {
                            color = HtmlDocument.parseColor(colorText);
                        } catch (Exception e) {
                        }

                        label.color = color;
                        FolderManager.saveFolderItem(label);
                    }
                }
            }
        }

        XmppAccount account;
        String jid;
        if (!fromCache && labelCount > 0 && (jid = (account = App.settings) != null ? account.getBareJid() : null) != null) {
            String key = buildRequestId(jid, response, -1, id);
            ObjectCache.getInstance().save(key, response, true);
        }

        if (this.viewMode == 2) {
            this.buildList(false);
        }

        return 1;
    }

    /**
     * Stores the unread messages in unreadItems for other screens. Replies to older requests and
     * unchanged md5 values leave the stored list as it is. A live empty list makes FolderManager
     * recount. Live replies are cached by page.
     */
    private static void processUnreads(String id, XmlElement response, boolean fromCache) {
        if (!id.equals(unreadId)) {
            return;
        }

        XmlElement query;
        if ((query = response.getChild("query")) == null) {
            return;
        }

        int page = 1;

        try {
            XmlElement set;
            if ((set = query.findChild("set", "yandex:mail:rsm")) != null) {
                page = HtmlDocument.parseIntOr(set.getChildText("page"), 1);
                String md5;
                if ((md5 = set.getChildText("md5")) == null || md5.length() == 0) {
                    md5 = set.getChildText("MD5");
                }

                if (md5 != null && md5.length() > 0 && md5.equals(unreadMd5)) {
                    return;
                }

                unreadMd5 = md5;
                unreadPage = page;
            }
        } catch (Exception e) {
        }

        Vector children = query.children;
        Vector unread = new Vector();
        if (children != null) {
            Enumeration enumeration = children.elements();

            while (enumeration.hasMoreElements()) {
                XmlElement child;
                if ((child = (XmlElement) enumeration.nextElement()).name.equals("item") && child.findChild("x", "yandex:mail") != null) {
                    unread.addElement(new MailMessage(child, WapTextUtils.nextRandomInt(), false));
                }
            }
        }

        unreadItems = unread;
        unreadCount = unread.size();
        if (!fromCache) {
            if (unreadCount == 0) {
                FolderManager.updateCounts();
            }

            XmppAccount account;
            String jid;
            if ((jid = (account = App.settings) != null ? account.getBareJid() : null) != null) {
                String key = buildRequestId(jid, response, page, id);
                ObjectCache.getInstance().save(key, response, false);
            }
        }

        MainScreen.refreshList();
    }

    /**
     * Applies a label page reply, only in the label view. The label's totals come from the label
     * info element, whose namespace depends on whether it is a pseudo label. Page numbers come
     * from the rsm set, with 15 as the default page size and totalItems never shrinking. Rows are
     * built like a folder page.
     */
    private void processLabelContent(String id, XmlElement response) {
        XmlElement query;
        if ((query = response.getChild("query")) != null && this.viewMode == 1) {
            boolean pseudo = id.indexOf(".pseudo.") != -1;
            Vector children = query.children;
            int pages = 1;
            int page = 1;
            String labelId = query.getAttribute("node");
            FolderItem label;
            // The label selected in FolderManager is preferred; the node in the reply is used only
            // when none is selected.
            if ((label = FolderManager.getSelectedFolderItem()) == null) {
                label = FolderManager.findFolderItem(labelId);
            }

            try {
                XmlElement labelInfo;
                String messages = (labelInfo = query.findChild("x", pseudo ? "yandex:mail:pseudolabel" : "yandex:mail:label")).getChildText("messages");
                String unread = labelInfo.getChildText("unread");

                try {
                    label.total = Integer.parseInt(messages);
                } catch (Exception e) {
                }

                try {
                    label.unread = Integer.parseInt(unread);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            try {
                XmlElement set;
                if ((set = query.findChild("set", "yandex:mail:rsm")) != null) {
                    page = HtmlDocument.parseIntOr(set.getChildText("page"), 1);
                    pages = HtmlDocument.parseIntOr(set.getChildText("pages"), 1);
                    int pageItems = HtmlDocument.parseIntOr(set.getChildText("items"), 15);
                    this.totalItems = Math.max(this.totalItems, pageItems);
                }
            } catch (Exception e) {
            }

            this.showHint(null, 1);
            Vector entries = new Vector();
            if (page > 1) {
                ChatItem previous;
                (previous = new ChatItem(70, "Загрузить предыдущие", new StringBuffer().append(this.totalItems).append(" ").append(PluralText.pluralForm(0, this.totalItems)).toString())).readOnly = true;
                entries.addElement(previous);
            }

            int mailCount = 0;
            if (children != null) {
                Enumeration enumeration = children.elements();

                while (enumeration.hasMoreElements()) {
                    XmlElement child;
                    if ((child = (XmlElement) enumeration.nextElement()).name.equals("item") && child.findChild("x", "yandex:mail") != null) {
                        MailMessage mail = new MailMessage(child, WapTextUtils.nextRandomInt(), false);
                        ++mailCount;
                        entries.addElement(mail);
                    }
                }
            }

            if (page == 1) {
                this.pageSize = mailCount;
            }

            if (page < pages) {
                int remaining;
                if ((remaining = label.total - page * this.totalItems) > this.totalItems) {
                    remaining = this.totalItems;
                }

                // The load-more row shows no count when the computed rest is zero or below.
                String countText = remaining > 0 ? new StringBuffer().append(remaining).append(" ").append(PluralText.pluralForm(0, remaining)).toString() : null;
                ChatItem more;
                (more = new ChatItem(71, "Загрузить еще", countText)).readOnly = false;
                entries.addElement(more);
            }

            this.listEmpty = entries.isEmpty();
            boolean sameNode = this.currentNode != null && this.currentNode.equals(this.previousNode);
            this.previousNode = this.currentNode;
            boolean relayout = currentPage != page || !sameNode;
            this.setItems(entries, relayout);
            // The label page now reflects any pending mark, so dirty is cleared.
            this.dirty = false;
            if (relayout) {
                if (sameNode) {
                    if (page == currentPage - 1) {
                        this.selected = Math.max(0, this.items.size() - 2);
                    } else if (page > 1 && page != currentPage) {
                        ++this.selected;
                    }

                    if (selectPending) {
                        selectPending = false;
                        currentPage = page;
                        this.activateSelected();
                    }
                } else if (page > 1) {
                    ++this.selected;
                }
            }

            selectPending = false;
            this.updateCommands();
            this.showHint(null, 1);
            // Calls markFolderRead for every known folder after each label page.
            Enumeration folders = FolderManager.getFolders();

            while (folders.hasMoreElements()) {
                FolderManager.markFolderRead(((MailFolder) folders.nextElement()).sortKey);
            }

            currentPage = page;
        }

    }

    /**
     * The only place rows are replaced in bulk. A relayout resets the layout; otherwise the
     * selection moves by one. Rows are tracked for subscriptions only while FolderManager reports
     * being online.
     */
    private void setItems(Vector entries, boolean relayout) {
        this.items = entries;
        if (relayout) {
            this.layoutItems();
        } else {
            this.moveSelection(1);
        }

        this.listEmpty = entries.isEmpty();
        this.updateCommands();
        if (FolderManager.isOnline()) {
            this.saveItems();
        }
    }

    /**
     * The base class activates the row first. Then a message opens a message screen: drafts use
     * mode 3 and outbox messages mode 4, both only in the folder view, and all others mode 0 with
     * a position counter. A folder entry opens that folder, and a label entry opens page 1 of the
     * label.
     */
    public final void activateSelected() {
        Object item = this.currentItem();
        super.activateSelected();
        if (item != null) {
            if (item instanceof MailMessage) {
                try {
                    MailMessage mail = (MailMessage) item;
                    int mode = this.viewMode;
                    String type = "";
                    int total = -1;
                    if (mode == 0) {
                        MailFolder folder;
                        if ((folder = FolderManager.getCurrentFolder()) != null) {
                            type = folder.type;
                            total = folder.position;
                        }
                    } else {
                        FolderItem label;
                        if (mode == 1 && (label = FolderManager.getSelectedFolderItem()) != null) {
                            total = label.total;
                        }
                    }

                    if (type.equals("draft") && mode == 0) {
                        MailComposeScreen.createCompose(mail, null, false, this, 3);
                        return;
                    }

                    if (type.equals("outbox") && mode == 0) {
                        MailComposeScreen.createCompose(mail, null, false, this, 4);
                        return;
                    }

                    // Same position rule as after a page load: one-based on page 1, where no
                    // loader row comes first.
                    int position = this.selected + (currentPage - 1) * this.pageSize;
                    if (currentPage == 1) {
                        ++position;
                    }

                    MailComposeScreen.createCompose(mail, null, false, this, 0).setCounter(position, total);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            if (item instanceof ListEntryItem) {
                backLevel = 0;
                MailFolder folder;
                if ((folder = ((ListEntryItem) item).counter) != null) {
                    String node = folder.sortKey;
                    this.resetList();
                    // The outbox entry is shown from local memory instead of being requested from
                    // the server.
                    if (node.equals("outbox_virtual_folder_node")) {
                        FolderManager.selectFolder("outbox_virtual_folder_node");
                        getInstance().setCurrentNode("outbox_virtual_folder_node");
                        this.updateCommands();
                        this.setViewMode(0);
                        this.refreshOutbox();
                    } else {
                        this.openFolder(node);
                        FolderManager.markFolderRead(node);
                    }

                    this.setViewMode(0);
                    this.updateCommands();
                    return;
                }

                FolderItem label;
                if ((label = ((ListEntryItem) item).badgeSource) != null) {
                    this.resetList();
                    FolderManager.selectFolderItem(label);
                    this.requestLabel(label.id, 1, label.type == 4);
                    this.setViewMode(1);
                    this.setCurrentNode(label.id);
                    this.updateCommands();
                }
            }

        }
    }

    /**
     * MenuCommands sees every command first. In a message view Back becomes the folders command
     * unless backLevel is 1; in the folder list, or with backLevel 1, it returns to the main
     * screen and nothing else runs.
     */
    public final void commandAction(Command command, Displayable displayable) {
        SessionLog log = SessionLog.getInstance();
        MenuCommands.getInstance().commandAction(command, displayable);
        if (command == cmdBack) {
            if (backLevel != 1 && this.viewMode != 2) {
                command = cmdFolders;
            } else {
                ScreenStack.removeOrFind((Object) MainScreen.getInstance());
            }
        }

        if (command == cmdFolders) {
            log.report(4, "BACK_TO_FLDLIST");
            this.showHint("Проверка...", 1);
            this.setViewMode(2);
            this.buildList(true);
            this.requestLabels();
            this.refreshFolders();
            App.settings.save();
        } else if (command == cmdMenu) {
            // Outbox messages get only open and delete. Other messages also get reply, forward,
            // mark and move. Reply-all appears only when To and Cc together list more than one
            // address.
            Vector menuCommands = new Vector();
            if (this.currentItem() instanceof MailMessage) {
                boolean outbox = FolderManager.isOutboxFolder(FolderManager.getCurrentFolder()) && this.viewMode == 0;
                menuCommands.addElement(cmdOpen);
                if (!outbox) {
                    menuCommands.addElement(cmdReply);
                    MailMessage mail;
                    if ((mail = (MailMessage) this.currentItem()) != null && mail.getTo().size() + mail.getCc().size() > 1) {
                        menuCommands.addElement(cmdReplyAll);
                    }

                    menuCommands.addElement(cmdForward);
                }

                menuCommands.addElement(cmdDelete);
                if (!outbox) {
                    menuCommands.addElement(cmdMark);
                    menuCommands.addElement(cmdMoveToFolder);
                }
            }

            this.showMenu(menuCommands, 0, -1, -1, this, 4, 32);
        } else if (command == cmdOpen) {
            log.report(4, "MAIL_VIEW");
            this.activateSelected();
        } else if (command == cmdNew) {
            log.report(4, "MAIL_NEW");
            newMail();
        } else if (command == cmdReply) {
            log.report(4, "MAIL_REPLY");
            this.reply();
        } else if (command == cmdReplyAll) {
            log.report(4, "MAIL_REPLY_ALL");
            MailMessage mail = (MailMessage) this.currentItem();
            this.decrementUnread(mail);
            FolderManager.replyAllToMessage(mail, this);
        } else if (command == cmdForward) {
            log.report(4, "MAIL_FORWARD");
            this.forward();
        } else if (command == cmdSearch) {
            log.report(4, "MAIL_Q_SEARCH");
            FolderManager.isSearchFolder(FolderManager.getCurrentFolder());
            new SearchScreen().showThis();
        } else if (command == cmdRefresh) {
            log.report(4, "MAIL_REFRESH");
            this.refresh();
        } else if (command == cmdDelete) {
            log.report(4, "MAIL_DELETE");
            this.showConfirm(1, null);
        } else if (command == cmdMark) {
            log.report(4, "MAIL_MARK");
            MailMessage mail;
            if ((mail = (MailMessage) this.currentItem()) != null) {
                GameCanvas.getInstance();
                new MessageActionMenu((ListScreen) GameCanvas.getScreen(), mail, true);
            }
        } else if (command == cmdMoveToFolder) {
            log.report(4, "MAIL_MOVE_TO_FOLDER");
            MailMessage mail;
            if ((mail = (MailMessage) this.currentItem()) != null) {
                GameCanvas.getInstance();
                new FolderMoveMenu((ListScreen) GameCanvas.getScreen(), mail, true);
            }
        }

    }

    /**
     * Opens a compose screen with an empty address.
     */
    private static void newMail() {
        FolderManager.composeTo(new EmailAddress(""));
    }

    /**
     * The unread counter is lowered before replying, but the message's own flag is left unchanged
     * here.
     */
    private void reply() {
        if (!(this.currentItem() instanceof MailMessage)) {
            return;
        }
        MailMessage mail = (MailMessage) this.currentItem();
        this.decrementUnread(mail);
        FolderManager.replyToMessage(mail, this);
    }

    private void forward() {
        if (!(this.currentItem() instanceof MailMessage)) {
            return;
        }
        MailMessage mail = (MailMessage) this.currentItem();
        this.decrementUnread(mail);
        FolderManager.forwardMessage(mail, this);
    }

    /**
     * pendingAction is cleared first and set only once a dialog is shown, so a confirmation for a
     * non-message row does nothing in handle. The subject is cut to 50 characters plus "..." and
     * appears only in the spam question. The delete question depends on whether the message is in
     * the outbox, in trash or already flagged.
     */
    private void showConfirm(int action, MailComposeScreen compose) {
        this.pendingAction = 0;
        View item;
        if ((item = compose == null ? this.getItem(this.selected) : compose.getMessage()) != null && item instanceof MailMessage) {
            MailMessage mail = (MailMessage) item;
            String subject = mail.getNormalizedSubject();
            if (subject.length() > 50) {
                subject = new StringBuffer().append(subject.substring(0, 50)).append("...").toString();
            }

            if (action == 1) {
                boolean permanent = FolderManager.isTrashFolder(FolderManager.getCurrentFolder()) || mail.isFlagged();
                String question;
                if (FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())) {
                    question = "Отменить отправку письма?";
                } else if (permanent) {
                    question = "Удалить письмо навсегда?";
                } else {
                    question = "Переместить письмо в папку «Удаленные»?";
                }

                // The ActionForwarder carries the compose screen, so handle acts on its message
                // instead of the selected row.
                new ConfirmScreen(question, null, new ActionForwarder(instance, compose));
            } else if (action == 2) {
                boolean spam = FolderManager.getMessageMode() == 1;
                new ConfirmScreen(new StringBuffer()
                        .append(spam ? "Пометить письмо как спам" : "Пометить письмо как не спам")
                        .append(" <").append(subject).append(">?").toString(), null, new ActionForwarder(instance, compose));
            }

            this.pendingAction = action;
        }

    }

    public final void markSpamConfirm(MailComposeScreen compose) {
        this.showConfirm(2, compose);
    }

    /**
     * Becoming the visible screen re-tracks the current rows, refreshes the focus and reapplies
     * skin colors to the header rows.
     */
    public final void onActivate() {
        GameCanvas.getInstance().setScreen(this);

        this.saveItems();

        this.resetView();

        this.refreshColors();
    }

    public final void onDeactivate() {
        this.menu.closeMenu();
    }

    public final void onUpdate() {
    }

    public final void showPrevious() {
        ScreenStack.showPrevious();
    }

    public final void showNext() {
        ScreenStack.showNext();
    }

    /**
     * Up on an armed read-only loader, the load-previous row, activates it instead of moving. Down
     * does the same for the load-more row, which is not read-only.
     */
    public final void moveUp() {
        boolean handled = false;
        Object item;
        ChatItem loader;
        if ((item = this.currentItem()) != null && item instanceof ChatItem && (loader = (ChatItem) item).armed && loader.readOnly) {
            loader.armed = false;
            handled = true;
            super.activateSelected();
        }

        if (!handled) {
            super.moveUp();
        }

        this.updateCommands();
    }

    public final void moveDown() {
        boolean handled = false;
        Object item;
        ChatItem loader;
        if ((item = this.currentItem()) != null && item instanceof ChatItem && (loader = (ChatItem) item).armed && !loader.readOnly) {
            loader.armed = false;
            handled = true;
            super.activateSelected();
        }

        if (!handled) {
            super.moveDown();
        }

        this.updateCommands();
    }

    public final View getItem() {
        return this.content;
    }

    public final View getFocusItem() {
        ItemPanel title;
        (title = new ItemPanel(SpriteSheet.getTabIcons())).addCode(0);
        title.addItem(" Почта");
        title.enabled = false;
        return title;
    }

    public final void popScreen() {
        ScreenStack.popScreen();
    }

    /**
     * Cache key made of the JID, the query xmlns, the request id, the node and "p" plus the page
     * when it is positive. For example, JID "u@h", namespace X, id "label_content", node "7" and
     * page 2 give "u@hXlabel_content7p2". It returns null when the JID, the packet or its query is
     * missing.
     */
    public static String buildRequestId(String jid, XmlElement packet, int page, String id) {
        if (jid != null && packet != null) {
            StringBuffer buffer;
            (buffer = new StringBuffer(120)).append(jid);
            XmlElement query;
            if ((query = packet.getChild("query")) == null) {
                return null;
            }

            buffer.append(query.getAttribute("xmlns"));
            if (id != null) {
                buffer.append(id);
            }

            String node;
            if ((node = query.getAttribute("node")) != null) {
                buffer.append(node);
            }

            if (page > 0) {
                buffer.append('p');
                buffer.append(page);
            }

            return buffer.toString();
        }
        return null;
    }

    /**
     * The old node moves into previousNode, so the page parsers can tell whether the same node was
     * reloaded.
     */
    public final void setCurrentNode(String node) {
        this.previousNode = this.currentNode;
        this.currentNode = node;
    }

    /**
     * Empties the rows and sets all three md5 values to "0", so the next folder, label and page
     * replies are fully parsed. dirty, the view mode, wrapping and backLevel also return to their
     * starting values.
     */
    public final void resetList() {
        this.items = new Vector();

        this.recalcOffsets();

        listMd5 = "0";
        foldersMd5 = "0";
        labelsMd5 = "0";
        this.dirty = false;

        this.viewMode = 0;
        this.setWrap(false);

        this.updateCommands();

        backLevel = 0;
    }

    /**
     * Counters change only on a real state change: raised for a message that is read now, lowered
     * for one that is unread and has a node id.
     */
    private synchronized void incrementUnread(MailMessage mail) {
        if (!mail.isUnread()) {
            FolderManager.addUnread(mail.getFolder(), 1);
        }

    }

    private synchronized void decrementUnread(MailMessage mail) {
        if (mail.isUnread() && mail.nodeId != null && mail.nodeId.length() > 0) {
            FolderManager.addUnread(mail.getFolder(), -1);
        }

    }

    /**
     * Returns true only when the outbox was shown in the folder view. In the folder-list view it
     * rebuilds that list instead.
     */
    public final boolean refreshOutbox() {
        boolean shown = false;
        MailFolder folder;
        String type = (folder = FolderManager.getCurrentFolder()) == null ? "" : folder.type;
        if (type.equals("outbox") && this.viewMode == 0) {
            this.setItems(FolderManager.getOutboxItems(), true);
            refreshScreen();
            shown = true;
        } else if (this.viewMode == 2) {
            this.buildList(false);
        }

        this.updateCommands();
        return shown;
    }

    public final int getMode() {
        return this.viewMode;
    }

    /**
     * Wrapping is on only in the folder-and-label list.
     */
    public final void setViewMode(int mode) {
        this.viewMode = mode;
        this.setWrap(mode == 2);
    }

    /**
     * Removes the draft matching by index from the draft folder's rows. It also drops the cached
     * page by rebuilding the key that a hash probe for the current node and page would have, so
     * the removed draft does not reappear from the cache. All failures are swallowed.
     */
    final void removeDraft(MailMessage draft) {
        try {
            MailFolder folder;
            String type = (folder = FolderManager.getCurrentFolder()) == null ? "" : folder.type;
            if (draft != null && type.equals("draft")) {
                for (int index = 0; index < this.items.size(); ++index) {
                    Object item;
                    if ((item = this.items.elementAt(index)) != null
                            && item instanceof MailMessage
                            && draft.index == ((MailMessage) item).index
                    ) {
                        listMd5 = "0";
                        this.items.removeElement(item);
                        XmppAccount account;
                        String jid;
                        if ((jid = (account = App.settings) != null ? account.getBareJid() : null) != null) {
                            // drop the cached folder page so that it is not shown with the draft again
                            IqPacket packet;
                            XmlElement query =
                                    (packet = new IqPacket("mail.ya.ru", 1, "disco-hashprobe")).createNamespacedChild("query", "http://jabber.org/protocol/disco#items");
                            if (this.currentNode != null && this.currentNode.length() > 0) {
                                query.setAttribute("node", this.currentNode);
                            }

                            if (currentPage >= 0) {
                                XmlElement set;
                                (set = query.createNamespacedChild("set", "yandex:mail:rsm")).createChild("page", String.valueOf(currentPage));
                                set.createChild("md5", "0");
                            }

                            String key = buildRequestId(jid, packet, currentPage, "disco-hashprobe");
                            ObjectCache.getInstance();
                            if (key != null) {
                                CacheManager.getInstance().remove(key);
                            }
                        }

                        break;
                    }
                }

                this.updateCommands();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds the message shown elsewhere, steps one row up and opens it. When that row is the
     * load-previous loader, selectPending is set and the loader fetches the page, whose parser
     * then opens the selected row.
     */
    final void selectPrevious(String nodeId) {
        if (nodeId != null && nodeId.length() > 0 && findAndSelect(nodeId) && this.selected > 0) {
            this.selected--;
            if (!this.isItemVisible()) {
                this.clampScrollUp();
            }

            Object item;
            if ((item = this.currentItem()) != null) {
                if (item instanceof ChatItem) {
                    ((ChatItem) item).armed = false;
                    selectPending = true;
                    super.activateSelected();
                    return;
                }

                this.activateSelected();
            }
        }
    }

    /**
     * Only checks that nodeId is non-empty; the answer comes from the current selection and row
     * count.
     */
    final boolean hasNeighbor(String nodeId, boolean next) {
        if (nodeId != null && nodeId.length() > 0) {
            if (next) {
                return this.selected < this.items.size() - 1;
            } else {
                return this.selected > 0;
            }
        } else {
            return false;
        }
    }

    /**
     * Steps one row down from the given message and opens it. A load-more loader fetches the next
     * page with selectPending set, except in the unread label view, where stepping stops at the
     * loader.
     */
    final void selectNext(String nodeId) {
        if (nodeId != null && nodeId.length() > 0 && findAndSelect(nodeId)) {
            if (this.selected < this.items.size() - 1 && this.selected >= 0) {
                this.selected++;
                if (!this.isItemVisible()) {
                    this.clampScrollDown();
                }

                Object item;
                if ((item = this.currentItem()) != null) {
                    if (item instanceof ChatItem) {
                        FolderItem label;
                        if (this.viewMode == 1
                                &&
                                (label = FolderManager.getSelectedFolderItem()) != null
                                &&
                                "unread".equals(label.id)
                        ) {
                            return;
                        }

                        ((ChatItem) item).armed = false;
                        selectPending = true;
                        super.activateSelected();
                        return;
                    }

                    this.activateSelected();
                }
            }

        }
    }

    /**
     * Works on the shared instance. It succeeds at once when the selected row already holds the
     * node; otherwise it selects the first matching row and scrolls to it. It returns false when
     * no row matches or on any exception.
     */
    private static boolean findAndSelect(String nodeId) {
        try {
            if (nodeId == null) {
                return false;
            }

            Object item;
            if ((item = instance.currentItem()) != null
                    &&
                    item instanceof MailMessage
                    &&
                    nodeId.equals(((MailMessage) item).nodeId)
            ) {
                return true;
            }

            int size = instance.items.size();

            for (int index = 0; index < size; ++index) {
                if ((item = instance.items.elementAt(index)) != null
                        &&
                        item instanceof MailMessage
                        &&
                        nodeId.equals(((MailMessage) item).nodeId)
                ) {
                    instance.selected = index;
                    if (!instance.isItemVisible()) {
                        instance.clampScrollDown();
                    }

                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Always returns the stored unread list right away. Unless cachedOnly is set, it also sends a
     * request for page 1 of the unread pseudo label, whose reply replaces unreadItems later
     * through processUnreads.
     */
    public final Vector getUnreadLabels(boolean cachedOnly) {
        if (!cachedOnly) {
            String id;
            unreadId = id = new StringBuffer().append("pl_unreads.").append(XmppStream.nextId()).toString();
            unreadRequestTime = System.currentTimeMillis();
            this.sendRequest("yandex:mail:pseudolabel#items", "mail.ya.ru", id, "unread", 1, null, false, true, -1);
        }

        return unreadItems;
    }

    /**
     * Header panels keep the skin color they were built with, so a skin change has to be reapplied
     * here.
     */
    public final void refreshColors() {
        try {
            int color = SkinLoader.getSkinColorAt(5);

            for (int index = 0; index < this.items.size(); ++index) {
                Object item;
                if ((item = this.items.elementAt(index)) instanceof ItemPanel) {
                    ((ItemPanel) item).backColor = color;
                }
            }

            refreshScreen();
        } catch (Throwable e) {
        }
    }

    /**
     * Packets are queued only while a session is connected; otherwise they are dropped without
     * retry.
     */
    private static void sendToSession(XmlElement packet) {
        XmppStream session;
        if ((session = getSession()) != null) {
            RequestQueue.enqueue(session, packet, true);
        }
    }

    /**
     * Lowers the unread counter and marks the message read on the server, leaving the row's own
     * flag unchanged.
     */
    final void discardItem(MailMessage mail) {
        if (mail != null && mail.nodeId != null && mail.nodeId.length() > 0) {
            this.decrementUnread(mail);
            this.markItemRead(mail, false);
            this.resetView();
        }
    }

    /**
     * Each listed message is passed to trackMessage with its folder and local id, but only when
     * subscriptions exist.
     */
    private void saveItems() {
        Vector list;
        if ((list = this.items) != null && FolderManager.hasSubscriptions()) {
            for (int index = 0; index < list.size(); ++index) {
                Object item;
                if ((item = list.elementAt(index)) instanceof MailMessage) {
                    MailMessage mail;
                    FolderManager.trackMessage((mail = (MailMessage) item).getFolder(), mail.getLocalId());
                }
            }
        }

    }
}
