/*
 * Shows a news feed reader with three views, chosen by the static mode field: the group and feed
 * tree, the headlines of one feed, and one article. Server responses arrive through the static
 * apply methods. These rebuild shared static state (groups, items, entries, feedKeys and the md5
 * hashes) and then the rows shown by the single current instance. Key presses, touches and menu
 * commands move between the views: openLabel and openFeed for lists, openArticle for an article,
 * openArticleView and the back branch of commandAction to leave. Headline pages and article bodies
 * are cached in record stores named through feedKeys; persistFeed saves that mapping to "lmap" and
 * deletes stores it no longer matches. The tree and headline handlers and openLabel synchronize on
 * lock, and pendingRequest and articleRequest let late responses be dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import ru.yandex.mobile.mail.App;

/**
 * Feed (lenta) screen - the news view.
 * <p>
 * Has 3 modes:
 * <ul>
 * <li>mode 0: list of groups and their feeds</li>
 * <li>mode 1: list of feed items (headlines)</li>
 * <li>mode 2: full article view</li>
 * </ul>
 */
public final class FeedScreen extends ListScreen
        implements Screen, StateListener, ResponseHandler,
        CommandListener {

    /**
     * Top-level ContactFolder nodes of the tree, each holding its feeds (and, under the root
     * label, tags) as children. A response with a group element rebuilds it from scratch;
     * findLabel, openLabel and persistFeed read it.
     */
    private static final Vector groups = new Vector();
    /**
     * MailThread headlines of the open feed page. applyItemsResponse and restoreItems clear and
     * refill it; findOrAddItem finds entries by id; rebuildEntries copies it into the visible
     * rows.
     */
    private static final Vector items = new Vector();
    /** paging direction of the last page load: -1 backwards, 1 forwards, 0 fresh */
    private static int itemCount;
    /** md5 of the last group/feed tree response */
    private static String feedMd5;
    /** md5 of the last items response */
    private static String itemsMd5;
    /**
     * The one screen instance, or null while no feed list exists. applyFeedResponse creates it
     * once groups and feeds arrive and clears it when the tree becomes empty; shutdown also clears
     * it. Many static methods dereference it directly.
     */
    public static FeedScreen current;
    /**
     * Volatile because response handlers running off the UI thread read it to drop results the
     * user has moved away from; for example, applyItemsResponse stops filling items as soon as it
     * reads 0.
     */
    public static volatile int mode = 0;
    /**
     * Token for the page before the shown one. When non-empty, rebuildEntries puts a read-only
     * "load previous" row at the top, and loadPage uses it for backward paging.
     */
    private static String pageBefore = null;
    /**
     * Either a token for the next page or one of the markers "next_unread" and "common_mode".
     * These choose the label and loadMode of the bottom paging row built by rebuildEntries.
     */
    private static String pageMode = null;
    public static MessageHeader articleHeader;
    /**
     * Node id that item requests and stored-page lookups are anchored to. It is set to the first
     * headline of a loaded page, or to a paging token while another page is requested.
     */
    private static String currentNodeId = null;
    /**
     * True while a pointer gesture belongs to the article view rather than the list, so drags and
     * releases are forwarded to the view.
     */
    private static boolean dragging = false;
    /**
     * Headline whose article is shown. getCurrentItem returns it in article mode, so the mark and
     * share commands act on it.
     */
    private static MailThread pinnedThread;
    /**
     * Set once the first tree has been parsed; findLabel waits for it and shutdown resets it.
     */
    private static boolean groupsReady;
    /**
     * Store of downloaded articles keyed by node id. openFeed creates it lazily with a 200 * 1024
     * size argument; showArticle writes to it and loadArticleFromCache reads it, both only once it
     * exists.
     */
    private static BlobStore itemStore;
    /**
     * Title bar text and icon in use before an article was opened; openArticleView restores them.
     */
    private static String savedTitle = "";
    private static String savedSubtitle = null;
    /**
     * True when the open key starts with "feed". It is passed to updateLayout of every headline so
     * rows can be drawn differently for a single feed than for a group or tag.
     */
    private static boolean feedMode;
    /**
     * Id of the last opened article; canStep refuses to step while it is null or empty.
     */
    private static String articleId;
    /**
     * Whether the shown article was already read when opened. It is passed as the wasRead argument
     * so that setItemRead changes counters only when the read state really flips.
     */
    private static boolean lastRead;
    private static String titleIcon;
    /**
     * Title, raw body and link of the shown article, kept for the share commands and cleared when
     * the article closes.
     */
    private static String articleTitle;
    private static String articleBody;
    private static String articleUrl;
    /**
     * Id of the latest headline request. applyItemsResponse ignores any non-unread response with
     * another id, so only the newest request updates the list.
     */
    private static String pendingRequest = "";
    /**
     * True when the shown page came from an unread-only request. It selects the "u"-prefixed
     * record store and stops reloads from anchoring at currentNodeId.
     */
    private static boolean nextUnreadMode;
    /**
     * Total unread count, -1 until known. It is set from the "all" group and the unread response,
     * decremented when an unread article opens, and incremented when an item is marked unread.
     */
    public static int unreadCount = -1;
    /**
     * Holds MailThread items with the unread marker from the last unread response; getUnreadItems
     * hands it out.
     */
    private static Vector cachedGroups;
    /** md5 of the last unread-items response */
    public static String unreadMd5 = "";
    /**
     * Set when an article was opened from outside the feed screen by openItem. It hides the step
     * arrows and keys, and leaving the article then restores savedMode and returns to the main
     * screen.
     */
    private static boolean pendingSwitch;
    /**
     * applyArticleResponse accepts only a response whose id equals this value; openArticleView
     * clears it so a response that arrives after leaving the article is dropped.
     */
    public static String articleRequest = "";
    /**
     * Mode to restore when an article opened by openItem is closed.
     */
    private static int savedMode;
    /**
     * Makes the next checkRefresh request the tree regardless of the interval; openItem sets it.
     */
    private static boolean refreshPending = false;
    /**
     * Rows the list shows: separators and ListEntryItems in mode 0, and headlines plus ChatItem
     * paging rows in mode 1. getItem and getItemCount read it.
     */
    private static Vector entries;
    /**
     * Laid-out article. While non-null it receives painting, keys and drags; openArticleView and
     * reopenCurrentStatic reset it.
     */
    private static ScrollCanvas articleView;
    /**
     * Id of the group whose rows are listed, or "root" for the top level. Going back from a feed
     * reopens this group and focuses the feed.
     */
    private static String rootId = "root";
    private static String titleText = "";
    private static String subtitle = null;
    /**
     * Title truncated to the bar width by setTitle; an empty value hides the title bar in
     * paintItems.
     */
    private static String displayTitle = "";

    // menu commands for list mode
    private static Command subscribeCmd = new Command("Подписки", Command.BACK, 102);
    /**
     * backCmd is used in article mode and backCmdAlt in list modes; commandAction sends both, and
     * subscribeCmd, to the same back branch.
     */
    private static Command backCmd = new Command("Назад", Command.BACK, 102);
    private static Command backCmdAlt = new Command("Назад", Command.BACK, 102);
    /**
     * Opens a submenu offering read, unread, important or not important for the current headline.
     */
    private static Command markCmd = new Command("Пометить как", Command.HELP, 1);
    private static Command shareCmd = new Command("Поделиться", Command.HELP, 2);

    // share submenu commands
    private static Command byMailCmd = new Command("по почте", Command.SCREEN, 1);
    private static Command yaRuCmd = new Command("на Я.ру", Command.SCREEN, 2);

    // menu commands for feed browse mode
    private static Command updateCmd = new Command("Обновить", Command.SCREEN, 2);
    private static Command subscribeMenuCmd = new Command("Подписка", Command.HELP, 4);

    /**
     * commandAction handles this by opening the feed list of the selected group.
     */
    private static Command unsubscribeCmd = new Command("Развернуть", Command.SCREEN, 1);
    private static Command markReadCmd = new Command("Пометить прочитанной", Command.SCREEN, 1);

    // mark submenu commands
    private static Command readCmd = new Command("прочитанное", Command.SCREEN, 1);
    private static Command unreadCmd = new Command("непрочитанное", Command.SCREEN, 2);
    private static Command importantCmd = new Command("важное", Command.SCREEN, 3);
    private static Command unimportantCmd = new Command("убрать важность", Command.SCREEN, 4);

    /**
     * Key of the open feed, such as "feed/<node>", "group/<id>" or "tag/<id>". stripPrefix turns
     * it into a label id, and feedKeys maps it to a store name.
     */
    private static String currentFeed;
    /** maps "group/..", "feed/..", "tag/.." keys to record store names */
    private static Hashtable feedKeys = new Hashtable();
    /**
     * Set when stepping from an article lands on a paging row. rebuildEntries then ignores the old
     * selection and opens the article of the newly selected edge row.
     */
    private static boolean resetScrollPending;
    /**
     * Makes applyItemsResponse re-request the tree once after it rebuilds the list, so feed
     * counters follow the fresh page.
     */
    private static boolean refreshPendingFlag;
    /** timestamp of last feed refresh */
    private static long lastRefreshTime;
    /** auto-refresh interval in ms */
    private static long refreshIntervalMs = 600000L;
    private boolean upArrowPressed;
    private boolean downArrowPressed;
    /**
     * Arrow image height measured while painting the article. hitTestScroll relies on it, so the
     * arrows cannot be hit before the first paint.
     */
    private static int arrowHeight;
    /**
     * Serializes tree and headline updates with openLabel, since responses and UI events share the
     * static state.
     */
    private static final Object lock = new Object();

    /** @return true when the FeedScreen exists. */
    public static boolean isOnStack() {
        if (current != null) {
            return true;
        }
        return false;
    }

    /** @return current feed md5 hash. */
    public static String getFeedMd5() {
        // Null and empty both come back as "", so callers can send or compare the value without a
        // null check.
        if (feedMd5 != null && feedMd5.length() > 0) {
            return feedMd5;
        }
        return "";
    }

    /** @return current items md5 hash. */
    public static String getItemsMd5() {
        if (itemsMd5 != null && itemsMd5.length() > 0) {
            return itemsMd5;
        }
        return "";
    }

    /**
     * Applies a group/feed tree response onto this screen's state: updates
     * the feed list and feedKeys, creates or removes the screen.
     */
    public static void applyFeedResponse(String gridClicked, XmlElement e, boolean fromCache) {
        // Parses the tree into groups and feedKeys, attaches tags, then creates, refreshes or
        // removes the screen. fromCache marks a replayed response: it leaves the refresh timer and
        // the open list alone and is not persisted again.
        synchronized (lock) {
            showHintIfMatch("Обновление...", 1);
            // On low-memory devices the whole response is ignored and the previous state stays.
            if (!DeviceInfo.lowMemory) {
                // Only live responses restart the timer, so a cached one does not delay the next
                // automatic fetch in checkRefresh.
                if (!fromCache) {
                    lastRefreshTime = System.currentTimeMillis();
                }
                String newMd5 = "";
                String prevMd5 = feedMd5;
                XmlElement query = e.getChild("query");
                XmlElement group = query.getChild("group");
                int feedCount = 0;
                int keyIndex = 0;
                int tagIndex = 0;
                boolean md5Changed = true;
                XmlElement set;
                XmlElement md5;
                if ((set = query.getChild("set")) != null && (md5 = set.getChild("md5")) != null) {
                    newMd5 = md5.getText() == null ? "" : md5.getText();
                    // No change is reported when the non-empty md5 equals the stored one, or when
                    // the response has no group element. For example, a stored "abc" and a
                    // received "abc" give false, which skips persisting. Without a set or md5
                    // element the flag stays true.
                    md5Changed = !(newMd5.length() != 0 && newMd5.equals(feedMd5) || group == null);
                    feedMd5 = newMd5;
                }
                // Live responses also reload the main screen's unread items and redraw its list.
                if (!fromCache) {
                    MainScreen.loadUnreadFeedItems();
                    MainScreen.refreshList();
                }
                if (group != null) {
                    // full tree received: drop old groups and keys
                    groups.removeAllElements();
                    feedKeys.clear();
                    // The top group is always registered under id "all" whatever its attributes
                    // say; findOrAddGroup also takes unreadCount from it.
                    findOrAddGroup("all", group.getAttribute("name"), group.getAttribute("unread"));
                    // Store names come from one counter in document order. For example, "all" gets
                    // lenta0, a group A gets lenta1, its two feeds lenta2 and lenta3, and the next
                    // group lenta4. Adding a feed shifts later names, which persistFeed detects.
                    feedKeys.put("group/all", "lenta" + keyIndex++);
                    Vector sub;
                    if ((sub = group.findChildren("group", null)) != null) {
                        for (int x = 0; x < sub.size(); x++) {
                            XmlElement grp = (XmlElement) sub.elementAt(x);
                            ContactFolder f = findOrAddGroup(
                                    grp.getAttribute("id"),
                                    grp.getAttribute("name"),
                                    grp.getAttribute("unread"));
                            feedKeys.put("group/" + f.name, "lenta" + keyIndex++);
                            Vector subFeeds;
                            if ((subFeeds = grp.findChildren("item", null)) != null) {
                                for (int y = 0; y < subFeeds.size(); y++) {
                                    XmlElement feedEl = (XmlElement) subFeeds.elementAt(y);
                                    feedEl.getAttribute("jid");
                                    String node = feedEl.getAttribute("node");
                                    String feedName = null;
                                    String favicon = null;
                                    String unreadStr = null;
                                    Vector mxElements;
                                    // Name, favicon and unread count come from the namespaced x
                                    // child; the favicon is skipped on low-memory devices.
                                    if ((mxElements = feedEl.findChildren("x", "yandex:mail:lenta")) != null
                                            && !mxElements.isEmpty()) {
                                        XmlElement mxEl = (XmlElement) mxElements.firstElement();
                                        feedName = mxEl.getChildText("name");
                                        if (!DeviceInfo.lowMemory) {
                                            favicon = mxEl.getChildText("favicon");
                                        }
                                        unreadStr = mxEl.getChildText("unread");
                                    }
                                    // A missing unread value makes parseInt throw and leaves 0; a
                                    // negative value is clamped to 0 below.
                                    int unread = 0;
                                    try {
                                        unread = Integer.parseInt(unreadStr);
                                    } catch (Exception ex) {
                                    }
                                    if (feedName == null)
                                        feedName = "";
                                    if (unread < 0)
                                        unread = 0;
                                    // Counts feeds in this response only. With zero feeds the tags
                                    // are skipped and the screen is hidden rather than shown, even
                                    // though groups may still hold an older tree.
                                    feedCount++;
                                    f.getOrAddChild(node, feedName, unread, favicon);
                                    feedKeys.put("feed/" + node, "lenta" + keyIndex++);
                                }
                            }
                        }
                    }
                }
                // Set before the tag lookup, so the findLabel call below does not wait.
                groupsReady = true;
                MailSource root;
                ContactFolder rootFolder;
                // Tags are added only under a label named "root" of type 1, and only when feeds
                // arrived. Each becomes a type 2 child with its count as unread, and gets a
                // "lentat" store name from its own counter.
                if ((root = findLabel("root")) != null && root.type == 1
                        && (rootFolder = (ContactFolder) root) != null && feedCount > 0) {
                    XmlElement tags = query.getChild("tags");
                    Vector children;
                    if (group != null && tags != null && (children = tags.findChildren("tag", null)) != null) {
                        for (int tagIdx = 0; tagIdx < children.size(); tagIdx++) {
                            XmlElement tag = (XmlElement) children.elementAt(tagIdx);
                            String id = tag.getAttribute("id");
                            String title = tag.getAttribute("title");
                            String count = tag.getAttribute("count");
                            int unread;
                            try {
                                unread = Integer.parseInt(count);
                            } catch (Exception ex) {
                                unread = 0;
                            }
                            // The favorite tag gets a fixed icon key; other tags have none.
                            rootFolder.getOrAddChild(id, title, unread, id.equals("favorite") ? "_injar101" : null).type = 2;
                            feedKeys.put("tag/" + id, "lentat" + tagIndex++);
                        }
                    }
                }
                // The screen is shown only when the response contained at least one feed.
                if (!groups.isEmpty() && feedCount > 0) {
                    // First tree: create the screen, push it and raise the visible count to 3;
                    // removal below sets it back to 2.
                    if (current == null) {
                        current = new FeedScreen();
                        refreshScreen();
                        ScreenStack.pushScreen(current, false);
                        RendererFactory.setVisibleCount(3);
                        MainScreen.loadUnreadFeedItems();
                    } else if (!fromCache && mode == 0) {
                        Object selected = current.getSelectedItem();
                        String focusId = null;
                        if (selected != null && selected instanceof ListEntryItem) {
                            focusId = ((ListEntryItem) selected).labelData.name;
                        }
                        // Rebuilding the open list keeps the cursor on the previously selected
                        // group or feed by passing its id as the focus.
                        current.openLabel(rootId, focusId);
                    }
                    // persist only when the feed list changed
                    if (!fromCache && md5Changed) {
                        // The store mapping is rewritten and the raw response is saved in
                        // ObjectCache under an id built from the account's bare JID.
                        persistFeed();
                        XmppAccount settings;
                        String account;
                        if ((account = (settings = App.settings) != null ? settings.getBareJid() : null) != null) {
                            String cacheGridClicked = MailListScreen.buildRequestId(account, e, 0, gridClicked);
                            ObjectCache.getInstance();
                            ObjectCache.save(cacheGridClicked, e, true);
                        }
                    }
                } else if (current != null && md5Changed && !newMd5.equals(prevMd5)) {
                    // no groups to show: hide Lenta entirely
                    System.out.println();
                    // Reached when a changed tree has no feeds and a new md5. The screen is
                    // deactivated, taken off the stack (after switching to index 0 if it was on
                    // top), and the mapping is persisted.
                    current.onDeactivate();
                    if (ScreenStack.currentScreen() == current) {
                        ScreenStack.setIndex(0);
                    }
                    ScreenStack.removeScreen(current);
                    RendererFactory.setVisibleCount(2);
                    current = null;
                    mode = 0;
                    persistFeed();
                }
            }
        }
    }

    /** Called when a lenta request fails. */
    public static void onFeedLoadError(String gridClicked) {
        // Clears the hint, then reports the failure only in the view that waited for it; other
        // failures are silent.
        showHint(null, 1);
        // Headline request ids start with "lenta_items."; an id ending in "u" was an unread-only
        // request.
        if (gridClicked.startsWith("lenta_items.")) {
            if (mode == 1) {
                new ConfirmScreen("Не удалось загрузить ленту",
                        current, null);
                // unread page failed on an empty list: fall back to regular mode
                if (gridClicked.endsWith("u") && items.isEmpty()) {
                    // The bottom row becomes the "no unread, read all" entry, which loads the
                    // feed's common mode when activated.
                    pageBefore = null;
                    pageMode = "common_mode";
                    nextUnreadMode = true;
                    rebuildEntries(null);
                }
                return;
            }
        } else if (gridClicked.startsWith("lenta_message.") && mode == 2) {
            // The list is restored first, so the error dialog appears over the headlines.
            openArticleView();
            new ConfirmScreen("Не удалось загрузить новость",
                    current, null);
        }
    }

    /** Applies a feed items response onto the item list. */
    public static void applyItemsResponse(String gridClicked, XmlElement e, boolean fromCache) {
        // a '*' in the request id marks the unread items request
        if (gridClicked.indexOf('*') > 0) {
            // This branch does not take lock and never touches items; it only refreshes
            // cachedGroups and unreadCount. A repeated md5 returns at once, and any parsing error
            // drops the response.
            try {
                XmlElement q = e.getChild("query");
                XmlElement s = q.getChild("set");
                String md5 = "";
                if (s != null) {
                    md5 = s.getChildText("md5");
                }
                if (md5 != null && md5.length() > 0) {
                    if (md5.equals(unreadMd5))
                        return;
                    unreadMd5 = md5;
                }
                // The total comes from the first namespaced x child; if it is missing or
                // unparsable the previous count is kept.
                try {
                    unreadCount = Integer.parseInt(((XmlElement) q.findChildren("x", "yandex:mail:lenta")
                            .firstElement()).getChildText("unread"));
                } catch (Exception ex) {
                }
                Vector itemList = q.findChildren("item", null);
                Vector unreadItems = new Vector();
                // Only items carrying the unread marker are kept. Their feed is looked up by
                // feed_id, or else a placeholder source named by the sender title is used.
                for (int idx = 0; idx < itemList.size(); ++idx) {
                    XmlElement item = (XmlElement) itemList.elementAt(idx);
                    long createdAt = 0L;
                    try {
                        createdAt = WapTextUtils.parseDateMillis(item.getChild("delay").getAttribute("stamp"));
                    } catch (Exception ex) {
                    }
                    String id = item.getAttribute("node");
                    XmlElement x = item.getChild("x");
                    boolean saved = x.getChild("archived") != null;
                    String nick = x.getChild("from").getAttribute("title");
                    String jid = x.getChildText("feed_id");
                    boolean unread = x.getChild("unread") != null;
                    XmlElement tags = x.getChild("tags");
                    boolean starred = false;
                    Vector tagChildren;
                    if (tags != null
                            && (tagChildren = tags.children) != null) {
                        for (int ti = 0; ti < tagChildren.size(); ++ti) {
                            XmlElement t = (XmlElement) tagChildren.elementAt(ti);
                            if ("tag".equals(t.name)
                                    && "favorite".equals(t.getAttribute("id"))) {
                                starred = true;
                                break;
                            }
                        }
                    }
                    String preview = x.getChildText("firstline");
                    String title = "";
                    try {
                        title = x.getChild("subj").getChildText("text");
                    } catch (Exception ex) {
                    }
                    MailSource parent;
                    if ((parent = findLabel(jid)) == null) {
                        parent = new MailSource("", nick, 0);
                    }
                    if (unread) {
                        unreadItems.addElement(new MailThread(id, title, preview, parent, unread,
                                starred, saved, createdAt));
                    }
                }
                // The vector is replaced as a whole, so callers that already hold the old vector
                // keep a consistent list.
                cachedGroups = unreadItems;
                MainScreen.refreshList();
                return;
            } catch (Throwable th) {
                return;
            }
        }
        // Regular headline responses update items and the list under lock.
        synchronized (lock) {
            boolean rebuild = false;
            try {
                // Responses to an older request are dropped, so fast paging does not show an
                // earlier page.
                if (!gridClicked.equals(pendingRequest))
                    return;
                // In list mode the response is ignored apart from clearing the hints below.
                if (mode != 0) {
                    // save selection if on items page
                    String selId = null;
                    Object sel;
                    if (current != null && (sel = current.getSelectedItem()) != null
                            && sel instanceof MailThread) {
                        selId = ((MailThread) sel).id;
                    }
                    XmlElement queryEl = e.getChild("query");
                    XmlElement s = queryEl.getChild("set");
                    String newMd5 = "";
                    String newPageBefore = null;
                    String newPageAfter = null;
                    if (s != null) {
                        newPageBefore = s.getChildText("page_before");
                        newPageAfter = s.getChildText("page_after");
                        newMd5 = s.getChildText("md5");
                    }
                    // same data as shown: keep existing items
                    if (newMd5 != null && newMd5.length() > 0 && newMd5.equals(itemsMd5)) {
                        if (!fromCache) {
                            showHintIfMatch("Загрузка ленты...", 1);
                            showHintIfMatch("Обновление...", 1);
                        }
                        return;
                    }
                    // The list is cleared first, so findOrAddItem creates each headline anew; a
                    // node id repeated in one response updates the first entry instead of adding a
                    // second one.
                    items.removeAllElements();
                    int processed = 0;
                    int newUnread = 0;
                    Vector itemsList = queryEl.findChildren("item", null);
                    for (int i2 = 0; i2 < itemsList.size(); ++i2) {
                        XmlElement item = (XmlElement) itemsList.elementAt(i2);
                        long createdAt = 0L;
                        try {
                            createdAt = WapTextUtils.parseDateMillis(item.getChild("delay").getAttribute("stamp"));
                        } catch (Exception ex) {
                        }
                        String id = item.getAttribute("node");
                        XmlElement x = item.getChild("x");
                        boolean saved = x.getChild("archived") != null;
                        String nick = x.getChild("from").getAttribute("title");
                        String jid = x.getChildText("feed_id");
                        boolean unread = x.getChild("unread") != null;
                        XmlElement tags = x.getChild("tags");
                        boolean starred = false;
                        Vector tagChildren;
                        if (tags != null
                                && (tagChildren = tags.children) != null) {
                            for (int ti = 0; ti < tagChildren.size(); ++ti) {
                                XmlElement t = (XmlElement) tagChildren.elementAt(ti);
                                if ("tag".equals(t.name)
                                        && "favorite".equals(t.getAttribute("id"))) {
                                    starred = true;
                                    break;
                                }
                            }
                        }
                        String preview = x.getChildText("firstline");
                        String title = "";
                        try {
                            title = x.getChild("subj").getChildText("text");
                        } catch (Exception ex) {
                        }
                        // Stops filling if the user went back to the group list meanwhile.
                        if (mode == 0)
                            break;
                        MailSource parent;
                        if ((parent = findLabel(jid)) == null) {
                            parent = new MailSource("", nick, 0);
                        }
                        MailThread entry;
                        if ((entry = findOrAddItem(id, title, preview, parent, unread, starred, saved,
                                true, true, true, createdAt)) != null) {
                            if (unread)
                                ++newUnread;
                            ++processed;
                            // The first headline carries the page size in limit and the response
                            // md5 in note; restoreItems reads note back to recover itemsMd5 for a
                            // stored page.
                            if (i2 == 0) {
                                entry.limit = (short) itemsList.size();
                                entry.note = newMd5;
                                currentNodeId = entry.id;
                            }
                        }
                    }
                    // Paging state is rebuilt from scratch for this page.
                    pageMode = null;
                    pageBefore = null;
                    if (mode != 0) {
                        boolean unreadPage;
                        // For a regular page, page_after becomes the top row token and page_before
                        // the bottom row token. For example, page_before "p2" and page_after "p0"
                        // make "load previous" request p0 and "load more" request p2.
                        if (!(unreadPage = gridClicked.endsWith("u"))) {
                            pageBefore = newPageAfter;
                            pageMode = newPageBefore;
                            nextUnreadMode = false;
                        } else {
                            // no items in unread mode: offer the common mode
                            pageMode = processed == 0 ? "common_mode" : "next_unread";
                            // A non-empty unread page gets a "next_unread" bottom row, whose
                            // activation marks the shown headlines read and fetches more unread
                            // ones.
                            nextUnreadMode = true;
                        }
                        // The new page is stored under the feed's record store, "u"-prefixed in
                        // unread mode.
                        saveSelection(nextUnreadMode);
                        if (mode != 0) {
                            // With notifications on, a regular page that has unread headlines and
                            // a further page reopens the feed in unread mode: the feed counter is
                            // set to this page's unread count and openFeed sends the unread
                            // request. fromCache is forced so the hints stay until that answer
                            // arrives.
                            if (!unreadPage && AppSettings.getInstance().notifications
                                    && newUnread > 0 && newPageAfter != null) {
                                MailSource cf;
                                if ((cf = findLabel(stripPrefix(currentFeed))).type != 2)
                                    cf.number = newUnread;
                                openFeed(currentFeed);
                                fromCache = true;
                            } else {
                                rebuildEntries(selId);
                                rebuild = true;
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
            if (!fromCache) {
                showHintIfMatch("Загрузка ленты...", 1);
                showHintIfMatch("Обновление...", 1);
            }
            // After a rebuild that followed a refresh or openFeed, the tree is re-requested once
            // so counters catch up.
            if (rebuild && refreshPendingFlag) {
                refreshPendingFlag = false;
                lastRefreshTime = System.currentTimeMillis();
                MailListScreen.getInstance().requestLenta(false, true);
            }
            return;
        }
    }

    /** Applies an article response onto the article view. */
    public static void applyArticleResponse(String requestId, XmlElement e,
            boolean messageIdFilter) {
        // Any response other than the latest article request is ignored.
        if (!requestId.equals(articleRequest))
            return;
        // ignore stale response after user navigated away
        if (mode == 2) {
            // The article is laid out only while the article view is still open.
            String icon = null;
            try {
                XmlElement bodyEl = e.getChild("body");
                String bodyText = "";
                String title = "";
                String newsJid = "";
                String feedId = "";
                boolean unread = false;
                try {
                    Vector subEl;
                    // From the namespaced x child: feed_id picks the source label, link is shown
                    // under the body, node is the article id, the from title names the source, and
                    // the subj text becomes the shown subject. Missing parts keep their empty
                    // defaults.
                    if (!(subEl = e.findChildren("x", "yandex:mail:lenta")).isEmpty()) {
                        XmlElement mx = (XmlElement) subEl.elementAt(0);
                        newsJid = mx.getChildText("feed_id");
                        feedId = mx.getChildText("link");
                        icon = mx.getAttribute("node");
                        title = mx.getChild("from").getAttribute("title");
                        bodyText = mx.getChild("subj").getChildText("text");
                        if (mx.getChild("unread") != null) {
                            unread = true;
                        }
                    }
                } catch (Exception ex) {
                }
                long createdAt = 0L;
                try {
                    createdAt = WapTextUtils.parseDateMillis(e.getChild("delay").getAttribute("stamp"));
                } catch (Exception ex) {
                }
                // cached false stores the article in itemStore; the final true marks it read and
                // clears the loading hint.
                showArticle(icon, newsJid, title, bodyText, createdAt,
                        bodyEl.getText(), feedId, false, true);
                // For a previously unread article the global count drops by one, never below zero,
                // and the item leaves the main screen's recent list.
                if (unread && !messageIdFilter) {
                    if (unreadCount > 0)
                        --unreadCount;
                    MainScreen.removeFromRecent(icon);
                }
                return;
            } catch (Throwable th) {
                // Any failure returns to the headline list with an error dialog.
                try {
                    openArticleView();
                    new ConfirmScreen("Не удалось показать новость",
                            current, null);
                    return;
                } catch (Throwable th2) {
                    return;
                }
            }
        }
    }

    /** add or find a group in the group/feed tree. */
    private static ContactFolder findOrAddGroup(String id, String name, String unreadStr) {
        // Parses the unread count, with 0 when missing. The "all" group also sets unreadCount. An
        // existing group keeps its children and only has its count updated; since
        // applyFeedResponse clears groups before a full tree, it creates new groups there.
        int unread = 0;
        try {
            unread = Integer.parseInt(unreadStr);
        } catch (Exception ex) {
        }
        if ("all".equals(id))
            unreadCount = unread;
        ContactFolder found = null;
        for (int i = 0; i < groups.size(); i++) {
            ContactFolder f;
            if ((f = (ContactFolder) groups.elementAt(i)).name.equals(id)) {
                found = f;
                break;
            }
        }
        if (found == null) {
            found = new ContactFolder(id, name, unread);
            groups.addElement(found);
        } else {
            found.number = unread;
        }
        return found;
    }

    /** add or find a MailThread item. Returns null if it is new and has no parent. */
    private static MailThread findOrAddItem(String id, String nick, String preview,
            MailSource parent, boolean unread,
            boolean starred, boolean archived, boolean setUnread, boolean setStarred, boolean setArchived,
            long timestamp) {
        // An existing entry only has the flags chosen by the three set arguments updated; title,
        // preview and time are ignored, and the layout is refreshed.
        for (int i = 0; i < items.size(); i++) {
            Object o;
            if ((o = items.elementAt(i)) instanceof MailThread && ((MailThread) o).id.equals(id)) {
                MailThread entry = (MailThread) o;
                if (setUnread)
                    entry.unread = unread;
                if (setStarred)
                    entry.starred = starred;
                if (setArchived)
                    entry.archived = archived;
                entry.updateLayout(feedMode);
                return entry;
            }
        }
        MailThread entry = null;
        // Without a parent nothing is created and null is returned. setItemRead and
        // setItemImportant pass no parent, so ids not on the current page are ignored locally.
        if (parent != null) {
            entry = new MailThread(id, nick,
                    preview, parent, unread, starred, archived, timestamp);
            items.addElement(entry);
        }
        return entry;
    }

    /** Loads the page behind a navigation entry, or marks the listed items read. */
    public static void loadPage(ChatItem item, boolean reverse) {
        // ChatItem.loadMode is 0 for a token page, 1 for "next_unread" and 2 for "common_mode".
        // Only the headline and article views page.
        if (mode == 1 || mode == 2) {
            showHint("Загрузка ленты...", 1);
            itemCount = reverse ? -1 : 1;
            // Token pages anchor at the previous or next token; the unread and common modes start
            // without an anchor.
            currentNodeId = item.loadMode != 0 ? null : reverse ? pageBefore : pageMode;
            // Cleared so the answer is not skipped as unchanged.
            itemsMd5 = "";
            boolean cached = false;
            // Token and common pages first try the stored copy for that anchor, so cached
            // headlines appear at once.
            if (item.loadMode != 1) {
                cached = restoreItems(currentFeed, currentNodeId, false);
            } else {
                // "Load new" marks every unread headline on the page read in one call. For
                // example, unread ids a and c give "a,c" and a count of 2.
                StringBuffer sb = new StringBuffer();
                int count = 0;
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Object o;
                        MailThread entry;
                        if ((o = items.elementAt(i)) instanceof MailThread && (entry = (MailThread) o).unread) {
                            if (sb.length() > 0)
                                sb.append(',');
                            sb.append(entry.id);
                            ++count;
                        }
                    }
                }
                if (count > 0) {
                    // wasRead equals read here, so setItemRead leaves counters alone and the feed
                    // counter is lowered by the count below. For example, 5 minus 2 gives 3; tags
                    // and results below zero are skipped.
                    setItemRead(sb.toString(), true, false, true);
                    MailSource cf;
                    int unread;
                    if ((cf = findLabel(stripPrefix(currentFeed))) != null && cf.type != 2
                            && (unread = cf.number - count) >= 0) {
                        cf.number = unread;
                    }
                }
            }
            // A request goes out for unread and common pages, and for token pages with no stored
            // copy; a stored token page is shown without contacting the server.
            if (!cached || item.loadMode != 0) {
                pendingRequest = MailListScreen.getInstance()
                        .requestLentaItems(currentFeed, currentNodeId, item.loadMode == 1, false);
                return;
            }
            showHintIfMatch("Загрузка ленты...", 1);
        }
    }

    /** rebuild entries from items plus page navigation entries. */
    private static void rebuildEntries(String selId) {
        // An empty id, or a pending step from an article, means no previous selection is restored.
        if (selId != null && selId.length() == 0 || resetScrollPending)
            selId = null;
        Vector ne = new Vector();
        boolean hasPrev = pageBefore != null && pageBefore.length() > 0;
        if (hasPrev) {
            // The top row is read-only: moveUp loads it when armed, while moveDown ignores it.
            ChatItem prev = new ChatItem(70, "Загрузить предыдущие", null);
            prev.readOnly = true;
            prev.autoLoad = true;
            ne.addElement(prev);
        }
        MailThread restoredItem = null;
        for (int i = 0; i < items.size(); i++) {
            MailThread entry = (MailThread) items.elementAt(i);
            entry.updateLayout(feedMode);
            ne.addElement(entry);
            if (selId != null && restoredItem == null && selId.equals(entry.id))
                restoredItem = entry;
        }
        boolean hasNext = pageMode != null && pageMode.length() > 0;
        if (hasNext) {
            boolean nextMode = pageMode.equals("next_unread");
            boolean allMode = pageMode.equals("common_mode");
            String lbl;
            if (nextMode) {
                lbl = "Загрузить новые";
            } else if (allMode) {
                lbl = "Непрочитанных нет, читать все";
            } else {
                lbl = "Загрузить еще";
            }
            ChatItem next = new ChatItem(71, lbl, null);
            // The bottom row's loadMode tells loadPage how to fetch: 1 for "next_unread", 2 for
            // "common_mode", 0 for a token.
            next.loadMode = nextMode ? 1 : (allMode ? 2 : 0);
            next.readOnly = false;
            next.autoLoad = true;
            ne.addElement(next);
        }
        entries = ne;
        if (restoredItem != null) {
            // The previously selected headline keeps focus and is scrolled into view.
            current.selected = ne.indexOf(restoredItem);
            if (!current.isItemVisible()) {
                current.clampScrollUp();
            }
        } else {
            // Otherwise focus follows paging direction. Backward paging selects the last headline
            // above the bottom row; for example, top row, three headlines and bottom row make five
            // rows, and 5 - 2 = 3 selects the third headline. Forward or fresh loads select the
            // first headline after the top row.
            current.selected = itemCount == -1 ? ne.size() - (hasNext ? 2 : 1)
                    : (hasPrev ? 1 : 0);
            if (itemCount == 1) {
                current.scrollOffset = 0;
            } else {
                current.clampScrollUp();
            }
        }
        current.updateCommands();
        showHintIfMatch("Обновление...", 1);
        refreshScreen();
        // After stepping past a page edge from an article, the newly selected headline's article
        // is opened to continue reading.
        if (resetScrollPending) {
            resetScrollPending = false;
            if (current != null)
                current.openSelectedItem();
        }
    }

    /** Leaves the article view and returns to the item list. */
    private static void openArticleView() {
        // Clearing the request id drops a late article response; image loaders for the old article
        // are stopped.
        articleRequest = "";
        articleView = null;
        articleHeader = null;
        setTitle(savedTitle, savedSubtitle);
        mode = 1;
        current.setWrap(false);
        ImageCache.clearLoaders();
        showHintIfMatch("Загрузка новости...", 1);
        // An article opened from outside returns to the saved mode and the main screen instead of
        // staying in the headlines.
        if (pendingSwitch) {
            pendingSwitch = false;
            mode = savedMode;
            ScreenStack.removeOrFind((Object) MainScreen.instance);
        }
        articleUrl = null;
        articleBody = null;
        articleTitle = null;
        current.updateCommands();
        current.refresh();
        refreshScreen();
    }

    /**
     * Reload everything: reset refresh timer
     * and request fresh lenta data from the server.
     */
    public static void reloadAll() {
        // Requests the tree and, outside the list view, the open feed again. In unread mode the
        // feed is requested without an anchor; refreshPendingFlag makes the items answer fetch the
        // tree once more.
        lastRefreshTime = System.currentTimeMillis();
        MailListScreen.getInstance().requestLenta(false, true);
        if (mode != 0) {
            showHint("Обновление...", 1);
            refreshPendingFlag = true;
            pendingRequest = MailListScreen.getInstance()
                    .requestLentaItems(currentFeed, nextUnreadMode ? null : currentNodeId, false, true);
        }
        MainScreen.loadUnreadFeedItems();
        MainScreen.refreshList();
    }

    public static void refreshMainList() {
        MainScreen.loadUnreadFeedItems();
        MainScreen.refreshList();
    }

    /** Marks the comma separated items read or unread and updates counters. */
    private static void setItemRead(String ids, boolean read, boolean closeArticle, boolean wasRead) {
        // ids is a comma-separated list, such as "a,b". Each headline on the page gets unread set
        // to !read, the server is told, and the page is stored.
        if (ids != null) {
            Vector idList = WapTextUtils.splitList(ids);
            for (int i = 0; i < idList.size(); i++) {
                // Only the unread flag is applied here.
                findOrAddItem((String) idList.elementAt(i), null, null, null, !read, false, false, true, false,
                        false, 0L);
            }
            try {
                // Both hashes and the first headline's stored md5 are cleared, so the next tree
                // and items responses are applied even if the server sends the same md5, and a
                // stored page cannot restore the old hash.
                feedMd5 = "";
                itemsMd5 = "";
                ((MailThread) items.elementAt(0)).note = null;
            } catch (Exception ex) {
            }
            MailListScreen.getInstance();
            MailListScreen.markLentaRead(ids, read);
            saveSelection(nextUnreadMode);
            // Marking unread from the article view closes it.
            if (mode == 2 && closeArticle && !read) {
                openArticleView();
            }
            // Counters change only when the state flips. A non-tag feed counter moves by one (for
            // example 4 to 3 when marked read) if it stays at zero or above. unreadCount grows on
            // unread but is not lowered on read.
            if (wasRead != read) {
                MailSource cf;
                if ((cf = findLabel(stripPrefix(currentFeed))) != null && cf.type != 2) {
                    lastRead = read;
                    int unread = cf.number;
                    if (read) {
                        unread--;
                    } else {
                        unread++;
                        unreadCount++;
                    }
                    if (unread >= 0) {
                        cf.number = unread;
                        MainScreen.refreshList();
                    }
                    return;
                }
                // For tags or unknown feeds only the global count is raised when marking unread.
                if (!read) {
                    unreadCount++;
                    MainScreen.refreshList();
                }
            }
        }
    }

    private static void setItemImportant(String id, boolean important) {
        // Sets the starred flag locally and tags the item on the server.
        findOrAddItem(id, null, null, null, false, important, false, false, true, false, 0L);
        MailListScreen.getInstance();
        MailListScreen.setLentaTag(id, important);
        // A page anchored at a node and not in unread mode is re-requested to reflect the change,
        // and an open article returns to the list.
        if (currentNodeId != null && currentNodeId.length() > 0 && !nextUnreadMode) {
            pendingRequest = MailListScreen.getInstance().requestLentaItems(currentFeed, currentNodeId, false, true);
            if (mode == 2) {
                openArticleView();
            }
        }
    }

    /** find MailSource by id (searches feeds of all groups, then groups). */
    public static MailSource findLabel(String feedId) {
        // Null or empty ids give null. Otherwise the caller waits in 100 ms steps until the tree
        // is ready, then searches anyway; this blocks the calling thread.
        if (feedId != null && feedId.length() != 0) {
            // wait up to 10 s for groups to be populated
            for (int w = 0; !groupsReady && w < 100; w++) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                }
            }
            // Feeds and tags are searched before groups, so a child whose id equals a group id
            // wins.
            for (int i = 0; i < groups.size(); i++) {
                ContactFolder g = (ContactFolder) groups.elementAt(i);
                for (int j = 0; j < g.children.size(); j++) {
                    MailSource f;
                    if ((f = (MailSource) g.children.elementAt(j)).name.equals(feedId))
                        return f;
                }
            }
            for (int i = 0; i < groups.size(); i++) {
                ContactFolder g = (ContactFolder) groups.elementAt(i);
                if (feedId.equals(g.name))
                    return g;
            }
            return null;
        }
        return null;
    }

    /** stores the current item page of the open feed. */
    private static void saveSelection(boolean nextUnread) {
        // The store is found through feedKeys for currentFeed; a feed without a key or label
        // stores nothing.
        MailSource f;
        Object key;
        if ((f = findLabel(stripPrefix(currentFeed))) != null && (key = feedKeys.get(currentFeed)) != null) {
            String fid = (String) key;
            // Unread pages go to the same name with a "u" prefix; for example, lenta3 becomes
            // ulenta3.
            if (nextUnread)
                fid = "u" + fid;
            // Unread and tag stores are deleted before writing, so they hold only the latest page;
            // regular feed stores are passed to updateStore as they are.
            if (nextUnread || f.type == 2) {
                RecordStoreHelper.deleteStore(fid);
            }
            if (fid != null) {
                MailThread.updateStore(fid, items, pageBefore, pageMode);
            }
        }
    }

    /** shows the stored item page of a feed; returns whether any item was restored. */
    private static boolean restoreItems(String btnId, String nextKey, boolean nextUnread) {
        // Returns false without touching the list when the label is unknown.
        MailSource f;
        if ((f = findLabel(stripPrefix(btnId))) == null)
            return false;
        Object key = feedKeys.get(btnId);
        byte[] cached = null;
        if (key != null) {
            String fid = (String) key;
            cached = RecordStoreHelper.readRecord(nextUnread ? "u" + fid : fid, 0);
        }
        // Reads record 0 of the feed's store (or its "u" store) and lets loadRecords pick entries
        // for the anchor nextKey.
        Vector cachedList = MailThread.loadRecords(cached, nextKey);
        Vector loadedItems = new Vector();
        String pageAfter = null;
        String pageFirst = null;
        String md5 = itemsMd5;
        boolean added = false;
        boolean firstFound = false;
        boolean md5Available = false;
        if (cachedList != null) {
            for (int i = 0; i < cachedList.size(); i++) {
                // Strings in the loaded vector are paging tokens: the one at index 0 is the
                // previous-page token, and any later one the next-page token.
                if (cachedList.elementAt(i) instanceof String) {
                    if (i == 0)
                        pageFirst = (String) cachedList.elementAt(i);
                    else
                        pageAfter = (String) cachedList.elementAt(i);
                } else {
                    MailThread entry;
                    if (!(entry = (MailThread) cachedList.elementAt(i)).deleted) {
                        // Headlines marked deleted are skipped; the first kept one becomes the
                        // anchor and supplies the stored md5 from its note.
                        if (!firstFound) {
                            firstFound = true;
                            currentNodeId = entry.id;
                            if (entry.note != null) {
                                md5Available = true;
                                md5 = entry.note;
                            }
                        }
                        added = true;
                        loadedItems.addElement(entry);
                    }
                }
            }
        }
        try {
            // The title bar shows the feed name while in the headline view, even when nothing was
            // restored.
            if (f != null && mode == 1) {
                setTitle(f.displayName, f.iconPath);
            }
        } catch (Exception e) {
        }
        // The list is replaced only when at least one headline was restored; without a stored md5,
        // itemsMd5 is cleared so the next response is applied.
        if (added) {
            pageMode = pageAfter;
            pageBefore = pageFirst;
            if (md5Available)
                itemsMd5 = md5;
            else
                itemsMd5 = "";
            items.removeAllElements();
            for (int i = 0; i < loadedItems.size(); i++) {
                items.addElement(loadedItems.elementAt(i));
            }
            rebuildEntries(null);
        } else {
            // Nothing stored: the shown rows stay and only the commands are updated.
            current.updateCommands();
        }
        return added;
    }

    /** Returns the text unchanged. */
    public static String prepareTitle(String feedId) {
        return feedId;
    }

    /** Returns the text unchanged. */
    public static String prepareText(String feedId) {
        return feedId;
    }

    private static boolean loadArticleFromCache(String nodeId) {
        // Returns false when there is no store, no record or a read error, and the caller then
        // requests the article from the server.
        try {
            byte[] cachedBytes;
            if (itemStore == null || (cachedBytes = itemStore.read(nodeId)) == null)
                return false;
            ByteArrayInputStream bis = new ByteArrayInputStream(cachedBytes);
            DataInputStream dis = new DataInputStream(bis);
            // The layout matches the writer in showArticle: a short format number, feed id,
            // subject, time, raw HTML and link.
            dis.readShort();
            String newsJid = dis.readUTF();
            String title = dis.readUTF();
            long createdAt = dis.readLong();
            String rawHtml = dis.readUTF();
            String feedId = dis.readUTF();
            // No source title is stored, so a feed that is not in the tree is shown with an empty
            // source name; cached true prevents writing the article back.
            showArticle(nodeId, newsJid, null, title,
                    createdAt, rawHtml, feedId, true, true);
            dis.close();
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /** Lays out and shows an article; stores it unless it came from the store. */
    private static void showArticle(String nodeId, String newsJid, String title,
            String subject, long createdAt, String rawHtml,
            String feedId, boolean cached, boolean refreshNavigation) {
        // The current title is saved before the bar is cleared, so openArticleView can restore it.
        ScrollCanvas view = null;
        try {
            savedTitle = titleText;
            savedSubtitle = subtitle;
            setTitle("", null);
            StringBuffer htmlBuf = new StringBuffer(rawHtml.length() + 256);
            articleTitle = subject;
            articleBody = rawHtml;
            articleUrl = feedId;
            // The body is wrapped in html with a marker tag at the top; a non-empty link is
            // appended after a rule as a grey anchor.
            htmlBuf.append("<html><ymailnewstitle/>");
            htmlBuf.append(rawHtml);
            if (feedId != null && feedId.length() > 0) {
                htmlBuf.append("<hr/>");
                htmlBuf.append("<a href=\"");
                htmlBuf.append(feedId);
                htmlBuf.append("\" color=\"#AAA\">");
                htmlBuf.append(feedId);
                htmlBuf.append("</a>");
            }
            htmlBuf.append("</html>");
            int screenFullW = DeviceInfo.getScreenWidth();
            int viewW = screenFullW - 1;
            MailSource f;
            // A feed that is not in the tree gets a placeholder source named by title.
            if ((f = findLabel(newsJid)) == null) {
                if (title == null) {
                    title = "";
                }
                f = new MailSource("", title, 0);
            }
            articleHeader = new MessageHeader(f, subject, createdAt);
            // Visible height is the screen minus the header panel and the command bar.
            int viewH = DeviceInfo.getScreenHeight() - ((ItemPanel) current.content).getHeight()
                    - CommandMenu.getBarHeight();
            HtmlDocument ast = new HtmlParser(0).parse(htmlBuf.toString());
            HtmlDocument page = new LayoutEngine().layoutPage(ast, screenFullW);
            // When the article fits on one screen, the header gets 5 extra padding.
            if ((view = new ScrollCanvas(page, 0, current, viewW, viewH)).contentHeight <= view.height) {
                articleHeader.padding += 5;
            }
            BlobStore store;
            // Articles are stored only when not read from the store and once itemStore exists.
            if (!cached && itemStore != null && (store = itemStore) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(1); // version
                dos.writeUTF(newsJid);
                dos.writeUTF(subject);
                dos.writeLong(createdAt);
                dos.writeUTF(rawHtml);
                dos.writeUTF(feedId);
                store.write(nodeId, baos.toByteArray(), 0);
                dos.close();
            }
        } catch (Throwable th) {
            // Any layout or storage failure returns to the headline list; mode becomes 1, so the
            // view is not installed below.
            openArticleView();
            new ConfirmScreen("Не удалось показать новость",
                    current, null);
        }
        if (refreshNavigation)
            showHintIfMatch("Загрузка новости...", 1);
        // install the layout only if the user is still in article mode
        if (view != null && mode == 2) {
            articleView = view;
            refreshScreen();
            // Marking read uses lastRead as wasRead, so counters change only if the article was
            // unread when opened.
            if (refreshNavigation)
                setItemRead(nodeId, true, false, lastRead);
            // queue loading of the article's images
            Vector htmlElements = view.page.items;
            Vector imgsPending = new Vector();
            // Each laid-out element is checked for a URL in attribute code 8 and sizes in codes 3
            // and 4; both sizes default to the screen width minus 7.
            for (int i = 0; i < htmlElements.size(); i++) {
                HtmlElement elem = (HtmlElement) htmlElements.elementAt(i);
                String url = HtmlElement.getStringAttr(elem, 8, "");
                int maxW = HtmlElement.getIntAttr(elem, 3, DeviceInfo.getScreenWidth() - 7);
                int maxH = HtmlElement.getIntAttr(elem, 4, DeviceInfo.getScreenWidth() - 7);
                if (url != null && url.startsWith("http://")) {
                    InlineImage img = new InlineImage(url);
                    img.setWidth(maxW);
                    img.setHeight(maxH);
                    imgsPending.addElement(img);
                }
            }
            for (int i = 0; i < imgsPending.size(); i++) {
                InlineImage img = (InlineImage) imgsPending.elementAt(i);
                img.setHolder(current);
                ImageCache.addLoader(img);
            }
        }
        if (current != null)
            current.updateCommands();
    }

    /** persist feed key mapping and drop record stores that no longer match it. */
    private static void persistFeed() {
        // "lmap" holds an int 1, the bare JID, then key and store-name pairs. Old and new mappings
        // are compared to delete stores that became stale, and the new mapping is written
        // afterwards even if reading failed.
        try {
            byte[] mapHeader;
            if ((mapHeader = RecordStoreHelper.readRecord("lmap", 0)) != null) {
                ByteArrayInputStream mbis = new ByteArrayInputStream(mapHeader);
                DataInputStream mdis = new DataInputStream(mbis);
                // Another format number skips all deletion; the mapping is simply overwritten
                // below.
                if (mdis.readInt() == 1) {
                    String oldAcct = mdis.readUTF();
                    String curAcct = App.settings.getBareJid();
                    Vector oldKeys = new Vector();
                    Vector oldVals = new Vector();
                    // A different account makes every old store stale.
                    boolean acctChanged = !oldAcct.equals(curAcct);
                    try {
                        // Pairs are read until the stream ends; the end-of-stream exception leads
                        // into the comparison in the catch block.
                        while (true) {
                            String ok = mdis.readUTF();
                            String ov = mdis.readUTF();
                            oldKeys.addElement(ok);
                            oldVals.addElement(ov);
                        }
                    } catch (Exception eof) {
                        // Keys are compared as plain strings in both directions to find added and
                        // removed ones.
                        int oldCount = oldKeys.size();
                        Enumeration ke = feedKeys.keys();
                        Vector curKeys = new Vector();
                        Vector addedKeys = new Vector();
                        Vector removedKeys = new Vector();
                        if (!acctChanged) {
                            // find added keys: in current but not in old
                            while (ke.hasMoreElements()) {
                                String ck = (String) ke.nextElement();
                                curKeys.addElement(ck);
                                boolean found = false;
                                for (int ni = 0; ni < oldCount; ni++) {
                                    if (ck.equals(oldKeys.elementAt(ni))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    addedKeys.addElement(ck);
                            }
                            // find removed keys: in old but not in current
                            int curCount = curKeys.size();
                            for (int oi = 0; oi < oldCount; oi++) {
                                String ok = (String) oldKeys.elementAt(oi);
                                boolean found = false;
                                for (int ci = 0; ci < curCount; ci++) {
                                    if (ok.equals(curKeys.elementAt(ci))) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    removedKeys.addElement(ok);
                            }
                        }
                        // For another account, each old store is deleted in its plain, "m" and "u"
                        // form.
                        if (acctChanged) {
                            // account changed - remove all old lenta stores
                            for (int ai = 0; ai < oldCount; ai++) {
                                String val = (String) oldVals.elementAt(ai);
                                RecordStoreHelper.deleteStore(val);
                                RecordStoreHelper.deleteStore("m" + val);
                                RecordStoreHelper.deleteStore("u" + val);
                            }
                        } else {
                            // Each removed key's label is also taken out of the tree: a matching
                            // group is dropped whole, otherwise a matching child of a group.
                            for (int ri = 0; ri < removedKeys.size(); ri++) {
                                String rk = (String) removedKeys.elementAt(ri);
                                String rid = stripPrefix(rk);
                                for (int gi = 0; gi < groups.size(); gi++) {
                                    ContactFolder g;
                                    if ((g = (ContactFolder) groups.elementAt(gi)).name.equals(rid)) {
                                        groups.removeElement(g);
                                        break;
                                    }
                                    for (int si = 0; si < g.children.size(); si++) {
                                        MailSource f;
                                        if ((f = (MailSource) g.children.elementAt(si)).name.equals(rid)) {
                                            g.children.removeElement(f);
                                            break;
                                        }
                                    }
                                }
                                // Stores are deleted by the removed key's store name as well as
                                // with the "m" and "u" prefixes.
                                String rv = (String) oldVals.elementAt(oldKeys.indexOf(rk));
                                RecordStoreHelper.deleteStore(rv);
                                RecordStoreHelper.deleteStore("m" + rv);
                                RecordStoreHelper.deleteStore("u" + rv);
                            }
                            // feeds were added or removed: group stores may be stale, and so is
                            // any store that now names another key
                            if (!removedKeys.isEmpty() || !addedKeys.isEmpty()) {
                                // For example, if a new feed shifts feed/x from lenta3 to lenta4,
                                // the lenta3 stores are deleted; every group store is deleted
                                // whenever any key was added or removed.
                                for (int ri = 0; ri < oldKeys.size(); ri++) {
                                    if (((String) oldKeys.elementAt(ri)).startsWith("group/")
                                            || !oldVals.elementAt(ri).equals(feedKeys.get(oldKeys.elementAt(ri)))) {
                                        String oldVal = (String) oldVals.elementAt(ri);
                                        RecordStoreHelper.deleteStore(oldVal);
                                        RecordStoreHelper.deleteStore("m" + oldVal);
                                        RecordStoreHelper.deleteStore("u" + oldVal);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        // save new mapping
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        Enumeration e = feedKeys.keys();
        try {
            // The current feedKeys are written in Hashtable order; the account name comes from
            // App.settings.
            dos.writeInt(1);
            dos.writeUTF(App.settings.getBareJid());
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                String v = (String) feedKeys.get(k);
                dos.writeUTF(k);
                dos.writeUTF(v);
            }
        } catch (Exception ie) {
        }
        // Written as record 0 of "lmap"; write failures of the pairs still save what was written.
        RecordStoreHelper.writeRecord(bos.toByteArray(), "lmap", 0, true);
    }

    /** Selects the listed item with the given id; returns whether it is listed. */
    private static boolean hasUnread(String icon) {
        // Returns true at once if the headline is already selected; otherwise finds its row,
        // selects it and scrolls it into view. Outside the list views, or on any error, it returns
        // false.
        try {
            if (mode != 0 && icon != null) {
                Object selObj;
                if ((selObj = current.getSelectedItem()) != null && selObj instanceof MailThread
                        && icon.equals(((MailThread) selObj).id)) {
                    return true;
                }
                // Lets article stepping realign the list with the shown article after the
                // selection moved.
                for (int i = 0; i < entries.size(); i++) {
                    Object obj;
                    if ((obj = entries.elementAt(i)) != null && obj instanceof MailThread
                            && icon.equals(((MailThread) obj).id)) {
                        current.selected = i;
                        if (!current.isItemVisible()) {
                            current.clampScrollUp();
                        }
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shutdown cleanup: remove all lenta data stores.
     */
    public static void shutdown() {
        // The mapping is refreshed first so that "lmap" lists the current stores.
        try {
            // first, refresh mapping to current feedKeys
            persistFeed();
            byte[] mapHeader;
            if ((mapHeader = RecordStoreHelper.readRecord("lmap", 0)) != null) {
                ByteArrayInputStream mbis = new ByteArrayInputStream(mapHeader);
                DataInputStream mdis = new DataInputStream(mbis);
                int mv = mdis.readInt();
                mdis.readUTF();
                if (mv == 1) {
                    Vector keys = new Vector();
                    Vector vals = new Vector();
                    try {
                        while (true) {
                            String key = mdis.readUTF();
                            String val = mdis.readUTF();
                            keys.addElement(key);
                            vals.addElement(val);
                        }
                    } catch (Exception eof) {
                        // remove all stores
                        int cnt = keys.size();
                        // Plain and "u" stores are deleted for each mapped name, then the mapping
                        // itself.
                        for (int i = 0; i < cnt; i++) {
                            keys.elementAt(i);
                            String val = (String) vals.elementAt(i);
                            RecordStoreHelper.deleteStore(val);
                            RecordStoreHelper.deleteStore("u" + val);
                        }
                    }
                }
            }
            RecordStoreHelper.deleteStore("lmap");
        } catch (Throwable th) {
        }
        // Static state is reset so that a later tree response creates a new screen.
        feedMd5 = "";
        unreadMd5 = "";
        rootId = "root";
        groupsReady = false;
        ScreenStack.removeScreen(current);
        current = null;
        mode = 0;
        articleView = null;
        articleHeader = null;
        entries = null;
        cachedGroups = null;
        articleUrl = null;
        articleBody = null;
        articleTitle = null;
    }

    /** whether the unread page of a feed should be requested. */
    private static boolean passThroughHasTag(String fid) {
        // Returns true for a feed or group with unread headlines when notifications are on; tags
        // return false. Any exception, such as a missing label, returns true.
        try {
            if (!fid.startsWith("tag/") && AppSettings.getInstance().notifications
                    && findLabel(stripPrefix(fid)).number > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static void clearItemsMd5() {
        itemsMd5 = "";
    }

    /** Opens a specific lenta item from outside the feed screen. */
    public static void openItem(MailThread item) {
        // The previous mode is kept for the return, the article opens with a placeholder, and the
        // next list check forces a tree refresh.
        savedMode = mode;
        openArticle(item, true);
        refreshPending = true;
        pinnedThread = item;
        pendingSwitch = true;
    }

    public FeedScreen() {
        new StringBuffer();
        // Builds the header panel and an empty row list before the first openLabel.
        setParentForm(RendererFactory.createCommand(2));
        ((ItemPanel) content).setItem(new Integer(2), 0);
        entries = new Vector();
        setWrap(true);
        updateRefreshInterval();
        // A null label opens the root group list.
        openLabel((String) null, (String) null);
        // unreadCount is left at -1 after construction.
        unreadCount = -1;
    }

    /** recompute refresh interval from user settings. */
    public static void updateRefreshInterval() {
        // The setting is multiplied by 60000, so a value of 10 gives 600000 ms.
        refreshIntervalMs = AppSettings.getInstance().timeoutSeconds * 60000L;
    }

    public final void onActivate() {
        // Activation also runs the auto-refresh check before redrawing.
        GameCanvas.getInstance().setScreen(this);
        checkRefresh();
        refresh();
    }

    public final void onDeactivate() {
        // Closes an open menu when the screen loses focus.
        if (menu != null) {
            menu.closeMenu();
        }
    }

    public final View getItem() {
        return content;
    }

    public final View getFocusItem() {
        ItemPanel headerItem;
        (headerItem = new ItemPanel(SpriteSheet.getTabIcons())).addCode(2);
        // Disabled tab header showing the subscriptions label.
        headerItem.addItem("Подписки");
        headerItem.enabled = false;
        return headerItem;
    }

    /** Shows the groups (root) or the feeds of one group. */
    private void openLabel(String labelId, String focusId) {
        // Root lists a separator and one row per group; a group id lists that group's feeds and
        // tags; "all" lists the feeds of every group. Switches to mode 0 and may request a fresh
        // tree.
        synchronized (lock) {
            new StringBuffer().append("lent browse ").append(labelId).append(" focus ").append(focusId)
                    .append(" cmode ").append(FeedScreen.mode);
            // The earlier mode decides at the end whether a tree refresh is needed.
            int previousMode = FeedScreen.mode;
            FeedScreen.mode = 0;
            resetScrollPending = false;
            setWrap(true);
            // Null or empty means the root list.
            if (labelId == null || labelId.length() == 0) {
                labelId = "root";
            }
            boolean isRoot = labelId.equals("root");
            boolean isAll = labelId.equals("all");
            int focusIndex = 0;
            int index = 0;
            Vector list = new Vector();
            // Root starts with a subscriptions separator, which takes index 0.
            if (isRoot) {
                ItemPanel separator;
                (separator = new ItemPanel(2, new Integer(117440512), "Подписки")).backColor = SkinLoader
                        .getSkinColorAt(5);
                list.addElement(separator);
                index++;
            }
            boolean firstTag = true;
            for (int i = 0; i < groups.size(); i++) {
                ContactFolder folder;
                boolean isSelected;
                // The matched group's name and icon become the title.
                if (isSelected = (folder = (ContactFolder) groups.elementAt(i)).name.equals(labelId)) {
                    setTitle(folder.displayName, folder.iconPath);
                }
                // At root, focus goes to focusId or to the group shown before.
                if (!isSelected && !isAll) {
                    if (isRoot) {
                        list.addElement(new ListEntryItem(folder));
                        if (folder.name.equals(focusId) || rootId.equals(folder.name)) {
                            focusIndex = index;
                        }
                        index++;
                    }
                } else {
                    // index counts every added row, so focusIndex points at the right row even
                    // after separators.
                    Vector feeds = folder.children;
                    for (int j = 0; j < feeds.size(); j++) {
                        MailSource feed = (MailSource) feeds.elementAt(j);
                        // tags follow the feeds under their own separator
                        if (firstTag && feed.type == 2) {
                            firstTag = false;
                            ItemPanel separator;
                            (separator = new ItemPanel(2, new Integer(117440512), "Метки")).backColor = SkinLoader
                                    .getSkinColorAt(5);
                            list.addElement(separator);
                            index++;
                        }
                        list.addElement(new ListEntryItem(feed));
                        if (feed.name.equals(focusId)) {
                            focusIndex = index;
                        }
                        index++;
                    }
                }
            }
            if (isRoot) {
                setTitle("", null);
            }
            // Remembered so that back from a feed returns here.
            rootId = labelId;
            entries = list;
            scrollOffset = 0;
            recalcOffsets();
            // An empty list has no selection.
            selected = list.isEmpty() ? -1 : focusIndex;
            moveSelection(1);
            scrollOffset = 0;
            if (!isItemVisible()) {
                clampScrollUp();
            }
            refresh();
            setCommandListener((CommandListener) this);
            updateCommands();
            GameCanvas.getInstance().repaint();
            // Returning to the root from the headlines or an article fetches a fresh tree.
            if (isRoot && previousMode != 0) {
                lastRefreshTime = System.currentTimeMillis();
                showHint("Обновление...", 1);
                MailListScreen.getInstance().requestLenta(false, true);
            }
        }
    }

    public final int getItemCount() {
        if (entries == null) {
            return 0;
        }
        return entries.size();
    }

    protected final int paintTitleBar(Graphics graphics) {
        RendererFactory.getInstance().paint(graphics);
        return RendererFactory.getInstance().getBarHeight();
    }

    public final void switchNext() {
        ScreenStack.showNext();
    }

    public final void switchPrevious() {
        ScreenStack.showPrevious();
    }

    public final void moveUp() {
        boolean handled = false;
        Object o;
        ChatItem chatItem;
        // Up on an armed, read-only paging row in the headline view loads it instead of moving.
        if ((o = getSelectedItem()) != null && o instanceof ChatItem && (chatItem = (ChatItem) o).armed
                && chatItem.readOnly && mode == 1) {
            chatItem.armed = false;
            handled = true;
            super.activateSelected();
        }
        if (!handled) {
            super.moveUp();
        }
        updateCommands();
    }

    public final void moveDown() {
        boolean handled = false;
        Object o;
        ChatItem chatItem;
        // Down loads only an armed token row (loadMode 0); the unread and common rows need
        // explicit activation.
        if ((o = getSelectedItem()) != null && o instanceof ChatItem && (chatItem = (ChatItem) o).armed
                && chatItem.canLoad() && mode == 1 && chatItem.loadMode == 0) {
            chatItem.armed = false;
            handled = true;
            super.activateSelected();
        }
        if (!handled) {
            super.moveDown();
        }
        updateCommands();
    }

    public final void keyPressed(int keyCode) {
        try {
            // An open menu receives all keys.
            if (menu.isMenuOpen()) {
                super.keyPressed(keyCode);
                return;
            }
            int action = WapTextUtils.getFlagsForCode(keyCode);
            // Keys go to the article first; only unconsumed ones are handled here.
            if (articleView == null || !articleView.applyKeyMask(action)) {
                // '1' and '3' step through articles, '8' toggles read state
                if (mode == 2 && keyCode == Canvas.KEY_NUM1 && !pendingSwitch) {
                    goPrevItem();
                } else if (mode == 2 && keyCode == Canvas.KEY_NUM3 && !pendingSwitch) {
                    goNextItem();
                } else if (mode == 1 && keyCode == Canvas.KEY_NUM8) {
                    MailThread thread;
                    if ((thread = getCurrentItem()) != null) {
                        // Toggles the state: read is the current unread flag and wasRead its
                        // inverse, so the counters always move. For example, an unread headline
                        // gives read true and wasRead false.
                        setItemRead(thread.id, thread.unread, true, !thread.unread);
                        thread.updateLayout(feedMode);
                    }
                } else if (keyCode != 0 && keyCode == CommandMenu.keyMenu) {
                    // The menu key is routed as subscribeCmd, which commandAction handles in its
                    // back branch.
                    commandAction(subscribeCmd, null);
                } else {
                    super.keyPressed(keyCode);
                }
            }
            GameCanvas.getInstance().repaint();
            return;
        } catch (Throwable th) {
            return;
        }
    }

    /** whether there is a previous/next item to step to from the article view. */
    public static boolean canStep(boolean forward) {
        try {
            // No stepping while an article opened from outside is shown, or before any article was
            // opened.
            if (pendingSwitch || articleId == null || articleId.length() <= 0) {
                return false;
            }
            // The bounds count every row, including paging rows, so stepping onto them triggers a
            // page load.
            if (forward) {
                if (current.selected < current.getItemCount() - 1) {
                    return true;
                }
                return false;
            }
            if (current.selected > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Held keys keep scrolling the article.
        if (articleView != null) {
            int action = WapTextUtils.getFlagsForCode(keyCode);
            articleView.applyKeyMask(action);
            GameCanvas.getInstance().repaint();
            return;
        }
        super.keyRepeated(keyCode);
    }

    public final void pointerDragged(int x, int y) {
        ScrollCanvas view;
        // Only drags that began inside the article go to it.
        if ((view = articleView) != null && dragging) {
            view.pointerDragged(x, y);
            return;
        }
        super.pointerDragged(x, y);
    }

    public final void pointerPressed(int x, int y) {
        // A touch marks the device as a touch screen, which enables the step arrows.
        dragging = false;
        DeviceInfo.touchScreen = true;
        // A touch that closes a menu is consumed.
        if (!menu.closeMenu()) {
            ScrollCanvas view;
            if ((view = articleView) != null) {
                int arrow;
                // Hitting an arrow records which one and sets dragging briefly so the list does
                // not get the press; the flag is cleared again at the end, so the arrow acts on
                // release.
                if ((arrow = hitTestScroll(x, y)) >= 0) {
                    if (arrow == 1) {
                        downArrowPressed = true;
                        upArrowPressed = false;
                        dragging = true;
                        refreshScreen();
                    } else if (arrow == 0) {
                        downArrowPressed = false;
                        upArrowPressed = true;
                        dragging = true;
                        refreshScreen();
                    }
                } else if (dragging = view.marginTop < y && view.marginTop + view.height > y) {
                    // Presses inside the article's vertical extent go to it.
                    view.pointerPressed(x, y);
                }
            }
            if (!dragging) {
                int previous = this.selected;
                super.pointerPressed(x, y);
                if (previous != this.selected) {
                    updateCommands();
                }
            }
            // Arrow presses must not start an article drag.
            if (downArrowPressed || upArrowPressed) {
                dragging = false;
            }
        }
    }

    public final void pointerReleased(int x, int y, boolean sameItem) {
        // A step happens only when the release lands on the same arrow that was pressed; all
        // gesture flags are then reset.
        super.pointerReleased(x, y, sameItem);
        ScrollCanvas view;
        if ((view = articleView) != null && dragging) {
            view.pointerReleased(x, y, sameItem);
        }
        int arrow = hitTestScroll(x, y);
        if (downArrowPressed && arrow == 1) {
            goNextItem();
        } else if (upArrowPressed && arrow == 0) {
            goPrevItem();
        }
        upArrowPressed = false;
        downArrowPressed = false;
        dragging = false;
    }

    protected final void paintItems(Graphics graphics, int y, int height) {
        // Each paint also runs the auto-refresh check.
        checkRefresh();
        String title = displayTitle;
        String icon = titleIcon;
        if (title == null) {
            title = "";
        }
        int sw = DeviceInfo.getScreenWidth();
        // title bar with the feed name
        if (!title.equals("")) {
            Font font;
            int barHeight;
            // Bar height is the font height plus 3, at least 19; text is vertically centred. For
            // example, a 14 px font gives 19 and an offset of (19 - 14) >> 1 = 2.
            if ((barHeight = (font = FontCache.getMediumBoldFont()).getHeight() + 3) < 19) {
                barHeight = 19;
            }
            int textOffset = barHeight - font.getHeight() >> 1;
            graphics.setColor(SkinLoader.getSkinColorAt(5));
            graphics.fillRect(0, y, sw, barHeight);
            int textX = 4;
            Image image;
            // An icon pushes the text right by its width plus 2.
            if (icon != null && (image = ImageCache.getImage(icon)) != null) {
                graphics.drawImage(image, 4, y + 1, Graphics.TOP | Graphics.LEFT);
                textX = 4 + (image.getWidth() + 2);
            }
            graphics.setColor(0);
            graphics.setFont(font);
            graphics.drawString(title, textX, y + textOffset, Graphics.TOP | Graphics.LEFT);
            y += barHeight;
            height -= barHeight;
        }
        ScrollCanvas view;
        // The article is drawn 1 px in from the left edge instead of the list rows.
        if ((view = articleView) != null) {
            graphics.setColor(16777215);
            graphics.drawRect(0, y, 2, height);
            view.paintAt(graphics, 1, y);
            // previous/next arrows for touch screens
            if (DeviceInfo.touchScreen && !pendingSwitch) {
                graphics.setClip(0, 0, DeviceInfo.screenWidth, DeviceInfo.screenHeight);
                try {
                    Image arrow;
                    // The same image serves both arrows, mirrored for the previous one; a pressed
                    // image replaces it while held.
                    arrowHeight = (arrow = ImageCache.getImage("_injar503")).getHeight();
                    Image pressed = null;
                    // The same margins are used in hitTestScroll, so drawn and hit areas match.
                    int bottomMargin = view.canScrollX() ? 6 : 1;
                    int sideMargin = view.canScrollY() ? 6 : 1;
                    // Each arrow appears only when a row exists in that direction.
                    if (current.selected > 0) {
                        if (upArrowPressed) {
                            pressed = ImageCache.getImage("_injar504");
                        }
                        graphics.drawRegion(upArrowPressed ? pressed : arrow, 0, 0, arrow.getWidth(), arrowHeight, Sprite.TRANS_MIRROR,
                                sideMargin, y + height - bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (current.selected < current.getItemCount() - 1) {
                        if (downArrowPressed) {
                            pressed = ImageCache.getImage("_injar504");
                        }
                        graphics.drawImage(downArrowPressed ? pressed : arrow, sw - sideMargin,
                                y + height - bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    return;
                } catch (Throwable th) {
                    return;
                }
            }
        } else {
            super.paintItems(graphics, y, height);
        }
    }

    public final View getItem(int index) {
        try {
            // An index outside the rows gives null.
            return (View) entries.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final void activateSelected() {
        super.activateSelected();
        Object o;
        // In the list views, a group or feed row opens that feed's headlines through its path, and
        // a headline opens its article.
        if (mode != 2 && (o = getSelectedItem()) != null) {
            if (o instanceof ListEntryItem) {
                MailSource source;
                String path;
                if ((source = ((ListEntryItem) o).labelData) != null && (path = source.getPath()) != null) {
                    showHint("Загрузка ленты...", 1);
                    openFeed(path);
                }
                return;
            }
            // The opened headline is pinned for the mark and share commands.
            if (o instanceof MailThread) {
                MailThread thread;
                openArticle(thread = (MailThread) o, false);
                pinnedThread = thread;
                return;
            }
        }
    }

    private void updateCommands() {
        synchronized (CommandMenu.lock) {
            // The command set is rebuilt from scratch for the current mode under the menu's lock.
            clearCommands();
            switch (mode) {
                case 0: { // feed list
                    MenuCommands.addMenuCommands(this);
                    // Inside a group, subscribeCmd serves as back; at root, backCmdAlt does.
                    if (!"root".equals(rootId)) {
                        addCommand(subscribeCmd);
                    } else {
                        addCommand(backCmdAlt);
                    }
                    addCommand(updateCmd);
                    Object selObj;
                    MailSource fl;
                    // The subscription menu is offered for a non-tag row with unread headlines or
                    // for a group other than "all".
                    if ((selObj = getSelectedItem()) != null && selObj instanceof ListEntryItem
                            && ((fl = ((ListEntryItem) selObj).labelData) != null && fl.type != 2
                                    && (fl.number > 0 || fl instanceof ContactFolder && !fl.name.equals("all")))) {
                        addCommand(subscribeMenuCmd);
                    }
                    break;
                }
                case 1: { // feed items
                    MenuCommands.addMenuCommands(this);
                    String pb;
                    // Update is offered only on the first page, where no previous token exists.
                    if ((pb = pageBefore) == null || pb.length() == 0) {
                        addCommand(updateCmd);
                    }
                    Object selObj;
                    if ((selObj = getSelectedItem()) != null && selObj instanceof MailThread) {
                        addCommand(markCmd);
                    }
                    if (!"root".equals(rootId)) {
                        addCommand(backCmdAlt);
                        break;
                    }
                    addCommand(subscribeCmd);
                    break;
                }
                case 2: // article
                    // The article view always offers mark, share and back.
                    addCommand(markCmd);
                    addCommand(shareCmd);
                    addCommand(backCmd);
                    break;
                default:
                    break;
            }
        }
    }

    /** Returns the screen to the root feed list and refreshes it. */
    public static void reopenCurrentStatic() {
        try {
            // Drops the article and returns the static state to the root list, then requests a
            // tree; the rows are rebuilt when that live response reopens the list.
            if (current != null) {
                mode = 0;
                articleView = null;
                articleHeader = null;
                current.setWrap(false);
                ImageCache.clearLoaders();
                rootId = "root";
                current.updateCommands();
                articleUrl = null;
                articleBody = null;
                articleTitle = null;
                // In mode 0 this only requests the tree.
                refresh(false);
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        new StringBuffer().append("cmd ").append(command.getLabel());
        resetScrollPending = false;
        // A stale article layout is dropped when not in article mode.
        if (mode != 2 && articleView != null) {
            articleView = null;
        }
        // Global menu commands are handled first.
        MenuCommands.getInstance().commandAction(command, null);
        // The three back-type commands go to the back branch; everything else is dispatched below.
        if (command != subscribeCmd && command != backCmdAlt && command != backCmd) {
            if (command == unsubscribeCmd) {
                Object selObj;
                MailSource fl;
                if ((selObj = getSelectedItem()) != null && selObj instanceof ListEntryItem
                        && (fl = ((ListEntryItem) selObj).labelData) != null && fl instanceof ContactFolder) {
                    // Only a group row opens; other rows do nothing.
                    openLabel(((ContactFolder) fl).name, null);
                }
                return;
            }
            if (command == updateCmd) {
                // Refreshes the tree in list mode or the open feed in headline mode.
                refresh(false);
                return;
            }
            if (command == markCmd) {
                Vector marks = new Vector();
                MailThread thread;
                if ((thread = getCurrentItem()) != null) {
                    boolean articleMode = mode == 2;
                    // Archived headlines get no read option. The article view offers only unread,
                    // since opening already marked the article read.
                    if (!thread.archived) {
                        marks.addElement(articleMode
                                ? unreadCmd
                                : (thread.unread ? readCmd : unreadCmd));
                    }
                    marks.addElement(thread.starred ? unimportantCmd : importantCmd);
                }
                showMenu(marks, 0, -1, -1, this, 4, Graphics.BOTTOM);
                return;
            }
            if (command == subscribeMenuCmd) {
                // subscription submenu (list mode = selected feed, items mode = opened feed)
                Vector menuItems = new Vector();
                MailSource fl = null;
                if (mode == 0) {
                    Object selObj;
                    if ((selObj = getSelectedItem()) != null && selObj instanceof ListEntryItem) {
                        fl = ((ListEntryItem) selObj).labelData;
                    }
                } else if (mode == 1 && currentFeed != null) {
                    fl = findLabel(stripPrefix(currentFeed));
                }
                if (fl != null) {
                    // Tags get no mark-all option.
                    if (fl.type != 2 && fl.number > 0) {
                        menuItems.addElement(markReadCmd);
                    }
                    if (fl instanceof ContactFolder && !fl.name.equals("all")) {
                        menuItems.addElement(unsubscribeCmd);
                    }
                }
                showMenu(menuItems, 0, -1, -1, this, 4, Graphics.BOTTOM);
                return;
            }
            if (command == markReadCmd) {
                // mark all items of the feed as read
                MailSource fl = null;
                if (mode == 0) {
                    Object selObj;
                    if ((selObj = getSelectedItem()) != null && selObj instanceof ListEntryItem) {
                        fl = ((ListEntryItem) selObj).labelData;
                    }
                } else if (mode == 1 && currentFeed != null) {
                    fl = findLabel(stripPrefix(currentFeed));
                }
                String jid;
                // Marks the whole feed read on the server by its path; local counters are left
                // unchanged here.
                if (fl != null && fl.type != 2 && (jid = fl.getPath()) != null) {
                    MailListScreen.getInstance();
                    MailListScreen.markAllLentaRead(jid);
                }
                return;
            }
            if (command == readCmd) {
                MailThread thread;
                if ((thread = getCurrentItem()) != null) {
                    // Marks read and closes nothing, since closeArticle applies only to unread.
                    setItemRead(thread.id, true, true, !thread.unread);
                }
                return;
            }
            if (command == unreadCmd) {
                MailThread thread;
                if ((thread = getCurrentItem()) != null) {
                    // Marking unread from the article view also closes it.
                    setItemRead(thread.id, false, true, !thread.unread);
                }
                return;
            }
            if (command == importantCmd) {
                MailThread thread;
                if ((thread = getCurrentItem()) != null) {
                    // Starring re-requests an anchored page.
                    setItemImportant(thread.id, true);
                }
                return;
            }
            if (command == unimportantCmd) {
                MailThread thread;
                if ((thread = getCurrentItem()) != null) {
                    setItemImportant(thread.id, false);
                }
                return;
            }
            if (command == shareCmd) {
                Vector shares = new Vector();
                if (getCurrentItem() != null) {
                    shares.addElement(byMailCmd);
                    shares.addElement(yaRuCmd);
                }
                showMenu(shares, 0, -1, -1, this, 4, Graphics.BOTTOM);
                return;
            }
            if (command == byMailCmd) {
                // compose a mail with the article title, text and link
                try {
                    // Opens a compose screen with the article title as subject and the
                    // tag-stripped body plus source link as text.
                    MailMessage draft;
                    (draft = new MailMessage(null, "", WapTextUtils.nextRandomInt(), false))
                            .setSubject(articleTitle != null ? articleTitle : "");
                    StringBuffer body = new StringBuffer();
                    try {
                        // A failure while stripping leaves the body without text.
                        body.append(WapTextUtils.stripHtmlTags(articleBody));
                    } catch (Throwable th2) {
                    }
                    // The source link is added only when known.
                    if (articleUrl != null && articleUrl.length() > 0) {
                        body.append("\n\nИсточник:\n");
                        body.append(articleUrl);
                    }
                    draft.setPreview(body.toString(), true);
                    MailComposeScreen.createCompose(draft, null, true, GameCanvas.getScreen(), 5);
                    return;
                } catch (Throwable th) {
                    return;
                }
            }
            if (command == yaRuCmd) {
                // Shares the article link and title through a separate form.
                new ShareNewsForm(articleUrl, articleTitle);
            }
        } else {
            new StringBuffer().append("cmd back, mode ").append(mode);
            // From a group list, back goes to the root with that group focused; from the root,
            // back returns to the main screen.
            if (mode == 0 && !"root".equals(rootId)) {
                openLabel("root", rootId);
            } else if (mode == 0) {
                ScreenStack.removeOrFind((Object) MainScreen.getInstance());
                return;
            }
            if (mode == 1) {
                // From the headlines, back lists the group again with the feed focused.
                openLabel(rootId, stripPrefix(currentFeed));
                return;
            }
            if (mode == 2) {
                openArticleView();
                return;
            }
        }
    }

    /**
     * Opens a specific feed; results arrive via {@link #applyItemsResponse}.
     *
     * @param icon feed key
     */
    private static void openFeed(String icon) {
        // Clears the rows, switches to mode 1 for this key, shows any stored page, then always
        // requests fresh headlines; the answer arrives in applyItemsResponse.
        resetScrollPending = false;
        entries.removeAllElements();
        refreshScreen();
        currentFeed = icon;
        // The article store is created on the first opened feed.
        if (itemStore == null)
            itemStore = new BlobStore("lentamsgs", 200 * 1024);
        // Decided before switching mode; true requests only unread headlines.
        boolean passThrough = passThroughHasTag(icon);
        mode = 1;
        // Keys starting with "feed" are single feeds; groups and tags show items from several
        // feeds.
        feedMode = icon.startsWith("feed");
        current.setWrap(false);
        itemCount = 0;
        currentNodeId = null;
        // When nothing was stored, the cleared hash lets any answer be applied; a restored page
        // keeps its md5 so an identical answer is skipped.
        if (!restoreItems(icon, (String) null, passThrough)) {
            itemsMd5 = "";
        }
        // The tree is fetched again after this page is rebuilt.
        refreshPendingFlag = true;
        pendingRequest = MailListScreen.getInstance()
                .requestLentaItems(icon, null, passThrough, false);
    }

    /**
     * Opens the article view, from the store if available, otherwise requests it.
     * The request result arrives later via {@link #applyArticleResponse}.
     */
    private static void openArticle(MailThread item, boolean placeholder) {
        // The mode is set first so the article response and showArticle are accepted.
        mode = 2;
        String nodeId;
        articleId = nodeId = item.id;
        // Captured before marking read, so counters change only once.
        lastRead = !item.unread;
        showHint("Загрузка новости...", 1);
        boolean cached;
        // A stored article is shown at once; otherwise it is requested and shown when
        // applyArticleResponse runs.
        if (!(cached = loadArticleFromCache(nodeId))) {
            MailListScreen.getInstance().requestLentaMessage(nodeId);
        }
        // show a placeholder until the article arrives
        if (placeholder) {
            try {
                showArticle(item.id, item.parent.name,
                        item.parent.displayName, item.title,
                        item.timestamp, "Загрузка новости...", "", true, false);
            } catch (Throwable th) {
            }
        }
        // no request was sent for a stored article: update the counters here
        if (cached && item.unread) {
            if (unreadCount > 0)
                unreadCount--;
            MainScreen.removeFromRecent(nodeId);
        }
    }

    /** navigate to previous lenta article. */
    private void goPrevItem() {
        // Realigns the list with the shown article, moves up one row, and opens it. A paging row
        // loads the previous page with resetScrollPending set, so its last headline opens after
        // the rebuild.
        if (hasUnread(articleId) && selected > 0) {
            selected--;
            if (!isItemVisible()) {
                clampScrollDown();
            }
            Object et;
            if ((et = getSelectedItem()) != null) {
                // The paging row is disarmed so moveUp does not trigger it again.
                if (et instanceof ChatItem) {
                    ChatItem lm;
                    (lm = (ChatItem) et).armed = false;
                    resetScrollPending = true;
                    loadPage(lm, true);
                    return;
                }
                openSelectedItem();
            }
        }
    }

    /** navigate to next lenta article. */
    private void goNextItem() {
        // Same as goPrevItem, moving down; a paging row loads the next page and opens its first
        // headline afterwards.
        if (hasUnread(articleId) && selected < getItemCount() - 1) {
            selected++;
            if (!isItemVisible()) {
                clampScrollUp();
            }
            Object et;
            if ((et = getSelectedItem()) != null) {
                if (et instanceof ChatItem) {
                    ChatItem lm;
                    (lm = (ChatItem) et).armed = false;
                    resetScrollPending = true;
                    loadPage(lm, false);
                    return;
                }
                openSelectedItem();
            }
        }
    }

    /** Open article view for the currently selected MailThread item. */
    private void openSelectedItem() {
        Object sObj;
        // Non-headline rows are ignored.
        if ((sObj = getSelectedItem()) != null && sObj instanceof MailThread) {
            MailThread item;
            openArticle(item = (MailThread) sObj, false);
            pinnedThread = item;
        }
    }

    public final int handle(int token, Object param) {
        // Token 6 carries a URL opened through the device; token 3 with a Command is dispatched
        // like a menu choice. The return value is always 0.
        if (token == 6) {
            DeviceInfo.openUrl((String) param);
        } else if (token == 3 && param != null && param instanceof Command) {
            commandAction((Command) param, null);
        }
        return 0;
    }

    public final void onStateChanged(boolean active) {
        ScrollCanvas view;
        // When the article view becomes active again, the hint is cleared and action 6 is queued
        // with the view and the screen width.
        if ((view = articleView) != null && mode == 2 && active) {
            showHint(null, 1);
            if (articleView != null) {
                ActionDispatcher.enqueue(6, new Object[] { view, new Integer(DeviceInfo.getScreenWidth()) });
            }
        }
    }

    /** helper: strip "feed/", "group/", "tag/" prefix → feed id. */
    private static String stripPrefix(String key) {
        // Cuts at the first slash: "feed/abc" gives "abc" and "tag/a/b" gives "a/b"; a key without
        // a slash is returned as is.
        if (key == null)
            return null;
        int slash;
        if ((slash = key.indexOf('/')) >= 0 && slash < key.length())
            return key.substring(slash + 1);
        return key;
    }

    /** sets the title bar text and icon; an empty title hides the bar. */
    private static void setTitle(String t, String sub) {
        // An empty title clears both the text and the icon, which hides the bar.
        titleText = t;
        subtitle = sub;
        if ("".equals(t)) {
            displayTitle = "";
            titleIcon = null;
            return;
        }
        int sw = DeviceInfo.getScreenWidth();
        Font f = FontCache.getMediumBoldFont();
        // The text may use the screen width minus 10, and 18 less with an icon; for example, 240
        // px with an icon leaves 212.
        int max = sw - 10;
        titleIcon = sub;
        if (sub != null)
            max -= 18;
        displayTitle = WapTextUtils.truncateWithEllipsis(t, "", max, f);
    }

    /** get the MailThread for the active entry: the selection in list
     * mode, the displayed item in article mode. */
    private MailThread getCurrentItem() {
        // Headline view uses the selection, article view the pinned item, and list mode gives
        // null.
        if (mode == 1) {
            Object o;
            if ((o = getSelectedItem()) instanceof MailThread)
                return (MailThread) o;
        } else if (mode == 2) {
            return pinnedThread;
        }
        return null;
    }

    /** check if auto-refresh interval elapsed; trigger refresh if so */
    public static void checkRefresh() {
        // Fires only in the group list with a positive interval. For example, with 600000 ms and
        // the last refresh 11 minutes ago, the tree is requested and the timer restarts;
        // refreshPending forces it earlier.
        if (mode == 0 && current != null && refreshIntervalMs > 0L
                && (System.currentTimeMillis() - lastRefreshTime > refreshIntervalMs
                        || refreshPending)) {
            refreshPending = false;
            showHint("Обновление...", 1);
            lastRefreshTime = System.currentTimeMillis();
            MailListScreen.getInstance().requestLenta(false, true);
        }
    }

    /** @return 0 for the previous-article arrow, 1 for the next-article arrow, -1 otherwise */
    private static int hitTestScroll(int x, int y) {
        ScrollCanvas arti;
        if ((arti = articleView) != null) {
            // Arrow zones sit at the bottom corners above the command bar; arrowHeight sets their
            // height and width, and a zone counts only when a row exists in that direction.
            int bottomMargin = arti.canScrollX() ? 6 : 1;
            int sideMargin = arti.canScrollY() ? 6 : 1;
            int arrowBottom;
            // For example, a 240x320 screen with a 30 px bar, margin 1 and arrowHeight 20 gives y
            // from 269 to 289, with x up to 21 for previous and from 219 for next.
            if (y >= (arrowBottom = DeviceInfo.screenHeight - CommandMenu.getBarHeight() - bottomMargin)
                    - arrowHeight && y <= arrowBottom) {
                if (x <= arrowHeight + sideMargin && current.selected > 0)
                    return 0;
                if (x >= DeviceInfo.screenWidth - arrowHeight - sideMargin
                        && current.selected < current.getItemCount() - 1)
                    return 1;
            }
        }
        return -1;
    }

    /** refreshes the feed list or the open feed. */
    public static void refresh(boolean force) {
        // The list view refreshes the tree; the headline view re-requests the open feed; the
        // article view is left alone.
        if (current != null) {
            if (mode == 0) {
                showHint("Обновление...", 1);
                lastRefreshTime = System.currentTimeMillis();
                MailListScreen.getInstance().requestLenta(false, force);
                return;
            }
            String feed;
            // Unread mode follows passThroughHasTag, as in openFeed.
            if (mode == 1 && (feed = currentFeed) != null) {
                showHint("Обновление...", 1);
                refreshPendingFlag = true;
                pendingRequest = MailListScreen.getInstance()
                        .requestLentaItems(feed, null, passThroughHasTag(feed), force);
            }
        }
    }

    /** @return the last received unread items; requests new ones unless synchronous. */
    public static Vector getUnreadItems(boolean synchronous) {
        // Returns the items from the previous unread response, or null before the first; a
        // non-synchronous call also requests new ones for "group/all".
        if (!synchronous)
            MailListScreen.getInstance().requestLentaUnread("group/all");
        return cachedGroups;
    }

    public final void onUpdate() {
        // Reapplies skin colour 5 to every ItemPanel row and repaints.
        for (int i = 0; i < entries.size(); i++) {
            View item;
            if ((item = (View) entries.elementAt(i)) instanceof ItemPanel) {
                item.backColor = SkinLoader.getSkinColorAt(5);
            }
        }
        refreshScreen();
    }
}
