package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Emulator.get;
import static unnamed.Emulator.popupShown;
import static unnamed.Emulator.user;

import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.yandex.mobile.mail.App;

/**
 * Mail jobs after one login as alice, from the mail list's own commands (seed:
 * stubs/standin/seed/mail.xml): reply, reply to all and forward sent, delete, move, the marks and
 * labels, search, the address book, the new-mail notice, the signature from the server, and exit.
 * The effects are read from the stand-in's mailboxes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailActionsJobTest {
    /**
     * Shared by all tests, which run in name order, each starting from the list state the previous
     * one left.
     */
    private static MailListScreen list;

    @BeforeClass
    public static void login() throws Exception {
        Emulator.login();
        list = MailListScreen.getInstance();
        // Brings the mail list to the top, the same way the home screen's mail row opens it.
        ScreenStack.removeOrFind(list); // the home screen's mail row
        // Node ids pair a folder id with the server's mail id: "1/1102" is mail 1102 in folder 1,
        // which serverMail reads as "1102".
        Emulator.waitFor("the inbox listed", () -> Emulator.screen() == list && row("1/1102") >= 0, 15000);
    }

    /** Reply goes to the Reply-To address, and the answered mail is marked on the server. */
    @Test
    public void a_replySendsToReplyToAndMarksAnswered() throws Exception {
        command(list, "cmdReply", "1/1102");
        send(Emulator.waitForScreen(MailComposeScreen.class, 5000));
        // Folder "2" is where alice's sent copy lands; the reply's To is read from that copy.
        Object sent = waitMail("alice", "Re: Заметки со встречи", "2");
        assertEquals("dave.jones@example.org", ((List<String[]>) get(sent, "to")).get(0)[0]);
        assertEquals("answered", get(serverMail("alice", "1102"), "status"));
    }

    /** Reply to all, from the opened mail: the sender in To, the Cc kept; bob gets his copy. */
    @Test
    public void b_replyAllFromOpenedMailCopiesCc() throws Exception {
        command(list, "cmdOpen", "1/1101");
        MailComposeScreen view = Emulator.waitForScreen(MailComposeScreen.class, 5000);
        // The Cc arrives with the body after the view opens; reply to all before that has no Cc to
        // copy.
        Emulator.waitFor("the body with its Cc", () -> view.getMessage().getCc().size() > 0, 10000);
        view.commandAction((Command) get(view, "replyAll"), null);
        // The reply form is a second MailComposeScreen, so the wait needs one that is not the open
        // view.
        Emulator.waitFor("the reply form", () -> Emulator.screen() != view
                && Emulator.screen() instanceof MailComposeScreen, 5000);
        send((MailComposeScreen) Emulator.screen());
        Object sent = waitMail("alice", "Re: Макет новой страницы", "2");
        assertEquals("carol@example.com", ((List<String[]>) get(sent, "to")).get(0)[0]);
        assertEquals("bob@ya.ru", ((List<String[]>) get(sent, "cc")).get(0)[0]);
        // Folder "1" in bob's mailbox is his inbox; his copy proves the Cc was sent.
        waitMail("bob", "Re: Макет новой страницы", "1");
    }

    /** Forward to a typed address: bob receives it, the source is marked forwarded. */
    @Test
    public void c_forwardToTypedAddress() throws Exception {
        // The previous test left the opened mail and its reply on the stack; this returns to the
        // list.
        ScreenStack.removeOrFind(list);
        command(list, "cmdForward", "1/1103");
        MailComposeScreen form = Emulator.waitForScreen(MailComposeScreen.class, 5000);
        Emulator.waitFor("the quote", () -> field(form, "body").indexOf("> ") >= 0, 10000);
        ((ScrollCanvas) get(form, "editor")).page.findElement("to").setText("bob@ya.ru");
        send(form);
        waitMail("bob", "Fwd: Срочно: пароль от вай-фая", "1");
        assertEquals("forwarded", get(serverMail("alice", "1103"), "status"));
    }

    /** Delete asks first, then the mail goes to the trash and leaves the list. */
    @Test
    public void d_deleteMovesToTrash() throws Exception {
        ScreenStack.removeOrFind(list);
        command(list, "cmdDelete", "1/1002");
        Emulator.waitFor("the question", () -> Emulator.overlay() instanceof ConfirmScreen, 2000);
        Emulator.press(CommandMenu.keyLeft); // "Да"
        // "5" is the trash folder's id on the server.
        Emulator.waitFor("moved to the trash", () -> "5".equals(get(serverMail("alice", "1002"), "fid")), 5000);
        Emulator.waitFor("gone from the list", () -> row("1/1002") < 0, 5000);
    }

    /** Move: the menu lists the other folders; the first (Отправленные) is taken. */
    @Test
    public void e_moveToFolder() throws Exception {
        command(list, "cmdMoveToFolder", "1/1003");
        // FIRE takes the menu's first entry, which the server then records as folder "2".
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("moved", () -> "2".equals(get(serverMail("alice", "1003"), "fid")), 5000);
        Emulator.waitFor("gone from the list", () -> row("1/1003") < 0, 5000);
    }

    /** Mark read, unread, important, then spam (after the question), each on the server. */
    @Test
    public void f_marksReadUnreadImportantSpam() throws Exception {
        // Read once: the waits below see the server change this same object in place.
        Object mail = serverMail("alice", "1004");
        command(list, "cmdMark", "1/1004");
        // Menu order: first entry read (or unread once read), one DOWN important, two DOWNs spam.
        Emulator.press(Emulator.FIRE); // как прочитанное
        Emulator.waitFor("read", () -> "read".equals(get(mail, "status")), 5000);
        Emulator.waitFor("read in the list", () -> !item("1/1004").isUnread(), 5000);
        command(list, "cmdMark", "1/1004");
        Emulator.press(Emulator.FIRE); // как непрочитанное
        Emulator.waitFor("unread", () -> "unread".equals(get(mail, "status")), 5000);
        command(list, "cmdMark", "1/1004");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // как важное
        Emulator.waitFor("important", () -> ((Set) get(mail, "labels")).contains("11"), 5000);
        command(list, "cmdMark", "1/1004");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // как спам
        Emulator.waitFor("the question", () -> Emulator.overlay() instanceof ConfirmScreen, 2000);
        Emulator.press(CommandMenu.keyLeft);
        // Spam moves the mail to folder "4" on the server.
        Emulator.waitFor("in spam", () -> "4".equals(get(mail, "fid")), 5000);
    }

    /** Set the user label from the label menu, then remove it again. */
    @Test
    public void g_setAndRemoveLabel() throws Exception {
        Object mail = serverMail("alice", "1005");
        command(list, "cmdMark", "1/1005");
        // Three DOWNs reach the label entry; the label popup that opens takes FIRE on its first
        // label, id "10".
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // поставить метку
        popupShown(list);
        Emulator.press(Emulator.FIRE); // Работа
        Emulator.waitFor("labelled", () -> ((Set) get(mail, "labels")).contains("10"), 5000);
        Emulator.waitFor("the label in the list", () -> item("1/1005").getLabels().contains("10"), 5000);
        command(list, "cmdMark", "1/1005");
        // Once the mail has the label, the same menu position offers removing it.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // снять метку
        popupShown(list);
        Emulator.press(Emulator.FIRE); // Работа
        // Empty, since "10" was the only label this mail carried.
        Emulator.waitFor("unlabelled", () -> ((Set) get(mail, "labels")).isEmpty(), 5000);
    }

    /** Search in all folders lists the hits under the search title. */
    @Test
    public void h_searchAllFolders() throws Exception {
        list.commandAction((Command) get(MailListScreen.class, "cmdSearch"), null);
        SearchScreen form = Emulator.waitForScreen(SearchScreen.class, 2000);
        ((InputTextItem) form.getItem(0)).setText("договор");
        Emulator.focus(form, ButtonItem.class);
        Emulator.press(Emulator.FIRE);
        // Hits from folder 2 and folder 1 together show the search covered more than the current
        // folder.
        Emulator.waitFor("the hits", () -> Emulator.screen() == list && row("2/1202") >= 0 && row("1/1007") >= 0, 5000);
        // The search results replace the current folder, named after the phrase.
        assertEquals("Поиск по фразе «договор»", FolderManager.getCurrentFolder().name);
    }

    /** The address book offers the server's entries; the one chosen goes into To. */
    @Test
    public void i_pickRecipientFromAddressBook() throws Exception {
        list.commandAction((Command) get(MailListScreen.class, "cmdNew"), null);
        MailComposeScreen form = Emulator.waitForScreen(MailComposeScreen.class, 5000);
        form.commandAction((Command) get(form, "selectAddresses"), null);
        ContactPickerScreen picker = Emulator.waitForScreen(ContactPickerScreen.class, 5000);
        Emulator.waitFor("the address book", () -> picker.getItemCount() > 0 && label(picker).length() > 0, 5000);
        // Rebuilt as the next session would ask, so the cache lookup checks the address book is
        // kept under that request id.
        IqPacket iq = new IqPacket("mail.ya.ru", 1, "mail-address-book"); // as the next session asks
        iq.createNamespacedChild("query", "yandex:mail:addrbook");
        assertNotNull(ObjectCache.getInstance().load(MailListScreen.buildRequestId("alice@ya.ru", iq, 0, "#items")));
        // Bounded, so a missing entry ends at the assertion below rather than looping.
        for (int i = 0; i < 20 && label(picker).indexOf("dave@example.org") < 0; i++) {
            Emulator.press(Emulator.DOWN);
        }
        picker.commandAction((Command) get(picker, "okCommand"), null);
        Emulator.waitForScreen(MailComposeScreen.class, 2000);
        // The chosen entry goes into To with its display name quoted before the address.
        assertEquals("\"Dave Jones\" <dave@example.org>", field(form, "to"));
    }

    /** Mail that bob sends to alice comes as a headline: the inbox counter rises, a sound is asked. */
    @Test
    public void j_newMailNotice() throws Exception {
        // The home screen must be shown for the new mail to reach its unread list.
        ScreenStack.removeOrFind(MainScreen.getInstance());
        // Read before bob sends, so the expected rise is exactly his one mail.
        int unread = FolderManager.findFolder("1").count;
        XmppPeer bob = XmppPeer.login("bob", "secret2");
        bob.send("<iq to='mail.ya.ru' type='set' id='s1'><query xmlns='yandex:mail:send'><to>alice@ya.ru</to>"
                + "<cc/><subject>Привет от Боба</subject><body>Новое письмо</body></query></iq>");
        // Waits for the reply to id 's1' so the mail is accepted before bob's session closes.
        bob.waitFor("id='s1'", 5000);
        bob.close();
        Emulator.waitFor("the notice", () -> FolderManager.hasSubscriptions()
                && FolderManager.findFolder("1").count == unread + 1, 5000);
        SoundPlayer sound = SoundPlayer.getInstance(); // no audio types here: the player thread plays a tone
        // A request time above 0 means a sound was asked; soundPending false means the player
        // thread has taken it.
        Emulator.waitFor("the sound played", () -> (Long) get(sound, "lastRequest") > 0
                && !(Boolean) get(sound, "soundPending"), 2000);
        Emulator.waitFor("the mail on the home screen", () -> {
            for (int i = 0; i < MailListScreen.unreadItems.size(); i++) {
                if ("Привет от Боба".equals(((MailMessage) MailListScreen.unreadItems.elementAt(i)).getSubject())) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }

    /**
     * The signature is fetched from the server after login and shown in the mail settings (saving
     * it is SettingsJobTest's job).
     */
    @Test
    public void k_signatureFromServerInSettings() throws Exception {
        assertEquals("Alice, from the stand-in", App.settings.signatureText);
        MailSettingsForm form = new MailSettingsForm();
        assertEquals(App.settings.signatureText, ((InputTextItem) form.getItem(0)).getText());
        // Leaves by the form's own back command so the settings screen does not stay on the stack.
        form.commandAction(form.backCommand, null);
    }

    /** Exit from the menu: the session is closed and the MIDlet destroyed. */
    @Test
    public void l_exit() throws Exception {
        MenuCommands.getInstance().commandAction((Command) get(MenuCommands.class, "quitCommand"), null);
        // Exit counts only when the server also holds no session, not just when the app stops.
        Emulator.waitFor("exited", () -> App.exiting && !MainController.isConnected()
                && ((List) get(Emulator.server, "sessions")).isEmpty(), 10000);
    }

    // ---- helpers ----

    /** Selects the mail of the node in the list and runs the list's command on it. */
    private static void command(MailListScreen screen, String name, String node) {
        // The previous command's screen may still be closing; the row is chosen only once the list
        // is shown with it.
        Emulator.waitFor("the list", () -> Emulator.screen() == screen && row(node) >= 0, 10000);
        screen.setSelected(row(node));
        screen.commandAction((Command) get(MailListScreen.class, name), null);
        // These two commands open a popup; waiting for it keeps the following key presses from
        // reaching the list.
        if (name.equals("cmdMark") || name.equals("cmdMoveToFolder")) {
            popupShown(list);
        }
    }

    private static int row(String node) {
        for (int i = 0; i < list.getItemCount(); i++) {
            Object o = list.getItem(i);
            if (o instanceof MailMessage && node.equals(((MailMessage) o).nodeId)) {
                return i;
            }
        }
        // -1 when absent; callers wait for a negative row to see a mail leave the list.
        return -1;
    }

    private static MailMessage item(String node) {
        return (MailMessage) list.getItem(row(node));
    }

    /** Waits for the quote, then sends the form with its own command. */
    private static void send(MailComposeScreen form) {
        Emulator.waitFor("the quote", () -> field(form, "body").indexOf("> ") >= 0, 10000);
        form.commandAction((Command) get(form, "send"), null);
        // The next step must not act on the form still being shown.
        Emulator.waitFor("the form closed", () -> Emulator.screen() != form, 5000);
    }

    private static String field(MailComposeScreen form, String id) {
        return ((ScrollCanvas) get(form, "editor")).page.findElement(id).text;
    }

    private static String label(ContactPickerScreen picker) {
        Object o = picker.currentItem();
        // A row that is not a ChatContact gives "", so an empty label means no contact is
        // selected.
        return o instanceof ChatContact ? String.valueOf(((ChatContact) o).fullLabel) : "";
    }

    /** The stand-in's message of the user by id. */
    private static Object serverMail(String user, String mid) {
        for (Object m : messages(user)) {
            if (mid.equals(get(m, "mid"))) {
                return m;
            }
        }
        throw new AssertionError("no mail " + mid);
    }

    /** Waits for a message with the subject in the user's folder on the stand-in. */
    private static Object waitMail(String user, String subject, String folder) {
        // A one-element array, because the lambda can only capture an effectively final local.
        Object[] found = new Object[1];
        Emulator.waitFor(subject + " in " + user + "'s folder " + folder, () -> {
            for (Object m : messages(user)) {
                if (subject.equals(get(m, "subject")) && folder.equals(get(m, "fid"))) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, 10000);
        assertNotNull(found[0]);
        return found[0];
    }

    private static List<Object> messages(String user) {
        // A copy, so the loops don't iterate the server's list while new mail is added to it.
        return new java.util.ArrayList<Object>((List) get(get(user(user), "mail"), "msgs"));
    }
}
