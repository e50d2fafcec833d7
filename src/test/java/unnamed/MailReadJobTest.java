package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.command;
import static unnamed.Emulator.get;
import static unnamed.Emulator.text;
import static unnamed.Emulator.user;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Reading mail as alice (seed: stubs/standin/seed/mail.xml), through the mail list screen and
 * its commands: folders and labels, a folder's pages and "check mail", HTML and plain messages
 * with an inline image, and saving an attachment to a file root. The methods run in name order.
 * The mail list opened here serves MailSendJobTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailReadJobTest {
    /**
     * Set once by openMailList and shared by every test here, so each test starts on the screen
     * the one before it left.
     */
    private static MailListScreen list;

    @BeforeClass
    public static void openMailList() throws Exception {
        Emulator.login();
        // FIRE on the main screen's mail item opens the mail list.
        Emulator.focus((MainScreen) Emulator.screen(), MailItem.class);
        Emulator.press(Emulator.FIRE);
        list = Emulator.waitForScreen(MailListScreen.class, 2000);
        // The inbox is the first folder shown, so its newest mail heads the rows.
        waitRows("the inbox", r -> r.startsWith("[Макет новой страницы,"));
    }

    /** "Папки и метки" lists the folders, then the labels, pseudo labels too; a label opens its mails. */
    @Test
    public void a_foldersAndLabels() {
        list.commandAction(command(list, "Папки и метки"), null);
        // Folders show as "name count/position" and labels as "name total", as rowList builds
        // them. Any change to the seed changes this string.
        waitRows("folders and labels", r -> r.equals("[Входящие 10/25, Отправленные 0/2, "
                + "Черновики 0/1, Спам 1/1, Удалённые 0/1, Непрочитанные 10, Важные 6, С вложениями 2, Работа 3]"));
        list.handleKey('5'); // reply and forward (keys 5, 6) on a folder row do nothing
        list.handleKey('6');
        // Label rows sit under the folder rows, after a "-" heading that rows() leaves out.
        select("Работа 3");
        waitRows("the label's mails", r -> r.equals("[Макет новой страницы, Новости проекта, Фотографии с праздника]"));
        list.commandAction(command(list, "Назад"), null); // a second visit counts as the label's list does
        waitRows("folders again", r -> r.contains(", Непрочитанные 10, "));
        select("Непрочитанные 10");
        // The count includes heading rows, so 10 rows here assumes the unread list has no
        // headings.
        waitRows("the unread mails", r -> r.startsWith("[Макет новой страницы,") && list.getItemCount() == 10);
    }

    /**
     * A folder shows a page; a row at its end (start) loads the next (previous) page; "Проверить
     * почту" shows a mail that came meanwhile.
     */
    @Test
    public void b_folderPagesAndCheckMail() throws Exception {
        list.commandAction(command(list, "Назад"), null);
        waitRows("folders", r -> r.startsWith("[Входящие"));
        select("Входящие 10/25");
        // The list sets its page number after it shows (and caches) the rows; a key pressed
        // before that acts on the page before.
        waitRows("page 1 and the row for more", r -> MailListScreen.currentPage == 1 && list.getItemCount() == 16
                && r.endsWith("(ещё)]"));
        // On page 1 the only "(ещё)" row is the last one.
        select("(ещё)");
        waitRows("page 2 with the row back", r -> MailListScreen.currentPage == 2 && list.getItemCount() == 11
                && r.startsWith("[(ещё), Встреча в понедельник,") && r.endsWith("Приглашение на вебинар]"));
        // On page 2 the first "(ещё)" is the top row, and select takes the first match, so this
        // goes back to page 1.
        select("(ещё)");
        waitRows("page 1 again", r -> MailListScreen.currentPage == 1 && r.startsWith("[Макет новой страницы,"));

        // The mail is stored on alice's server side directly, so only "Проверить почту" can bring
        // it into the list.
        Object mail = get(user("alice"), "mail");
        Method store = mail.getClass().getDeclaredMethod("store", String.class, String.class, String.class,
                List.class, List.class, String.class, String.class, String.class, List.class, String.class);
        // store is private, so it is called by reflection; its ten parameter types must match
        // exactly or getDeclaredMethod throws.
        store.setAccessible(true);
        store.invoke(mail, "inbox", "carol@example.com", "Carol Smith", new ArrayList<>(), new ArrayList<>(),
                "Свежее письмо", "Текст", "text/plain", null, "unread");
        list.commandAction(command(list, "Проверить почту"), null);
        waitRows("the new mail on top", r -> r.startsWith("[Свежее письмо,"));
    }

    /** An HTML mail shows its header, text and its inline image; a plain one its lines. */
    @Test
    public void c_readHtmlAndPlainMail() {
        // Needs the mail list on screen, so this must run after b_ left the inbox's page 1
        // showing.
        MailComposeScreen view = open("Макет новой страницы");
        Emulator.waitFor("the HTML body", () -> text(view).contains("Вот логотип для новой страницы:"), 5000);
        String text = text(view);
        assertTrue(text, text.contains("\"Carol Smith\" <carol@example.com>"));
        // The first inline image found in the body.
        InlineImage logo = (InlineImage) ((Vector) get(view, "images")).elementAt(0);
        Emulator.waitFor("the inline image", () -> logo.getSize() == 117 && logo.getImage() != null, 5000);
        assertEquals(64, logo.getImage().getWidth());

        // Closing goes back to the list, which open waits for before selecting.
        view.commandAction(command(view, "Закрыть"), null);
        MailComposeScreen plain = open("Заметки со встречи");
        // The expected text runs the body's lines together with nothing between them, as
        // text(view) returns them.
        Emulator.waitFor("the plain body", () -> text(plain).contains("Привет, Алиса!Заметки со встречи во вложении.Дэйв"), 5000);
    }

    /** The attachment list saves an attachment into the folder chosen in the file browser. */
    @Test
    public void d_saveAttachment() throws Exception {
        File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/notes.txt");
        // Deleted first, so a file left from an earlier run cannot satisfy the length wait below.
        saved.delete();
        File test = new File(saved.getParentFile(), "test"); // a user's file named as the browser's write probe
        test.getParentFile().mkdirs();
        // The probe-named file must come through the save unchanged; see the check at the end.
        Files.write(test.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
        // The viewer that c_ left open on the plain mail with the attachment.
        MailComposeScreen view = (MailComposeScreen) Emulator.screen();
        view.commandAction(command(view, "Список вложений"), null);
        AttachmentSaveScreen attachments = Emulator.waitForScreen(AttachmentSaveScreen.class, 2000);
        attachments.commandAction(command(attachments, "Сохранить"), null);
        FileBrowser browser = Emulator.waitForScreen(FileBrowser.class, 2000);
        choose(browser, "c/");
        browser.commandAction(command(browser, "Сохранить"), null);
        // Waits on the full length rather than existence, because the file can appear before all
        // of it is written.
        Emulator.waitFor("the file saved", () -> saved.length() == 270, 5000);
        String notes = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(notes, notes.startsWith("Заметки со встречи 1 декабря\n1. Запуск бета-версии"));
        assertEquals("keep", new String(Files.readAllBytes(test.toPath()), StandardCharsets.UTF_8));

        // With no save running, a mail's error reply is left to its viewer; "Назад" unregisters the list.
        Emulator.waitFor("the save ended", () -> !(Boolean) get(attachments, "saving"), 2000);
        IqPacket reply = new IqPacket("mail.ya.ru", 2, "mailrq");
        reply.setAttribute("type", "error");
        // Rank 0: the list does not take the reply, so the viewer can have it.
        assertEquals(0, attachments.rank(reply));
        attachments.commandAction(command(attachments, "Назад"), null);
        // After "Назад" the screen must no longer be among the dispatcher's handlers.
        assertFalse(((Vector) get(StanzaDispatcher.getInstance(), "handlers")).contains(attachments));
    }

    /** Opens the listed mail with the subject, as FIRE on its row does. */
    private static MailComposeScreen open(String subject) {
        Emulator.waitForScreen(MailListScreen.class, 2000);
        select(subject);
        return Emulator.waitForScreen(MailComposeScreen.class, 2000);
    }

    /** Waits until the mail list's rows are as given; fails with the rows shown. */
    static void waitRows(String what, java.util.function.Predicate<String> rows) {
        try {
            Emulator.waitFor(what, () -> rows.test(rows()), 5000);
        } catch (AssertionError e) {
            // Adds the rows as they are at failure to the message, since the predicate alone does
            // not show them.
            throw new AssertionError(e.getMessage() + "; rows " + rows());
        }
    }

    /** Moves the selection to the (first) row shown so and presses FIRE on it. */
    static void select(String row) {
        MailListScreen list = MailListScreen.getInstance();
        // Looks in rowList, not rows(), so headings keep their places and the index matches
        // getItem's.
        int index = rowList().indexOf(row);
        assertTrue(row + " not in " + rows(), index >= 0);
        list.setSelected(index);
        Emulator.press(Emulator.FIRE);
    }

    /** The mail list's rows: folders "name unread/total", labels "name total", mails by subject. */
    static String rows() {
        List<String> rows = rowList();
        // Headings are dropped only for the text compared in waitRows.
        rows.removeIf(r -> r.equals("-"));
        return rows.toString();
    }

    /** Every row of the list, "-" for headings. */
    private static List<String> rowList() {
        MailListScreen list = MailListScreen.getInstance();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            Object row = list.getItem(i);
            // The counter row is checked before the badge row, so an entry with both shows as a
            // folder.
            if (row instanceof ListEntryItem && ((ListEntryItem) row).counter != null) {
                MailFolder f = ((ListEntryItem) row).counter;
                rows.add(f.name + " " + f.count + "/" + f.position);
            } else if (row instanceof ListEntryItem && ((ListEntryItem) row).badgeSource != null) {
                rows.add(((ListEntryItem) row).badgeSource.name + " " + ((ListEntryItem) row).badgeSource.total);
            } else if (row instanceof MailMessage) {
                rows.add(((MailMessage) row).getSubject());
            } else if (row instanceof ChatItem) {
                // ChatItem only stands for this row here; any other ChatItem would show the same.
                rows.add("(ещё)"); // the row that loads the next or previous page
            } else {
                rows.add("-");
            }
        }
        return rows;
    }
}
