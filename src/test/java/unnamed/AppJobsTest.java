package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.command;
import static unnamed.Emulator.get;
import static unnamed.Emulator.mail;
import static unnamed.Emulator.popupShown;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import ru.yandex.mobile.mail.App;

/**
 * The program's side jobs as alice (issues 7, 9, 12): help, stats and about; sharing the program
 * by SMS; the vCard and smiley screens; "send where I am" in a mail, the map its link opens and
 * opening a link; a camera photo attached to a new mail; the service icons, login stats and actions
 * log on the stand-in; the windows list; the update check's optional and forced alerts (the forced
 * one ends the program, so it runs last). The methods run in name order after one login.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppJobsTest {
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /** The URLs the program asked the device to open (MicroEmulator's platformRequest reports them). */
    private static final List<String> opened = new CopyOnWriteArrayList<>();
    private static MainScreen main;

    @BeforeClass
    public static void login() throws Exception {
        // Set before the login so the program reads these cell codes and camera encodings when it
        // starts.
        for (String[] p : new String[][] {{"mcc", "250"}, {"mnc", "1"}, {"lac", "7700"}, {"cellid", "12345"},
                {"video.snapshot.encodings", "encoding=jpeg encoding=png"}}) {
            System.setProperty(p[0], p[1]);
        }
        // Registered before the login so no device request is missed; the waits below read the
        // list while the listener adds to it.
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.startsWith(REQUEST)) {
                opened.add(text.substring(REQUEST.length()));
            }
        });
        Emulator.login();
        // The later tests navigate from this home screen, so the login must leave it current.
        main = (MainScreen) Emulator.screen();
    }

    @Test
    public void a_helpStatsAbout() {
        HelpScreen help = (HelpScreen) openInfo(0);
        Emulator.waitFor("the help text", () -> text(get(help, "contentView")).contains("Смайлы"), 5000);
        help.commandAction(command(help, "Закрыть"), null);

        StatsScreen stats = (StatsScreen) openInfo(1);
        ScrollCounter traffic = ScrollCounter.getInstance();
        // Traffic must already have been received since the login, so the reset below is seen to
        // change the count.
        assertTrue(traffic.getX() > 0 && traffic.getY() > 1024);
        assertTrue(text(get(stats, "statsView")), text(get(stats, "statsView")).contains(
                "Получено:" + WapTextUtils.formatFileSize(traffic.getY())));
        stats.commandAction(command(stats, "Сбросить"), null);
        assertTrue(text(get(stats, "statsView")), text(get(stats, "statsView")).contains("Получено:0 байт"));
        stats.commandAction(command(stats, "Закрыть"), null);

        // Row 3 is "О программе"; row 2, sharing, is tested in b_.
        AboutScreen about = (AboutScreen) openInfo(3);
        assertTrue(text(get(about, "aboutView")).contains("Версия " + BuildInfo.getShortVersion()));
        about.commandAction(command(about, "Закрыть"), null);
        Emulator.waitForScreen(MainScreen.class, 2000);
    }

    @Test
    public void b_shareBySms() throws Exception {
        // The file is deleted first so the line read below comes only from this send.
        File sms = new File(System.getProperty("user.home"), "sms.txt");
        sms.delete();
        System.setProperty("microemu.sms.file", sms.getPath());
        ShareAppForm form = (ShareAppForm) openInfo(2);
        Emulator.press(Emulator.UP); // at the top already: the phone field keeps the focus
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the phone's text box", () -> Display.getDisplay(App.instance).getCurrent() instanceof TextBox, 2000);
        TextBox box = (TextBox) Display.getDisplay(App.instance).getCurrent();
        box.setString("+79161234567");
        ((CommandListener) Emulator.field(box, Displayable.class, "listener")).commandAction(command(box, "ОК"), box);
        // Lets the switch back to the form run before "Отправить" is chosen.
        settle();
        form.commandAction(command(form, "Отправить"), null);
        Emulator.waitFor("the sent box", () -> "Sms отправлено".equals(Emulator.message()), 5000);
        String line = new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8);
        // endsWith, because the part before the first tab is not checked.
        assertTrue(line, line.endsWith("\tsms://+79161234567\tУстанови бесплатную мобильную почту: http://m.ya.ru/ymail\n"));
        Emulator.press(CommandMenu.keyLeft); // closes the box
        form.commandAction(command(form, "Закрыть"), null);
    }

    /** Issue 7: bob's vCard from the chat's contact menu, and a smiley picked into a chat text. */
    @Test
    public void c_vCardAndSmileys() {
        ChatScreen chat = MainController.getInstance().openChat(Emulator.contact("bob@ya.ru"), true);
        Emulator.waitForScreen(ChatScreen.class, 2000);
        chat.commandAction(command(chat, "Контакт"), null);
        popupShown(chat);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // "Информация"
        VCardScreen card = Emulator.waitForScreen(VCardScreen.class, 2000);
        Emulator.waitFor("bob's card", () -> text(get(card, "vcardView")).contains("Bob Builder"), 5000);
        card.commandAction(command(card, "Назад"), null);

        Emulator.waitForScreen(ChatScreen.class, 2000).commandAction(command(chat, "Написать"), null);
        Emulator.waitFor("the text box", () -> Display.getDisplay(App.instance).getCurrent() instanceof TextBox, 2000);
        TextBox box = (TextBox) Display.getDisplay(App.instance).getCurrent();
        ComposeScreen compose = (ComposeScreen) Emulator.field(box, Displayable.class, "listener");
        compose.commandAction(command(box, "Смайлы"), box);
        SmileyPicker smileys = Emulator.waitForScreen(SmileyPicker.class, 2000);
        // One step right picks the second smiley, whose text ":( " the wait below expects.
        Emulator.press(Emulator.RIGHT);
        smileys.commandAction(command(smileys, "Выбрать"), null);
        Emulator.waitFor("the smiley in the text", () -> ":( ".equals(box.getString()), 2000);
        compose.commandAction(command(box, "Назад"), box);
        Emulator.waitForScreen(ChatScreen.class, 2000).commandAction(command(chat, "Закрыть"), null);
        settle();
    }

    /** "Отправить, где я" puts the cell's map link into a mail; the received link opens the map. */
    @Test
    public void d_whereIAmMailAndItsMap() throws Exception {
        MailComposeScreen form = newMail();
        form.commandAction(command(form, "Отправить, где я"), null);
        // The page is read once; the wait below polls that same object.
        HtmlDocument page = ((ScrollCanvas) get(form, "editor")).page;
        Emulator.waitFor("the location link", () -> page.findElement("body").text
                .contains("http://mobile.maps.yandex.net/ylocation/?lat=55.733842&lon=37.588144&desc=alice"), 5000);
        send(form, "alice@ya.ru", "Где я");

        MailComposeScreen mail = open("Где я");
        Emulator.waitFor("the map link", () -> link(mail, "http://mobile.maps.yandex.net") != null, 5000);
        click(mail, "http://mobile.maps.yandex.net");
        Emulator.waitFor("the map", () -> Emulator.overlay() instanceof MapScreen
                && !((MapScreen) Emulator.overlay()).items.isEmpty(), 5000);
        MapScreen map = (MapScreen) Emulator.overlay();
        assertEquals(2, map.items.size()); // the place's name and the map
        assertEquals("alice\n", get(map.items.elementAt(0), "text"));
        // The map picture is as wide as the screen.
        assertEquals(DeviceInfo.getScreenWidth(), ImageCache.getImage("_StaticApiMapLoaderImageKey").getWidth());
        map.commandAction(command(map, "ОК"), null);
        Thread.sleep(1000); // a second link within a second counts as a double click
        // The same place with the parameters in another order, lon last; the map must still fill
        // in.
        DeviceInfo.handleLink("http://mobile.maps.yandex.net/ylocation/?desc=alice&lat=55.733842&lon=37.588144");
        // Waits on the map object from above, so the same MapScreen is reused for the second link.
        Emulator.waitFor("the map of a link ending in lon", () -> !map.items.isEmpty(), 5000);
        map.commandAction(command(map, "ОК"), null);
    }

    /** A link in a mail opens, after the question, through the device (platformRequest). */
    @Test
    public void e_openLink() throws Exception {
        ((MailComposeScreen) Emulator.screen()).commandAction(command(Emulator.screen(), "Закрыть"), null);
        // d_ leaves the received mail open; the line above closes it so the mail list is current
        // again.
        MailComposeScreen mail = open("Макет новой страницы");
        Emulator.waitFor("the link", () -> link(mail, "http://example.com/mockup") != null, 5000);
        Thread.sleep(1000); // a second link within a second counts as a double click
        click(mail, "http://example.com/mockup");
        Emulator.waitFor("the question", () -> Emulator.message() != null
                && Emulator.message().startsWith("Переход по ссылке"), 2000);
        Emulator.press(CommandMenu.keyLeft); // "Да"
        Emulator.waitFor("the link opened", () -> opened.contains("http://example.com/mockup"), 5000);
        mail.commandAction(command(mail, "Закрыть"), null);
    }

    /** Issue 9: a photo from the camera attached to a new mail reaches bob as a JPEG. */
    @Test
    public void f_cameraPhotoAttached() throws Exception {
        MailComposeScreen form = newMail();
        form.commandAction(command(form, "Вложения"), null);
        popupShown(form);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // "Сделать фото..."
        Emulator.waitFor("the camera", () -> Display.getDisplay(App.instance).getCurrent() instanceof CameraCanvas, 5000);
        CameraCanvas camera = (CameraCanvas) Display.getDisplay(App.instance).getCurrent();
        Emulator.waitFor("the viewfinder", () -> get(camera, "videoControl") != null, 5000);
        Object video = get(camera, "videoControl");
        Emulator.waitFor("the preview shown", () -> (Boolean) get(video, "visible"), 5000);
        // 240x320 fitted to a height h gives a width of h * 3 / 4, e.g. 320 px high gives 240 px
        // wide.
        assertEquals(camera.getHeight() * 3 / 4, get(video, "width")); // 240x320 fitted to the height
        camera.commandAction(command(camera, "ОК"), camera);
        Emulator.waitFor("the photo attached", () -> Emulator.text(form).contains(".jpg ("), 10000);
        // The camera's queued switches back to the canvas must run before sending; otherwise one
        // could close an overlay the send opens.
        settle();
        send(form, "bob@ya.ru", "Фото");
        Emulator.waitFor("the mail at bob's", () -> mail("bob", "Фото") != null, 5000);
        Object att = ((List<?>) get(mail("bob", "Фото"), "atts")).get(0);
        // The name is "Фото_" followed by digits and underscores only.
        assertTrue((String) get(att, "name"), ((String) get(att, "name")).matches("Фото_[0-9_]+\\.jpg"));
        byte[] jpeg = (byte[]) get(att, "data");
        // A JPEG starts with the bytes FF D8; the length check rules out an almost empty picture.
        assertTrue(jpeg.length > 1000 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    /** A tap on the toolbar's picture row, scrolled one cell to the left, picks the cell under it. */
    @Test
    public void f_toolbarTapAfterScroll() throws Exception {
        ToolbarBar bar = (ToolbarBar) get(main, "toolbar");
        bar.setImageMode(true); // camera, files, then recent pictures
        Field offset = ToolbarBar.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        // scrollOffset is private, so it is set through reflection, one cell width plus 3 px to
        // the left of the start.
        offset.setInt(bar, -(ToolbarBar.itemSize + 3));
        assertEquals(3, bar.getActionAt(6)); // the file browser's cell, now the first shown
        // Puts the bar back in its normal mode for the tests that follow.
        bar.setImageMode(false);
    }

    /** The service icons load once mail rows are drawn; the login and the UI actions are reported. */
    @Test
    public void g_serviceIconsLoginStatsActionsLog() {
        Emulator.waitFor("the service icons", () -> SpriteCache.getVersion() == 2, 5000);
        assertTrue(SpriteCache.hasIcon("news"));
        Image cell = Image.createImage(16, 16);
        SpriteCache.drawIcon(cell.getGraphics(), "news", 0, 0);
        int[] rgb = new int[1];
        // Reads the single pixel at x 8, y 2 of the drawn icon.
        cell.getRGB(rgb, 0, 1, 8, 2, 1, 1);
        assertEquals(0xdd6600, rgb[0] & 0xffffff); // the stand-in's colour for "news" (seed/icons.txt)
        // The first report must be alice's login with no error; the @ is sent encoded as %40.
        assertTrue(Emulator.server.loginStats.toString(), Emulator.server.loginStats.get(0)
                .matches("/online/loginstatevent\\?err=0&stage=0&.*&data=alice%40ya.ru&.*"));
        // 75 entries make a log: each key press and release is one, the reports the startup
        // config switched on (event 4: menu choices) others.
        for (int i = 0; i < 40 && Emulator.server.actionLogs.isEmpty(); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.waitFor("an actions log", () -> !Emulator.server.actionLogs.isEmpty(), 5000);
        String log = Emulator.server.actionLogs.get(0);
        // The log must hold the "Справка" menu choice made in a_ and the running version 320.
        assertTrue(log, log.contains("c=\"4\">SUB_HELP_SELECTED</i>") && log.contains("app_version=\"320\"")
                && log.contains("c=\"0\">"));
    }

    /** "Окна" (in "Функции" on a 176 px wide screen) lists the open windows, a row each; ОК switches. */
    @Test
    public void h_windowsListSwitches() {
        MainController.getInstance().openChat(Emulator.contact("bob@ya.ru"), true);
        Emulator.waitForScreen(ChatScreen.class, 2000);
        // Brings the home screen forward and leaves the chat on the stack, so the list shows both.
        ScreenStack.removeOrFind(main); // home, the chat left open
        main.commandAction(command(main, "Окна"), null);
        MenuListScreen windows = Emulator.waitForScreen(MenuListScreen.class, 2000);
        // One press up per step from the chat's row, ScreenStack.index of them, reaches the mail
        // list's row.
        for (int i = ScreenStack.index; i > 0; i--) {
            Emulator.press(Emulator.UP); // from the chat's row up to the mail list's
        }
        windows.commandAction(command(windows, "ОК"), null);
        assertEquals(MailListScreen.getInstance(), Emulator.screen());
    }

    /** A mail opened from the home screen and closed returns home and leaves the windows as they were. */
    @Test
    public void h_windowsStayAfterAMailFromHome() {
        ScreenStack.removeOrFind(main);
        // The stack before the mail is opened, compared after it is closed.
        List<?> before = new ArrayList<>(ScreenStack.getScreens());
        Emulator.focus(main, MessageItem.class);
        Emulator.press(Emulator.FIRE);
        MailComposeScreen view = Emulator.waitForScreen(MailComposeScreen.class, 2000);
        view.commandAction(command(view, "Закрыть"), null);
        assertEquals(main, Emulator.screen());
        assertEquals(before, ScreenStack.getScreens());
    }

    /** On a Motorola (platform 3) the IMSI gives the cell's codes: 250 01 is MCC and a two-digit MNC. */
    @Test
    public void i_imsiGivesTheNetworkCode() throws Exception {
        // The first three digits, 250, are the MCC and the next two, 01, the MNC; the rest of the
        // IMSI is not checked.
        System.setProperty("IMSI", "250011234567890");
        System.setProperty("LocAreaCode", "7700");
        System.setProperty("phone.cid", "12345");
        // platformId is a private static field; it is restored in finally so later tests run on
        // the real platform.
        Field platform = DeviceInfo.class.getDeclaredField("platformId");
        platform.setAccessible(true);
        Object was = platform.get(null);
        platform.set(null, 3);
        Method detect = CellLocator.class.getDeclaredMethod("detectCell");
        detect.setAccessible(true);
        try {
            assertEquals("01", get(detect.invoke(null), "mnc"));
        } finally {
            platform.set(null, was);
        }
    }

    @Test
    public void y_optionalUpdate() {
        ((Properties) get(Emulator.server, "props")).setProperty("startup.cur_app_version", "330");
        UpdateAlert alert = checkForUpdate();
        assertTrue(text(alert), text(alert).contains("Обновить?Ваша версия: 3.20Новая версия: 3.30"));
        alert.commandAction(command(alert, "Нет"), null);
        // "Нет" must close the alert and leave no overlay on top.
        assertEquals(null, Emulator.overlay());
        ((Properties) get(Emulator.server, "props")).setProperty("startup.cur_app_version", "1000");
        alert = checkForUpdate(); // a longer number is a newer version
        assertTrue(text(alert), text(alert).contains("Новая версия: 1000"));
        alert.commandAction(command(alert, "Нет"), null);
    }

    @Test
    public void z_forcedUpdateOpensTheDownloadAndEnds() {
        ((Properties) get(Emulator.server, "props")).setProperty("startup.min_app_version", "330");
        UpdateAlert alert = checkForUpdate();
        assertTrue(text(alert), text(alert).contains("необходимо обновить версию приложения."));
        command(alert, "Выход");
        alert.commandAction(command(alert, "ОК"), null);
        // The download address carries the running version 320 and dl=1.
        Emulator.waitFor("the download opened", () -> opened.contains("http://md.ya.ru/ymail/?ver=320&dl=1"), 5000);
        // The program ends here, which is why this test is named to run last.
        Emulator.waitFor("the program ended", () -> App.exiting, 5000);
    }

    /** Chooses a row of "Справка": Помощь, Статистика, Поделиться приложением, О программе. */
    private static ListScreen openInfo(int row) {
        // The previous screen may still be closing, so the menu is opened only once home is
        // current.
        Emulator.waitForScreen(MainScreen.class, 2000);
        main.commandAction(command(main, "Справка"), null);
        popupShown(main);
        // The first row is already selected; each DOWN moves one row.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the screen", () -> Emulator.screen() != main, 2000);
        return (ListScreen) Emulator.screen();
    }

    /**
     * Waits until the display has run the serial calls queued so far: leaving a text box or the
     * camera queues one switch back to the canvas per screen change, each closing any overlay.
     */
    private static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        // Serial calls run in the order they were queued, so once this one has run, every earlier
        // one has too.
        Display.getDisplay(App.instance).callSerially(() -> done.set(true));
        Emulator.waitFor("the display settled", done::get, 5000);
    }

    /** Runs the update check as App does at start; returns its alert. */
    private static UpdateAlert checkForUpdate() {
        CallbackQueue.getInstance().post(new UpdateChecker(), null);
        Emulator.waitFor("the update alert", () -> Emulator.overlay() instanceof UpdateAlert, 5000);
        return (UpdateAlert) Emulator.overlay();
    }

    private static MailComposeScreen newMail() {
        ScreenStack.removeOrFind(MailListScreen.getInstance());
        MailListScreen list = Emulator.waitForScreen(MailListScreen.class, 2000);
        list.commandAction(command(list, "Новое письмо"), null);
        return Emulator.waitForScreen(MailComposeScreen.class, 2000);
    }

    private static void send(MailComposeScreen form, String to, String subject) {
        HtmlDocument page = ((ScrollCanvas) get(form, "editor")).page;
        page.findElement("to").setText(to);
        page.findElement("subj").setText(subject);
        form.commandAction(command(form, "Отправить"), null);
    }

    /** Opens alice's mail with the subject from the mail list; returns it. */
    private static MailComposeScreen open(String subject) {
        MailListScreen list = Emulator.waitForScreen(MailListScreen.class, 2000);
        // row gives -1 until the mail is listed, so this waits for the mail to arrive.
        Emulator.waitFor("the mail listed", () -> row(list, subject) >= 0, 5000);
        // Selects the row and then FIRE opens it.
        list.setSelected(row(list, subject));
        Emulator.press(Emulator.FIRE);
        MailComposeScreen mail = Emulator.waitForScreen(MailComposeScreen.class, 2000);
        return mail;
    }

    private static int row(MailListScreen list, String subject) {
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i) instanceof MailMessage && subject.equals(((MailMessage) list.getItem(i)).getSubject())) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the pointer onto the mail's link and presses FIRE. */
    private static void click(MailComposeScreen mail, String prefix) {
        ((ScrollCanvas) get(mail, "editor")).focusItem(link(mail, prefix));
        Emulator.press(Emulator.FIRE);
    }

    /** The shown mail's link whose address starts with the prefix, or null. */
    private static HtmlElement link(MailComposeScreen mail, String prefix) {
        for (Object o : ((ScrollCanvas) get(mail, "editor")).page.nodes) {
            // The first matching link in node order is returned; both the type and the address
            // must match.
            String href = HtmlElement.getStringAttr((HtmlElement) o, 5, null);
            if (((HtmlElement) o).type == 0 && href != null && href.startsWith(prefix)) {
                return (HtmlElement) o;
            }
        }
        return null;
    }

    /** The text of a page view (ScrollCanvas) or an update alert, all its text runs joined. */
    private static String text(Object view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof UpdateAlert) {
            for (int i = 0; i < ((UpdateAlert) view).getItemCount(); i++) {
                sb.append(get(((UpdateAlert) view).getItem(i), "text"));
            }
        } else {
            append(sb, ((ScrollCanvas) view).page.root);
        }
        // Newlines are dropped so one assert can match text spread over several runs, as in
        // "Обновить?Ваша версия: 3.20Новая версия: 3.30".
        return sb.toString().replace("\n", "");
    }

    private static void append(StringBuilder sb, HtmlElement e) {
        // An element with no text adds nothing.
        sb.append(e.text == null ? "" : e.text);
        for (Object child : e.children) {
            // Children that are not elements are skipped.
            if (child instanceof HtmlElement) {
                append(sb, (HtmlElement) child);
            }
        }
    }
}
