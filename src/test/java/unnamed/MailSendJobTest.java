package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.choose;
import static unnamed.Emulator.command;
import static unnamed.Emulator.get;
import static unnamed.Emulator.mail;
import static unnamed.Emulator.text;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Writing mail as alice from the mail list's "Новое письмо": sending with a file attached from
 * the file browser (it lands in bob's Inbox on the stand-in), saving a draft, and sending while
 * the connection is lost (the mail waits in the outbox and goes out after the reconnect).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailSendJobTest {
    /**
     * The page in a_sendWithFileAttached must show this array's length, 117 bytes, so changing it
     * breaks that check.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAIAAAAt/+nTAA"
            + "AAPElEQVR42u3PQQ0AMAgEsJMziUjE1fDAj6RJDTS/c1oEBAQEBAQEBAQEBNaBV32agICAgICAgICAgMDaALsmvLXE+wl2AAAAAElFTkSuQmCC");
    private static MailListScreen list;

    @BeforeClass
    public static void openMailList() throws Exception {
        // Uses the same opening as the read test. The list is fetched again because that class's
        // field is private.
        MailReadJobTest.openMailList();
        list = MailListScreen.getInstance();
    }

    /** A new mail with a file from the file browser goes to bob's Inbox with the file's bytes; ";" parts recipients. */
    @Test
    public void a_sendWithFileAttached() throws Exception {
        File pic = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/pic.png");
        pic.getParentFile().mkdirs();
        // Written before the browser opens, so "c/" lists it.
        Files.write(pic.toPath(), PNG);
        MailComposeScreen form = compose("bob@ya.ru; carol@example.com", "С вложением", "Первая строка\nвторая строка");

        form.commandAction(command(form, "Вложения"), null);
        Emulator.popupShown(form); // the menu takes keys once it is painted
        Emulator.press(Emulator.FIRE); // "Добавить файл..."
        FileBrowser browser = Emulator.waitForScreen(FileBrowser.class, 2000);
        choose(browser, "c/");
        choose(browser, "pic.png");
        Emulator.waitForScreen(MailComposeScreen.class, 2000);
        Emulator.waitFor("the page with the attachment", () -> text(form).contains("pic.png (117 байт)"), 5000);

        HtmlElement cc = ((ScrollCanvas) get(form, "editor")).page.findElement("cc");
        // "test one" holds no address, so sending must fail with the copy-recipients error before
        // anything goes out.
        cc.setText("test one"); // no address: refused
        form.commandAction(command(form, "Отправить"), null);
        // The box takes the next left soft key, so it is closed before the field is cleared.
        assertEquals("В списке получателей копии ошибка", Emulator.message());
        Emulator.press(CommandMenu.keyLeft); // closes the box
        cc.setText("");
        form.commandAction(command(form, "Отправить"), null);
        Emulator.waitFor("the mail in bob's Inbox", () -> inbox("bob", "С вложением") != null, 5000);
        Object mail = inbox("bob", "С вложением");
        assertTrue((String) get(mail, "body"), ((String) get(mail, "body")).startsWith("Первая строка\nвторая строка"));
        List<?> atts = (List<?>) get(mail, "atts");
        assertEquals(1, atts.size());
        assertEquals("pic.png", get(atts.get(0), "name"));
        // Compared byte for byte, so the attachment must go out unchanged.
        assertTrue(Arrays.equals(PNG, (byte[]) get(atts.get(0), "data")));
        // The outbox must be empty before c_ runs, whose size check counts only the mail that test
        // adds.
        Emulator.waitFor("the outbox empty", () -> FolderManager.getOutboxItems().isEmpty(), 5000);
    }

    /** "Сохранить в черновиках" puts the mail in alice's drafts. */
    @Test
    public void b_saveDraft() throws Exception {
        MailComposeScreen form = compose("carol@example.com", "Набросок", "Потом допишу");
        form.commandAction(command(form, "Сохранить в черновиках"), null);
        Emulator.waitFor("the draft in alice's Черновики", () -> {
            Object draft = mail("alice", "Набросок");
            // "3" is the folder id this check takes as Черновики; inbox() below takes "1" as
            // Inbox.
            return draft != null && "3".equals(get(draft, "fid"));
        }, 5000);
        Emulator.waitFor("the outbox empty", () -> FolderManager.getOutboxItems().isEmpty(), 5000);
    }

    /** Sent while offline, the mail waits in the outbox and goes out once the client is back. */
    @Test
    public void c_outboxWhileOfflineSentWhenBack() throws Exception {
        MailComposeScreen form = compose("bob@ya.ru", "Без связи", "Написано без связи");
        Emulator.dropConnection(); // the network is gone
        // The send must happen only after the session is gone, or it goes out at once instead of
        // waiting in the outbox.
        Emulator.waitFor("offline", () -> MailListScreen.getSession() == null, 5000);
        form.commandAction(command(form, "Отправить"), null);
        // Any request starts the reconnect, so the outbox is looked at at once.
        Vector outbox = FolderManager.getOutboxItems();
        assertEquals(1, outbox.size());
        assertEquals("Без связи", ((MailMessage) outbox.elementAt(0)).getSubject());

        // The longer wait leaves room for the client's reconnect delay.
        Emulator.waitFor("reconnected", () -> MailListScreen.getSession() != null, 30000);
        Emulator.waitFor("the mail in bob's Inbox", () -> inbox("bob", "Без связи") != null, 10000);
        Emulator.waitFor("the outbox empty", () -> FolderManager.getOutboxItems().isEmpty(), 5000);
    }

    /** Opens a new mail from the mail list and fills in its fields as the user types them. */
    private static MailComposeScreen compose(String to, String subject, String body) {
        Emulator.waitForScreen(MailListScreen.class, 2000);
        list.commandAction(command(list, "Новое письмо"), null);
        MailComposeScreen form = Emulator.waitForScreen(MailComposeScreen.class, 2000);
        HtmlDocument page = ((ScrollCanvas) get(form, "editor")).page;
        // Only the signature is in the body: one "--" line after two empty lines.
        assertEquals("\n\n--\nAlice, from the stand-in", page.findElement("body").text); // only the signature, one "--"
        page.findElement("to").setText(to);
        page.findElement("subj").setText(subject);
        page.findElement("body").setText(body);
        return form;
    }

    private static Object inbox(String user, String subject) {
        // Null unless the mail with this subject is in the user's folder "1".
        Object m = mail(user, subject);
        return m != null && "1".equals(get(m, "fid")) ? m : null;
    }
}
