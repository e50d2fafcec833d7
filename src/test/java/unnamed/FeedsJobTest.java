/*
 * Runs the feed screen's jobs in name order after one login, pressing keys through the program's
 * own event loop and checking both the screen and the feed data the server keeps. The first test
 * opens the feed screen and stores it in a static field that every later screen test uses. Each
 * test starts on the screen and mode the previous one left: FeedScreen.mode is 0 on the groups, 1
 * on an item list and 2 on an article. The server's view is read by matching attributes in the
 * toString of the user's feed tree. The last three tests work on the article cache, the stored
 * pages and the per-feed record stores directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.get;
import static unnamed.Emulator.login;
import static unnamed.Emulator.pick;
import static unnamed.Emulator.restartSettings;
import static unnamed.Emulator.user;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the feed screen, in order after one login, keys through the program's own event loop:
 * groups, the favorites, reading, marks, sharing, paging, mark all read, and the subscriptions settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedsJobTest {
    /**
     * Set in the first test; later tests read it and assume it is still the shown screen.
     */
    private static FeedScreen feeds;

    @Test
    public void a_groupsAndSubscriptionsShowTheServersUnreadCounts() throws Exception {
        login();
        MainScreen main = Emulator.waitForScreen(MainScreen.class, 5000);
        Emulator.waitFor("the feed row", () -> FeedScreen.current != null, 10000);
        Emulator.focus(main, SubscriptionItem.class);
        Emulator.press(Emulator.FIRE);
        feeds = Emulator.waitForScreen(FeedScreen.class, 5000);
        // The screen holds 6 items, but groups() lists only the four rows that carry labelData.
        Emulator.waitFor("the groups", () -> feeds.getItemCount() == 6, 5000);
        // The total equals the two groups' sum: Новости 11 plus Спорт 4 gives 15; Избранное counts
        // starred items.
        assertEquals("Все ленты 15, Избранное 4, Новости 11, Спорт 4", groups());
        focusLabel("Новости");
        choose("Подписка", "Развернуть");
        // The expanded group's feeds add up to its count: 7 plus 4 gives 11.
        Emulator.waitFor("the group's feeds", () -> groups().equals("Технологии 7, Наука 4"), 5000);
        Emulator.waitFor("the feeds' favicon", () -> ImageCache.getImage("http://mail.yandex.ru/icons/news.png") != null,
                10000);
        Emulator.press(CommandMenu.keyRight); // "Подписки": back to the groups
        Emulator.waitFor("the groups", () -> feeds.getItemCount() == 6, 5000);
        assertEquals("Все ленты 15, Избранное 4, Новости 11, Спорт 4", groups());
    }

    /**
     * NAME_ASCENDING compares this name with the other a_ test at the third character, and 'g'
     * sorts before 't', so this runs second and finds the feed screen set.
     */
    @Test
    public void a_theFavoritesListOpensWithTheStarredItems() throws Exception {
        focusLabel("Избранное");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the starred items", () -> FeedScreen.mode == 1
                && ids().equals(Arrays.asList("f1.2", "f2.2", "f3.2", "f1.7")), 5000);
        Emulator.press(CommandMenu.keyRight); // "Подписки"
        Emulator.waitFor("the groups", () -> FeedScreen.mode == 0 && feeds.getItemCount() == 6, 5000);
    }

    @Test
    public void b_readingAnArticleShowsItAndMarksItRead() throws Exception {
        focusLabel("Новости");
        Emulator.press(Emulator.FIRE);
        // 11 items, matching the group's unread count, with focus on the first MailThread.
        Emulator.waitFor("the group's unread items", () -> FeedScreen.mode == 1
                && feeds.getItemCount() == 11 && feeds.currentItem() instanceof MailThread, 5000);
        MailThread item = (MailThread) feeds.currentItem();
        assertEquals("f1.1", item.id);
        Emulator.press(Emulator.FIRE);
        // Opening the article marks it read on the server, so the wait needs both the article view
        // and unread '0' there.
        Emulator.waitFor("the article, read on the server", () -> get(FeedScreen.class, "articleView") != null
                && "0".equals(serverItem("f1.1", "unread")), 5000);
        Thread.sleep(500); // the answer to the read mark
        assertEquals(2, FeedScreen.mode);
        assertEquals("Вышел новый смартфон", get(FeedScreen.class, "articleTitle"));
        assertEquals("http://tech.example.com/1", get(FeedScreen.class, "articleUrl"));
        // The tab bar: a page of 4 tabs on 176 px, as the first getInstance makes it; the feed's
        // tab, 4 px wider here for the step arrow, takes touches across all of its width.
        Constructor<RendererFactory> first = RendererFactory.class.getDeclaredConstructor();
        first.setAccessible(true);
        // Runs the private constructor again, so the static page size is computed as on first use
        // whatever earlier screens did.
        first.newInstance();
        assertEquals(4, get(RendererFactory.class, "pageSize"));
        RendererFactory bar = RendererFactory.getInstance();
        // The point lies 2 px past three standard tab widths from the bar's left offset, yet the
        // hit test must answer tab 2, since the feed's tab is the wider one; y sits 7 px above the
        // bar's bottom.
        assertEquals(2, bar.hitTest(DeviceInfo.getPlatformVariant() + 1 + 3 * bar.getPreferredWidth() + 2,
                bar.getBarHeight() - 7));
        // marginTop stays 0 until the header has been painted.
        Emulator.waitFor("the header painted", () -> FeedScreen.articleHeader.marginTop > 0, 5000);
        Emulator.waitFor("the article's picture", () -> ImageCache.getImage("http://mail.yandex.ru/icons/jpg.png") != null,
                10000);
    }

    @Test
    public void c_markReadAndFavoriteReachTheServer() throws Exception {
        // Each entry is picked by label prefix from the left soft key menu, one level after
        // another.
        choose("Пометить как", "важное");
        Emulator.waitFor("the tag on the server", () -> "favorite".equals(serverItem("f1.1", "tags")), 5000);
        choose("Пометить как", "непрочитанное");
        // Marking an item unread returns to the list, so mode 1 is awaited together with the
        // server's flag.
        Emulator.waitFor("unread on the server, back in the list", () -> FeedScreen.mode == 1
                && "1".equals(serverItem("f1.1", "unread")), 5000);
        Emulator.waitFor("the list", () -> feeds.currentItem() instanceof MailThread, 5000);
        // The focused item may no longer be the first one, so its id is captured before marking it
        // read.
        String id = ((MailThread) feeds.currentItem()).id;
        choose("Пометить как", "прочитанное");
        Emulator.waitFor("read on the server", () -> "0".equals(serverItem(id, "unread")), 5000);
    }

    @Test
    public void d_shareByMailOpensAMailWithTitleTextAndLink() throws Exception {
        Emulator.waitFor("the list", () -> feeds.currentItem() instanceof MailThread, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the article", () -> FeedScreen.mode == 2 && get(FeedScreen.class, "articleUrl") != null
                && ((String) get(FeedScreen.class, "articleUrl")).length() > 0, 5000);
        String title = (String) get(FeedScreen.class, "articleTitle");
        String url = (String) get(FeedScreen.class, "articleUrl");
        // The draft must carry the article title as subject, and its preview must end with the
        // source line and the article URL.
        choose("Поделиться", "по почте");
        MailComposeScreen mail = Emulator.waitForScreen(MailComposeScreen.class, 5000);
        MailMessage draft = (MailMessage) get(mail, "message");
        assertEquals(title, draft.getSubject());
        assertTrue(draft.getPreview(), draft.getPreview().indexOf("Подробности этой новости") >= 0
                && draft.getPreview().endsWith("Источник:\n" + url));
        // Removes the compose screen without sending, returning to the feed screen.
        ScreenStack.removeOrFind(feeds); // leave the mail unsent
        Emulator.waitForScreen(FeedScreen.class, 5000);
    }

    @Test
    public void e_shareToTheBlogPostsTheLink() throws Exception {
        // The article from the previous test is still open, so its URL is the one that should be
        // posted.
        String url = (String) get(FeedScreen.class, "articleUrl");
        choose("Поделиться", "на Я.ру");
        Emulator.waitForScreen(ShareNewsForm.class, 5000);
        Emulator.press(CommandMenu.keyLeft); // "Отправить"
        Emulator.waitFor("the confirmation", () -> "Новость отправлена".equals(Emulator.message()), 5000);
        List<?> shared = (List<?>) get(get(user("alice"), "feeds"), "shared");
        // This is the only test that shares to the blog, so the server holds exactly one post.
        assertEquals(1, shared.size());
        assertTrue(shared.get(0).toString(), shared.get(0).toString().indexOf("url='" + url + "'") > 0);
        Emulator.press(CommandMenu.keyLeft);
        Emulator.waitForScreen(FeedScreen.class, 5000);
    }

    @Test
    public void f_loadingTheNextPageMarksThisOneReadAndShowsTheRest() throws Exception {
        // The first press leaves the article for the list, the second leaves the list for the
        // groups.
        Emulator.press(CommandMenu.keyRight); // article to list
        Emulator.press(CommandMenu.keyRight); // list to groups
        Emulator.waitFor("the groups", () -> FeedScreen.mode == 0 && feeds.getItemCount() == 6, 5000);
        focusLabel("Все ленты");
        Emulator.press(Emulator.FIRE);
        // The last of the 11 rows must be the ChatItem that loads the next page.
        Emulator.waitFor("a full page", () -> FeedScreen.mode == 1 && feeds.getItemCount() == 11
                && feeds.getItem(10) instanceof ChatItem, 5000);
        List<String> first = ids();
        Emulator.press(Emulator.FIRE); // the first article; '3' and '1' step to the next unread item and back
        Emulator.waitFor("the article read", () -> "0".equals(serverItem(first.get(0), "unread")), 5000);
        Thread.sleep(500); // the answer to the read mark
        // The character codes '3' and '1' are passed as key codes.
        Emulator.press('3');
        Emulator.waitFor("the next article", () -> FeedScreen.mode == 2
                && "0".equals(serverItem(first.get(1), "unread")), 5000);
        Emulator.press('1');
        Emulator.waitFor("the first one", () -> first.get(0).equals(get(FeedScreen.class, "articleId")), 5000);
        Emulator.press(CommandMenu.keyRight); // "Назад" to the list
        Emulator.focus(feeds, ChatItem.class); // "Загрузить новые"
        Emulator.press(Emulator.FIRE);
        // The new page has arrived once its first id is not on the old page.
        Emulator.waitFor("the next page", () -> !ids().isEmpty() && !first.contains(ids().get(0)), 5000);
        // Every item of the first page is read on the server, and every item of the new page is
        // still unread.
        for (String id : first) {
            assertEquals(id, "0", serverItem(id, "unread"));
        }
        for (String id : ids()) {
            assertEquals(id, "1", serverItem(id, "unread"));
        }
    }

    @Test
    public void g_markAllReadMarksTheGroupsItems() throws Exception {
        Emulator.press(CommandMenu.keyRight);
        Emulator.waitFor("the groups", () -> FeedScreen.mode == 0 && feeds.getItemCount() == 6, 5000);
        focusLabel("Спорт");
        choose("Подписка", "Пометить прочитанной");
        Emulator.waitFor("the group read", () -> groups().endsWith("Спорт 0"), 5000);
        // (?s) lets the pattern span lines, and [^>]* keeps it inside one tag, so it finds any
        // item whose id starts with f3 and which is still unread='1'.
        assertFalse(serverFeeds().matches("(?s).*<item id='f3[^>]*unread='1'.*"));
    }

    @Test
    public void h_subscriptionsSettingsAreKept() throws Exception {
        // Notifications start on, so the false value read after the reload shows the saved change.
        assertTrue(AppSettings.getInstance().notifications);
        choose("Настройки", "Подписки");
        SubscriptionSettingsForm form = Emulator.waitForScreen(SubscriptionSettingsForm.class, 5000);
        Emulator.focus(form, ChoiceItem.class); // "Обновление рассылок"
        // pick opens the focused choice and selects the option whose label starts with the text.
        pick("Раз в полчаса");
        Emulator.press(Emulator.DOWN); // "Читать"
        pick("Все");
        Emulator.press(CommandMenu.keyLeft); // "Сохранить"
        Emulator.waitForScreen(FeedScreen.class, 5000);
        // Drops the settings singleton and loads it again, so the values below come from storage,
        // not from memory.
        AppSettings kept = restartSettings();
        assertFalse(kept.notifications);
        assertEquals(30, kept.timeoutSeconds);
    }

    @Test
    public void i_anUnreadItemOnTheMainScreenOpensItsArticle() throws Exception {
        Emulator.press(CommandMenu.keyRight); // the groups' "Назад"
        MainScreen main = Emulator.waitForScreen(MainScreen.class, 5000);
        // Presses DOWN up to 30 times until the focused row is a MessageItem whose source is a
        // feed item.
        for (int i = 0; i < 30 && !(main.currentItem() instanceof MessageItem
                && ((MessageItem) main.currentItem()).source instanceof MailThread); i++) {
            Emulator.press(Emulator.DOWN);
        }
        MailThread item = (MailThread) ((MessageItem) main.currentItem()).source;
        Emulator.press(Emulator.FIRE);
        // The article must open on the same feed screen instance, in mode 2.
        Emulator.waitFor("the article", () -> Emulator.screen() == feeds && FeedScreen.mode == 2
                && get(FeedScreen.class, "articleView") != null, 5000);
        assertEquals(item.title, get(FeedScreen.class, "articleTitle"));
        Emulator.press(CommandMenu.keyRight); // "Назад" returns to the main screen
        Emulator.waitForScreen(MainScreen.class, 5000);
    }

    /** A write past the cache's capacity empties it and keeps the new value; an emptied cache keeps no index. */
    @Test
    public void j_theArticleCacheStaysWithinItsCapacity() {
        // The capacity is 10 bytes.
        BlobStore store = new BlobStore("blobtest", 10);
        store.write("a", new byte[6], 0);
        // 6 bytes already stored plus 6 more makes 12, which is over 10, so the cache is emptied,
        // b is kept and a is gone.
        store.write("b", new byte[] {1, 2, 3, 4, 5, 6}, 0);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, store.read("b"));
        assertNull(store.read("a"));
        // 11 bytes alone is over the capacity of 10.
        store.write("c", new byte[11], 0); // more than the capacity: nothing is kept
        store = new BlobStore("blobtest", 10); // as at the next start
        store.write("d", new byte[] {7}, 0);
        // b is gone after reopening, so the oversized write emptied the cache and no index
        // survived to bring b back.
        assertNull(store.read("b"));
    }

    /** A stored page asked for from an item that is no longer in it is read from its start. */
    @Test
    public void k_aStoredPageWithoutTheItemShowsFromItsStart() {
        Vector page = new Vector();
        page.addElement(new MailThread("t1", "Новость", "", null, true, false, false, 0));
        // Stores a one-item page; loading it from an id that is not in the page must still return
        // the whole page, here 1 item.
        MailThread.updateStore("pagetest", page, null, null);
        assertEquals(1, MailThread.loadRecords(RecordStoreHelper.readRecord("pagetest", 0), "gone").size());
    }

    /** A feed gone from the server takes its stored pages along, and no feed gets another's store. */
    @Test
    public void l_aRemovedFeedsStoresAreDropped() {
        // Maps each feed key such as feed/f1 to the name of its record store.
        Hashtable<?, ?> keys = (Hashtable<?, ?>) get(FeedScreen.class, "feedKeys");
        String f1 = (String) keys.get("feed/f1"), f2 = (String) keys.get("feed/f2");
        // A one-byte record is planted in each store, so a rewrite or a drop shows as different
        // content.
        RecordStoreHelper.writeRecord(new byte[1], f1, 0, true);
        RecordStoreHelper.writeRecord(new byte[1], f2, 0, true);
        synchronized (Emulator.server) { // as the stand-in's own sessions change its data
            // Removes feed f1 from every group on the server.
            for (Object group : (List<?>) get(get(get(user("alice"), "feeds"), "root"), "kids")) {
                ((List<?>) get(group, "kids")).removeIf(feed -> feed.toString().startsWith("<feed id='f1'"));
            }
        }
        // Requests the feed list again, so the client sees f1 gone.
        MailListScreen.getInstance().requestLenta(false, true);
        // gone, or rewritten with the page of the feed that now has the name
        Emulator.waitFor("the stores f1 and f2 had", () -> !keys.containsKey("feed/f1")
                && !Arrays.equals(new byte[1], RecordStoreHelper.readRecord(f1, 0))
                && !Arrays.equals(new byte[1], RecordStoreHelper.readRecord(f2, 0)), 5000);
    }

    /** "name count" of each group row. */
    private static String groups() {
        // Builds name and count for each labelled row, joined with commas.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < feeds.getItemCount(); i++) {
            Object o = feeds.getItem(i);
            if (o instanceof ListEntryItem && ((ListEntryItem) o).labelData != null) {
                MailSource s = ((ListEntryItem) o).labelData;
                sb.append(sb.length() > 0 ? ", " : "").append(s.displayName).append(' ').append(s.number);
            }
        }
        return sb.toString();
    }

    /**
     * The ids of the MailThread rows in screen order; rows of other types are skipped.
     */
    private static List<String> ids() {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < feeds.getItemCount(); i++) {
            if (feeds.getItem(i) instanceof MailThread) {
                r.add(((MailThread) feeds.getItem(i)).id);
            }
        }
        return r;
    }

    private static void focusLabel(String name) {
        // The label is checked before each press, so at most ten rows are examined; the first six
        // presses go UP, so rows above the start are found on the way up, and rows below it only
        // after the UPs have reached the top.
        for (int i = 0; i < 10; i++) {
            Object o = feeds.currentItem();
            if (o instanceof ListEntryItem && ((ListEntryItem) o).labelData != null
                    && name.equals(((ListEntryItem) o).labelData.displayName)) {
                return;
            }
            Emulator.press(i < 6 ? Emulator.UP : Emulator.DOWN);
        }
        throw new AssertionError("no row " + name);
    }

    private static String serverFeeds() {
        // The toString of the user's whole feed tree, with each item and its attributes.
        return get(get(user("alice"), "feeds"), "root").toString();
    }

    /** An attribute of a feed item in the stand-in's store. */
    private static String serverItem(String id, String attr) {
        // The id is quoted, so its dot matches only itself; the attribute must sit in the same tag
        // after a space, and null means no such item or attribute.
        Matcher m = Pattern.compile("<item id='" + Pattern.quote(id) + "'[^>]* " + attr + "='([^']*)'")
                .matcher(serverFeeds());
        return m.find() ? m.group(1) : null;
    }
}
