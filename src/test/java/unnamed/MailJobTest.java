package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.dropConnection;
import static unnamed.Emulator.get;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the mail part after one login as alice (seed: stubs/standin/seed/mail.xml): the folder
 * list and its counters, reply/reply-all/forward drafts, and the outbox across a lost connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailJobTest {

    /**
     * One login for all tests: e_ relies on the counters a_ leaves, so name order matters.
     */
    @BeforeClass
    public static void login() throws Exception {
        Emulator.login();
    }

    /**
     * The folder list reply gives the folder table with the server's counters (clamped at 0), the
     * inbox chosen and the outbox last; the label list gives the labels.
     */
    @Test
    public void a_folderListGivesFoldersCountersAndInbox() {
        // the folder is listed before its counters are read into it
        Emulator.waitFor("the inbox's 25 mails", () -> FolderManager.findFolder("1") != null
                && FolderManager.findFolder("1").position == 25, 5000);
        MailFolder inbox = FolderManager.findFolder("1");
        assertEquals("Входящие", inbox.name);
        assertEquals("inbox", inbox.type);
        // position is the folder's mail count (25), count its unread (10).
        assertEquals(10, inbox.count);
        assertEquals("1", FolderManager.getInboxNode());
        assertEquals(1, FolderManager.findFolder("4").count);
        // 10, not 11: the spam folder's one unread mail is left out.
        assertEquals(10, FolderManager.getTotalUnread()); // not the spam folder's
        assertTrue(FolderManager.isTrashFolder(FolderManager.findFolder("5")));
        Vector all = new Vector();
        for (Enumeration e = FolderManager.getFolders(); e.hasMoreElements();) {
            all.addElement(e.nextElement());
        }
        // Six folders, with the outbox added last.
        assertEquals(6, all.size());
        assertTrue(FolderManager.isOutboxFolder((MailFolder) all.lastElement()));
        // 10 - 20 would give -10; it stays 0, and adding 10 back restores the 10 the later tests
        // expect.
        FolderManager.addUnread("1", -20);
        assertEquals(0, inbox.count); // clamped
        FolderManager.addUnread("1", 10);

        Emulator.waitFor("the labels", () -> FolderManager.findFolderItem("11") != null, 5000);
        FolderItem work = FolderManager.findFolderItem("10");
        assertEquals("Работа", work.name);
        assertEquals(3, work.total);
        assertEquals(2, work.unread);
        assertEquals(0x3366cc, work.color);
        assertEquals(3, FolderManager.findFolderItem("11").type);
        assertEquals("priority_high", FolderManager.findFolderItem("11").symbol);
        MailMessage news = mail("1/1004"); // a service label's symbol names the icon its row draws
        Emulator.waitFor("the row's service icon", () -> SpriteCache.hasIcon(news.getAttachmentLabel()), 10000);
    }

    /** Reply goes to Reply-To (else the sender) with "Re: " and the body quoted with "> ". */
    @Test
    public void b_replyQuotesBodyAndAnswersReplyTo() throws Exception {
        MailMessage draft = compose(mail("1/1102"), 2);
        assertEquals("Re: Заметки со встречи", draft.getSubject());
        assertEquals(1, draft.getTo().size());
        assertEquals("dave.jones@example.org", ((EmailAddress) draft.getTo().elementAt(0)).email);
        assertTrue(draft.getCc().isEmpty());
        String quote = body();
        // The quote starts after a header line, so it is found past index 0, each body line
        // prefixed "> ".
        assertTrue(quote, quote.indexOf("\n> Привет, Алиса!\n> Заметки со встречи во вложении.\n> Дэйв") > 0);
        assertTrue(quote, quote.indexOf("\"Dave Jones\" <dave@example.org") > 0); // the header names the sender
    }

    /** Reply-all: the sender in To, the other recipients and the Cc in Cc, but not alice herself. */
    @Test
    public void c_replyAllCopiesOthersButNotSelf() throws Exception {
        MailMessage draft = compose(mail("1/1101"), 6);
        assertEquals("Re: Макет новой страницы", draft.getSubject());
        assertEquals("carol@example.com", ((EmailAddress) draft.getTo().elementAt(0)).email);
        Vector cc = draft.getCc();
        // One Cc: alice's own address is dropped from the recipients, leaving bob.
        assertEquals(1, cc.size());
        assertEquals("bob@ya.ru", ((EmailAddress) cc.elementAt(0)).email);
        assertTrue(body(), body().indexOf("\n> ") > 0);
    }

    /** Forward: "Fwd: ", no recipients, the quote between the forward markers. */
    @Test
    public void d_forwardQuotesBetweenMarkers() throws Exception {
        MailMessage draft = compose(mail("1/1102"), 1);
        assertEquals("Fwd: Заметки со встречи", draft.getSubject());
        assertTrue(draft.getTo().isEmpty());
        String quote = body();
        assertTrue(quote, quote.startsWith("-------- Пересылаемое сообщение --------\n"));
        assertTrue(quote, quote.indexOf("> Привет, Алиса!") > 0);
        assertTrue(quote, quote.endsWith("-------- Завершение пересылаемого сообщения --------"));
    }

    /**
     * Mails written while the connection is lost stay in the outbox record store, come back the
     * same after the memory is dropped, and go out after the reconnect: the sent one leaves the
     * outbox, the refused one stays, marked failed. Online, a mail goes at once and comes back as
     * a new-mail notice that raises the inbox counter.
     */
    @Test
    public void e_outboxKeepsMailsWhileOfflineAndSendsThemAfterReconnect() throws Exception {
        MailListScreen.lastRequestTime = 0; // the folders are asked again only 10 s after the last ask
        dropConnection();
        Emulator.waitFor("offline", () -> MailListScreen.getSession() == null, 10000);
        // The first has a valid address and is sent after the reconnect; the second has no address
        // and is refused.
        FolderManager.queueMessage(101, "Alice <alice@ya.ru>", "", "Из исходящих", "Текст\nвторая строка",
                false, "", "", null, false, null);
        FolderManager.queueMessage(102, "", "", "Без адреса", "x", false, "", "", null, false, null);
        // Queued offline, the mail is written to the outbox record store at once.
        assertNotNull(RecordStoreHelper.readRecord("outbox", 0));

        // Drops the memory copy; everything checked below comes back from the record store.
        FolderManager.reset(true); // as after a restart: the outbox is read again from its store
        Vector rows = FolderManager.getOutboxItems();
        assertEquals(2, rows.size());
        // The outbox reads newest first: index 0 is the later mail, 102, index 1 is 101.
        MailMessage row = (MailMessage) rows.elementAt(1);
        assertEquals("Из исходящих", row.getSubject());
        assertEquals("alice@ya.ru", ((EmailAddress) row.getTo().elementAt(0)).email);
        assertEquals("Alice", ((EmailAddress) row.getTo().elementAt(0)).name);
        assertEquals("Без адреса", ((MailMessage) rows.elementAt(0)).getSubject());

        Emulator.waitFor("reconnected", () -> MailListScreen.getSession() != null, 30000);
        Emulator.waitFor("the good mail sent", () -> FolderManager.getOutboxItems().size() == 1, 10000);
        Emulator.waitFor("the error box", () -> "Не удалось отправить письмо".equals(Emulator.message()), 5000);
        MailMessage failed = (MailMessage) FolderManager.getOutboxItems().elementAt(0);
        assertEquals("Без адреса", failed.getSubject());
        // A refused mail stays in the outbox with its stored record marked.
        assertTrue(((StoredMessage) get(failed, "loadResult")).isMarked());
        // The folders come again after the reconnect, with the mail sent to herself counted.
        Emulator.waitFor("the folders with the new mail", () -> FolderManager.findFolder("1").position == 26, 10000);
        final int unread = FolderManager.findFolder("1").count;

        // Online, a mail goes at once; its new-mail notice raises the inbox counter.
        FolderManager.queueMessage(103, "alice@ya.ru", "", "Сразу", "y", false, "", "", null, false, null);
        Emulator.waitFor("the notice and the counter", () -> FolderManager.hasSubscriptions()
                && FolderManager.findFolder("1").count == unread + 1 && FolderManager.getOutboxItems().size() == 1, 10000);
        FolderManager.removeFromOutbox(failed);
        // Removing the last outbox mail leaves no record 0 in the store.
        assertNull(RecordStoreHelper.readRecord("outbox", 0));
    }

    /** Opens the compose screen as MailListScreen does and waits for the quote from the body. */
    private static MailMessage compose(MailMessage source, int mode) {
        MailListScreen list = MailListScreen.getInstance();
        // Mode 2 replies, 6 replies to all, any other value forwards.
        if (mode == 2) {
            FolderManager.replyToMessage(source, list);
        } else if (mode == 6) {
            FolderManager.replyAllToMessage(source, list);
        } else {
            FolderManager.forwardMessage(source, list);
        }
        MailComposeScreen screen = Emulator.waitForScreen(MailComposeScreen.class, 2000);
        MailMessage draft = (MailMessage) get(screen, "message");
        // The draft must be a new message, so editing it leaves the source mail unchanged.
        assertFalse(draft == source);
        Emulator.waitFor("the body quoted", () -> body().indexOf("> ") >= 0, 10000);
        return draft;
    }

    /** The text of the form's body field, as the send command reads it. */
    private static String body() {
        ScrollCanvas editor = (ScrollCanvas) get(Emulator.screen(), "editor");
        return editor.page.findElement("body").text;
    }

    private static MailMessage mail(String node) {
        // The home screen's unread list is searched first, then the list's rows; either may be
        // null.
        Vector[] lists = {MailListScreen.unreadItems, (Vector) get(MailListScreen.getInstance(), "items")};
        for (int i = 0; i < lists.length; i++) {
            for (int j = 0; lists[i] != null && j < lists[i].size(); j++) {
                Object o = lists[i].elementAt(j);
                if (o instanceof MailMessage && node.equals(((MailMessage) o).nodeId)) {
                    return (MailMessage) o;
                }
            }
        }
        throw new AssertionError("mail " + node + " not listed");
    }
}
