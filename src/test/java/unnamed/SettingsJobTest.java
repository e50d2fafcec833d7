/*
 * Walks the settings screens in name order after one login. Each test changes fields through
 * emulated keys and the save soft key, then reads the values back as at a restart. The tests share
 * state: a_ logs in, later tests expect to reach the main screen, and e_ logs out, so f_ works on
 * the emptied account record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the settings screens (main menu "Настройки"), in order after one login. Each value saved
 * by a screen must come back from the record through the program's own load path, as after a
 * restart (AppSettings.getInstance, XmppAccount.load), or from the server where it lives there.
 * Autostart (Sony Ericsson only) is AutostartJobTest's; the Opera Mini switch needs JSR 211.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobTest {

    @Test
    public void a_generalSkinAndTimeZoneAreKept() throws Exception {
        Emulator.login();
        int offset = AppSettings.getInstance().sessionOffset;
        int hour = WapTextUtils.currentHourGmt();
        GeneralSettingsScreen form = open("Общие", GeneralSettingsScreen.class);
        Emulator.focus(form, ChoiceItem.class);
        Emulator.pick(SkinLoader.getSkinNames()[1]);
        Emulator.press(Emulator.DOWN);
        // Picks the hour two ahead of the current GMT hour, wrapped at 24. At 23 GMT the pick is
        // "01:".
        Emulator.pick(WapTextUtils.twoDigits((hour + 2) % 24) + ":");
        save();
        AppSettings kept = Emulator.restartSettings();
        assertEquals(1, kept.sessionId);
        // The second skin name was picked, so index 1 is expected. The offset moves by the picked
        // hour minus the GMT hour: at 10 GMT it grows by 2, and at 23 GMT it shrinks by 22.
        assertEquals(offset + (hour + 2) % 24 - hour, kept.sessionOffset);
    }

    @Test
    public void b_mailSignatureAndImagesAreKept() throws Exception {
        boolean images = AppSettings.getInstance().loadImages;
        MailSettingsForm form = open("Почта", MailSettingsForm.class);
        ((InputTextItem) form.getItem(0)).setText("С уважением, Алиса");
        Emulator.focus(form, ToggleItem.class);
        Emulator.press(Emulator.FIRE);
        save();
        // FIRE flipped the toggle, so the reloaded flag is the negation of the value read before.
        assertEquals(!images, Emulator.restartSettings().loadImages);
        assertEquals("С уважением, Алиса", account().signatureText);
        // The signature is also sent to the server, so the test polls the emulated user's record
        // until it matches.
        Emulator.waitFor("the signature on the server", () -> "С уважением, Алиса".equals(
                Emulator.get(Emulator.user("alice"), "signature")), 5000);
    }

    @Test
    public void c_chatSettingsAreKept() throws Exception {
        boolean groups = AppSettings.getInstance().secureConnection;
        SettingsScreen form = open("Я.Онлайн", SettingsScreen.class);
        Emulator.focus(form, ToggleItem.class); // "Показывать группы"
        Emulator.press(Emulator.FIRE);
        Emulator.focus(form, ChoiceItem.class); // "Загрузка истории"
        Emulator.pick("20 сообщений");
        Emulator.press(Emulator.DOWN); // "Приоритет ресурса"
        Emulator.pick("важнее компьютер");
        save();
        AppSettings kept = Emulator.restartSettings();
        assertEquals(!groups, kept.secureConnection);
        assertEquals(20, kept.maxItems);
        // The priority choice is expected back from the account record as a reconnect delay of 4.
        assertEquals(4, account().getReconnectDelay());
    }

    @Test
    public void d_notificationsAreKept() throws Exception {
        NotificationSettingsForm form = open("Оповещения", NotificationSettingsForm.class);
        Emulator.focus(form, ChoiceItem.class); // "Письма"
        Emulator.pick("Вибрация");
        Emulator.press(Emulator.DOWN); // "Сообщения"
        Emulator.pick("Без сигналов");
        save();
        AppSettings kept = Emulator.restartSettings();
        assertEquals(1, kept.threadCount);
        assertEquals(0, kept.maxThreads);
    }

    @Test
    public void e_connectionLogsOutForGood() throws Exception {
        LogoutScreen form = open("Соединение", LogoutScreen.class);
        Emulator.focus(form, ButtonItem.class); // "Выйти"
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(LoginForm.class, 5000);
        XmppAccount kept = account();
        // This screen's logout empties the stored login and password, not only the session.
        assertEquals("", kept.getLoginName(false));
        assertEquals("", Emulator.get(kept, "password"));
    }

    @Test
    public void f_theFieldsAfterAnAvatarTooBigToLoadAreKept() throws Exception {
        XmppAccount kept = account();
        kept.avatarName = "me.jpg";
        // A 150000-byte avatar is saved together with the token, to check that the fields saved
        // with it still load.
        kept.avatar = new byte[150000];
        kept.setToken(new byte[] {1, 2, 3});
        kept.save();
        // A fresh load reads the token from the record, not from the object just saved.
        assertArrayEquals(new byte[] {1, 2, 3}, account().getToken());
    }

    private static <T> T open(String entry, Class<T> screen) throws Exception {
        // choose acts on the current screen, so the menu path works only once the main screen is
        // up.
        Emulator.waitFor("the main screen", () -> Emulator.screen() instanceof MainScreen, 5000);
        Emulator.choose("Настройки", entry);
        return Emulator.waitForScreen(screen, 5000);
    }

    private static void save() {
        // The soft keys follow the focused field once the screen is painted again.
        CommandForm form = (CommandForm) Emulator.screen();
        // Pressing the left key earlier could fire the command it held for the previous focus.
        Emulator.waitFor("Сохранить", () -> Emulator.get(form.menu, "leftCommand") == form.okCommand, 2000);
        Emulator.press(CommandMenu.keyLeft);
        Emulator.waitFor("the main screen", () -> Emulator.screen() instanceof MainScreen, 5000);
    }

    /** The account record as the program reads it at start. */
    private static XmppAccount account() throws Exception {
        // load is private and static. getDeclaredMethod with setAccessible reaches it, and invoke
        // takes null as the target.
        Method load = XmppAccount.class.getDeclaredMethod("load");
        load.setAccessible(true);
        return (XmppAccount) load.invoke(null);
    }
}
