/*
 * Drives the roster's contact jobs through the program's own screens and keys, then checks the
 * result twice: on the client's ChatContact fields and on the roster items the server keeps for
 * alice. The first test logs in and stores the peer connection and the roster controller in static
 * fields, which the later tests read, so the methods depend on running in name order after it. The
 * choose helper opens a contact's menu and moves the selection with DOWN presses until the label
 * is selected. The item helper reads the server's roster record by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.command;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contact jobs (issue 11) as alice from the roster's "Контакт" menu, with bob (an {@link XmppPeer})
 * online; the methods run in name order after one login. Checks the stand-in's roster too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactJobTest {
    /**
     * The second user's connection, opened in the first test; it sends the subscription request
     * and then receives the answer.
     */
    private static XmppPeer bob;
    /**
     * The roster controller singleton, captured in the first test and used by choose and every
     * later test; it stays null until that test has run.
     */
    private static MainController roster;

    @Test
    public void a_addAuthorizeRenameMoveDelete() throws Exception {
        // login returns only once the main screen shows the roster, so the controller exists when
        // it is read below.
        Emulator.login();
        bob = XmppPeer.login("bob", "secret2");
        roster = MainController.getInstance();
        // Brings the roster back to the front before waiting for it; waitForScreen fails if it
        // does not show within 2 seconds.
        ScreenStack.removeOrFind(roster);
        Emulator.waitForScreen(MainController.class, 2000);
        Emulator.press(Emulator.FIRE); // "OK" under the introduction

        // The command is found by its label and sent straight to commandAction with no
        // displayable, as a soft key menu pick would.
        roster.commandAction(command(roster, "Добавить контакт"), null);
        ContactEditForm form = Emulator.waitForScreen(ContactEditForm.class, 2000);
        ((InputTextItem) form.getItem(0)).setText("erin");
        ((InputTextItem) form.getItem(1)).setText("Эрин");
        form.commandAction(command(form, "ОК"), null);
        // Adding reaches the server asynchronously, so this waits up to 5 s; the stored item then
        // shows no subscription yet and the nickname that was typed.
        Emulator.waitFor("erin in the roster", () -> Emulator.contact("erin@ya.ru") != null, 5000);
        assertEquals("<item jid='erin@ya.ru' subscription='none' name='Эрин'/>", item("erin@ya.ru"));

        ChatContact erin = Emulator.contact("erin@ya.ru");
        choose(erin, "Переименовать");
        form = Emulator.waitForScreen(ContactEditForm.class, 2000);
        ((InputTextItem) form.getItem(0)).setText("Эрин Б.");
        form.commandAction(command(form, "Сохранить"), null);
        // Saving is asynchronous, so the test waits on the contact's nickname field rather than on
        // the form closing.
        Emulator.waitFor("renamed", () -> "Эрин Б.".equals(erin.nickname), 5000);

        choose(erin, "Перенести в группу");
        form = Emulator.waitForScreen(ContactEditForm.class, 2000);
        ChoiceItem groups = (ChoiceItem) form.getItem(0);
        // The text is checked before each selectValue, so a choice already on the group is left
        // alone; after ten tries the loop gives up, and the group wait below then times out.
        for (int i = 0; !"Работа".equals(groups.getText()) && i < 10; i++) {
            groups.selectValue(i);
        }
        form.commandAction(command(form, "Сохранить"), null);
        Emulator.waitFor("moved", () -> "Работа".equals(erin.group.name), 5000);
        assertEquals("<item jid='erin@ya.ru' subscription='none' name='Эрин Б.'><group>Работа</group></item>",
                item("erin@ya.ru"));

        choose(erin, "Удалить");
        // Deleting first asks a question that names both the nickname and the JID.
        assertEquals("Удалить контакт Эрин Б. <erin@ya.ru>?", Emulator.message());
        Emulator.press(CommandMenu.keyLeft); // "Да"
        // Both the client's list and the server's roster must lose the item before the wait ends.
        Emulator.waitFor("erin removed", () -> Emulator.contact("erin@ya.ru") == null
                && item("erin@ya.ru") == null, 5000);

        // The contact is already in the roster from login; the incoming request shows on it as its
        // hidden flag turning true.
        bob.send("<presence to='alice@ya.ru' type='subscribe'/>");
        ChatContact b = Emulator.contact("bob@ya.ru");
        Emulator.waitFor("the request", () -> b.hidden, 5000);
        choose(b, "Авторизовать");
        // The peer's connection must receive a presence of type subscribed, which is the answer to
        // picking the authorize entry.
        bob.waitFor("type='subscribed'", 5000);
    }

    @Test
    public void b_vCardAndAvatar() throws Exception {
        // The own avatar, a static on MainScreen, must load before the contact card is opened.
        Emulator.waitFor("own avatar", () -> MainScreen.avatarImage != null, 5000);
        choose(Emulator.contact("bob@ya.ru"), "Информация");
        VCardScreen card = Emulator.waitForScreen(VCardScreen.class, 2000);
        // The card's view field is declared on VCardScreen itself, so it is read with field rather
        // than get.
        Emulator.waitFor("bob's card with photo", () -> card.photo != null
                && Emulator.field(card, VCardScreen.class, "vcardView") != null, 5000);
        assertEquals(1, Emulator.contact("bob@ya.ru").gender); // GENDER m
    }

    @Test
    public void c_transportConnectDisconnectAndAdd() throws Exception {
        // The transport's JID has no '@', so choose builds its ContactMenu directly instead of
        // selecting a row.
        ChatContact mrim = Emulator.contact("mrim.ya.ru");
        assertEquals("alice@mail.ru", mrim.altName); // the account name from the transport's form
        choose(mrim, "Подключить");
        // The test only checks the presence value it waits for: 0 after connecting and 5 after
        // disconnecting.
        Emulator.waitFor("transport online", () -> mrim.presence == 0, 5000);
        choose(mrim, "Отключить");
        Emulator.waitFor("transport offline", () -> mrim.presence == 5, 5000);

        ScreenStack.removeOrFind(roster);
        Emulator.waitForScreen(MainController.class, 2000);
        // Opens the left soft key menu and picks each entry whose label starts with the given
        // text.
        Emulator.choose("Добавить", "Mail.Ru");
        MailAccountForm form = Emulator.waitForScreen(MailAccountForm.class, 2000);
        Emulator.focus(form, ButtonItem.class);
        Emulator.press(Emulator.FIRE); // "Добавить"
        // With the e-mail field empty, the form refuses before anything is sent and shows this
        // message.
        assertEquals("Не введен e-mail", Emulator.message());
        Emulator.press(CommandMenu.keyLeft); // "Закрыть"
        ((InputTextItem) form.getItem(0)).setText("alice@mail.ru");
        ((InputTextItem) form.getItem(1)).setText("wrong");
        Emulator.focus(form, ButtonItem.class);
        Emulator.press(Emulator.FIRE);
        // The wrong password does reach the server, which refuses it; the message arrives
        // asynchronously, so the test waits for it.
        Emulator.waitFor("the refusal", () -> "Неверный логин или пароль".equals(Emulator.message()), 5000);
        Emulator.press(CommandMenu.keyLeft); // "Закрыть"
        form = Emulator.waitForScreen(MailAccountForm.class, 2000);
        // Closing the error returns to the same form with the typed e-mail kept.
        assertEquals("alice@mail.ru", ((InputTextItem) form.getItem(0)).getText());
        ((InputTextItem) form.getItem(0)).setText("carol");
        ((InputTextItem) form.getItem(1)).setText("carolpass");
        Emulator.focus(form, ButtonItem.class);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("registered and kept", () -> mrim.presence == 0 && Emulator.get(Emulator.user("alice"),
                "transports").toString().indexOf("username='carol@mail.ru'") > 0, 5000);
        assertEquals("carol@mail.ru", MainController.stripTransportDomain("mrim.ya.ru"));
        assertNull(Emulator.message());
    }

    @Test
    public void d_transportRemovedWithAllItsContacts() throws Exception {
        // Two chats are created on the transport's domain, so removing the transport has contacts
        // to take along.
        roster.getOrCreateChat("x%mail.ru@mrim.ya.ru", true);
        roster.getOrCreateChat("y%mail.ru@mrim.ya.ru", true);
        // The controller's handle is called with code 13 and the transport's JID; the wait then
        // requires the transport and both of its contacts to be gone.
        roster.handle(13, "mrim.ya.ru");
        Emulator.waitFor("the transport and both its contacts gone", () -> Emulator.contact("mrim.ya.ru") == null
                && Emulator.contact("x%mail.ru@mrim.ya.ru") == null && Emulator.contact("y%mail.ru@mrim.ya.ru") == null, 5000);
    }

    @Test
    public void e_noContactMenuWhileDisconnected() throws Exception {
        ChatContact b = Emulator.contact("bob@ya.ru");
        ScreenStack.removeOrFind(roster);
        Emulator.waitForScreen(MainController.class, 2000);
        Emulator.dropConnection();
        // After the connection drops, building the contact menu must leave the roster's popup
        // closed.
        new ContactMenu(roster, b); // its commands would find no contact
        assertFalse(roster.menu.isMenuOpen());
    }

    /** Selects the contact in the roster and picks the label from its "Контакт" menu. */
    static void choose(ChatContact c, String label) {
        ScreenStack.removeOrFind(roster);
        Emulator.waitForScreen(MainController.class, 2000);
        // A JID without '@' is a transport.
        if (c.jid.indexOf('@') < 0) {
            new ContactMenu(roster, c); // transports are listed only while they have unread messages
        } else {
            // The contact may not be listed yet, so the test waits before selecting its index in
            // the chats.
            Emulator.waitFor("listed", () -> roster.chats.indexOf(c) >= 0, 5000);
            roster.select(roster.chats.indexOf(c));
            roster.commandAction(command(roster, "Контакт"), null);
        }
        // The popup takes keys only after its first paint.
        Emulator.popupShown(roster);
        Object menu = Emulator.get(roster.menu, "popupMenu");
        Vector commands = (Vector) Emulator.get(menu, "commands");
        int target = -1;
        // If two commands carry the same label, the last one found is the target.
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                target = i;
            }
        }
        assertTrue(label + " not in " + commands, target >= 0);
        // Each press waits until the key queue is empty, so selectedIndex is read after the move
        // has been handled.
        while ((Integer) Emulator.get(menu, "selectedIndex") != target) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** alice's roster item at the stand-in: its attributes and groups, or null. */
    static String item(String jid) {
        for (Object it : (List) Emulator.get(Emulator.user("alice"), "roster")) {
            if (it.toString().indexOf("jid='" + jid + "'") >= 0) {
                return it.toString();
            }
        }
        return null;
    }
}
