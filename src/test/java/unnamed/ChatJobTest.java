/*
 * Drives the chat features end to end as alice with bob, an XmppPeer logged in as a second user,
 * through the roster, chat, compose and status screens. JUnit runs the methods in name order, so
 * "c_" comes before "ca_" because '_' sorts below 'a'. Each method starts from what the one before
 * it left behind: the login and bob's session, the open chat or text box, and the contact's
 * messages. The shared state lives in the static bob and in the app's singletons, such as
 * MainController, ScreenStack, CallbackQueue and the display, which the test reaches through
 * Emulator helpers and reflection. g_ and i_ work with objects they build themselves, and g_ puts
 * the screen stack back as it found it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.command;
import static unnamed.Emulator.contact;
import static unnamed.Emulator.field;
import static unnamed.Emulator.get;
import static unnamed.Emulator.login;
import static unnamed.Emulator.popupShown;
import static unnamed.Emulator.user;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.yandex.mobile.mail.App;

/**
 * Chat jobs (issue 11) as alice with bob (an {@link XmppPeer}) online, through the roster and
 * chat screens; the methods run in name order after one login.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobTest {
    /**
     * Static because JUnit makes a new instance for each test method; set by a_ and used by every
     * later method that talks to bob.
     */
    private static XmppPeer bob;

    @Test
    public void a_rosterGroupsPresenceAndFilter() throws Exception {
        // The only login in the class; every later method relies on this session.
        login();
        bob = XmppPeer.login("bob", "secret2");
        // Returns once bob's stream carries a presence, here the one alice sent on login, so
        // alice's roster can see bob next.
        bob.waitFor("<presence", 5000); // alice's
        // Presence 0 is the value the test waits for as online.
        Emulator.waitFor("bob online", () -> contact("bob@ya.ru").presence == 0, 5000);
        Emulator.focus((MainScreen) Emulator.screen(), InboxStatusItem.class);
        Emulator.press(Emulator.FIRE);
        MainController roster = Emulator.waitForScreen(MainController.class, 2000);
        Emulator.press(Emulator.FIRE); // "OK" under the introduction
        // Four rows with groups off: the "Контакты" header plus the three contacts that the
        // grouped list below names.
        Emulator.waitFor("all contacts listed", () -> roster.chats.size() == 4, 5000);
        assertEquals("Контакты", ((ContactGroup) roster.chats.elementAt(0)).name);

        // Built and driven directly rather than shown; its first ToggleItem is the groups switch,
        // and okCommand applies it.
        SettingsScreen settings = new SettingsScreen();
        Emulator.focus(settings, ToggleItem.class); // "Показывать группы"
        Emulator.press(Emulator.FIRE);
        settings.commandAction(settings.okCommand, null);
        // rows() lists headers and contact names together, so this checks both the grouping and
        // the order.
        Emulator.waitFor("the seed's groups", () -> rows(roster).equals(
                "[Друзья, Bob, Работа, Carol, Dave]"), 5000);

        // Dave's group header stays in the filtered list along with him.
        Emulator.press('3'); // d, e, f: the filter keeps Dave
        Emulator.waitFor("filtered", () -> rows(roster).equals("[Работа, Dave]"), 5000);
        Emulator.press(CommandMenu.keyBack);
        // Five rows after the filter is cleared: the grouped list of two headers and three
        // contacts.
        Emulator.waitFor("filter cleared", () -> roster.chats.size() == 5, 5000);
    }

    @Test
    public void b_chatMessagesReceiptsStatesSmileys() throws Exception {
        MainController roster = MainController.getInstance();
        ChatContact c = contact("bob@ya.ru");
        // A bare composing chat state with no body; the test reads c.state == 1 as typing.
        bob.send("<message to='alice@ya.ru' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        Emulator.waitFor("bob typing", () -> c.state == 1, 5000);
        bob.send("<message to='alice@ya.ru' type='chat' id='m1'><body>Привет :)</body>"
                + "<request xmlns='urn:xmpp:receipts'/><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
        // The receipt comes back before the chat is opened, so receipts do not depend on the chat
        // screen.
        assertTrue(bob.waitFor("<received", 5000).indexOf("id='m1'") > 0);
        roster.select(roster.chats.indexOf(c));
        Emulator.press(Emulator.FIRE);
        ChatScreen chat = Emulator.waitForScreen(ChatScreen.class, 5000);
        // Opening the chat sends an active chat state to bob.
        bob.waitFor("<active", 5000);
        assertEquals(1, chat.getItemCount()); // the history's copy of the live message is not shown twice
        LinkItem row = (LinkItem) chat.getItem(0);
        boolean[] done = new boolean[1];
        // Because the queue runs callbacks in posting order, done[0] flips only after the row's
        // layout, which was posted earlier.
        CallbackQueue.getInstance().post(o -> done[0] = true, null); // runs after the row's layout
        Emulator.waitFor("the row laid out", () -> done[0], 5000);
        assertEquals(1, row.lines.size()); // the text once
        Vector parts = ((RichText) row.lines.elementAt(0)).items;
        // The text before the smiley is the second-to-last item, and the last item is the boxed
        // smiley index.
        assertEquals("Привет ", parts.elementAt(parts.size() - 2));
        assertEquals(0, parts.lastElement()); // ":)" drawn as smiley 0

        Emulator.press(Emulator.FIRE); // "Написать" opens the text box
        // compose() returns non-null only when the current displayable is a TextBox.
        Emulator.waitFor("the text box", () -> compose() != null, 2000);
        ComposeScreen compose = compose();
        compose.textBox.setString("Ответ");
        compose.commandAction(command(compose.textBox, "Смайлы"), compose.textBox);
        Emulator.waitForScreen(SmileyPicker.class, 2000);
        Emulator.press(Emulator.FIRE); // the first smiley, ":)"
        // Waits until this same ComposeScreen is current again, which means the picker has
        // returned to the text box.
        Emulator.waitFor("the text box again", () -> compose() == compose, 2000);
        String text = compose.textBox.getString();
        // Compared trimmed, while the untrimmed text is what the sent body must match exactly.
        assertEquals("Ответ :)", text.trim());
        compose.commandAction(command(compose.textBox, "Отправ."), compose.textBox);
        String sent = bob.waitFor("<body>" + text + "</body>", 5000);
        assertTrue(sent, sent.indexOf("<request xmlns='urn:xmpp:receipts'") > 0);
        Message mine = (Message) c.messages.lastElement();
        assertEquals(text, mine.text);
        // Takes the first " id='" value: in "<message id='x7' ...>" the index plus 5 lands just
        // past the quote, and the next quote ends the value, giving "x7".
        String id = sent.substring(sent.indexOf(" id='") + 5, sent.indexOf("'", sent.indexOf(" id='") + 5));
        // Bob acknowledges under the same id, and the test waits for the message to be flagged.
        bob.send("<message to='alice@ya.ru' type='chat' id='" + id + "'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
        Emulator.waitFor("delivered", () -> mine.flagged, 5000);
    }

    @Test
    public void c_historyShownAndCleared() throws Exception {
        // Starts on the chat screen b_ left open.
        ChatScreen chat = (ChatScreen) Emulator.screen();
        chat.commandAction(command(chat, "Закрыть"), null);
        MainController roster = Emulator.waitForScreen(MainController.class, 2000);
        // Closing the chat empties the contact's messages in memory, so reopening it must load
        // them from history.
        assertEquals(0, contact("bob@ya.ru").messages.size());
        roster.select(roster.chats.indexOf(contact("bob@ya.ru")));
        Emulator.press(Emulator.FIRE);
        ChatScreen again = Emulator.waitForScreen(ChatScreen.class, 5000);
        // Also waits for the screen's "items" vector, read by reflection, to be filled.
        Emulator.waitFor("the history", () -> again.getItemCount() == 2 && !((Vector) get(again, "items")).isEmpty(), 5000);
        assertEquals(4, ((Message) again.contact.messages.elementAt(0)).type); // received
        assertEquals(5, ((Message) again.contact.messages.elementAt(1)).type); // sent

        again.commandAction(command(again, "Удалить историю"), null);
        assertEquals("Удалить историю?", Emulator.message());
        Emulator.press(CommandMenu.keyLeft); // "Да"
        // Deleting must clear the screen and drop bob's key from alice's "history" map.
        Emulator.waitFor("history gone", () -> again.getItemCount() == 0
                && !((java.util.Map) get(user("alice"), "history")).containsKey("bob@ya.ru"), 5000);
    }

    @Test
    public void ca_draftKeptByBackAndSentByOk() throws Exception {
        // Captured before the press so the wait below can tell the new text box from this one.
        ComposeScreen sent = compose(); // b_'s, while the display still shows it
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the text box", () -> compose() != null && compose() != sent, 2000);
        ComposeScreen compose = compose();
        compose.textBox.setString("Черновик");
        compose.commandAction(command(compose.textBox, "Назад"), compose.textBox);
        boolean[] done = new boolean[1];
        CallbackQueue.getInstance().post(o -> done[0] = true, null); // runs after the text box's own
        Emulator.waitFor("back in the chat", () -> done[0], 2000);
        // Per the test, FIRE in the chat now sends the kept draft.
        Emulator.press(Emulator.FIRE); // sends the kept draft
        bob.waitFor("<body>Черновик</body>", 5000);
    }

    @Test
    public void d_ownStatusTextAndOffline() throws Exception {
        // Brings the main screen back to the top of the stack.
        ScreenStack.removeOrFind(MainScreen.getInstance());
        MainScreen main = Emulator.waitForScreen(MainScreen.class, 2000);
        // At most 30 presses up to reach selection 0, the status icon, so a stuck selection cannot
        // loop forever.
        for (int i = 0; i < 30 && main.getSelected() > 0; i++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE); // the status icon opens the status menu
        popupShown(main);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // "Отошёл"
        bob.waitFor("<show>away</show>", 5000);

        Emulator.press(Emulator.RIGHT); // the status text
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the text box", () -> Display.getDisplay(App.instance).getCurrent() instanceof TextBox, 2000);
        TextBox box = (TextBox) Display.getDisplay(App.instance).getCurrent();
        box.setString("на встрече");
        ((CommandListener) field(box, Displayable.class, "listener")).commandAction(command(box, "ОК"), box);
        // Setting the status text keeps the away show in the same presence.
        assertTrue(bob.waitFor("<status>на встрече</status>", 5000).indexOf("<show>away</show>") > 0);

        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        popupShown(main);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // "Не в сети"
        bob.waitFor("type='unavailable'", 5000);
        // While alice is offline, her contacts read as presence 5.
        Emulator.waitFor("contacts shown offline", () -> contact("bob@ya.ru").presence == 5, 2000);

        Emulator.press(Emulator.FIRE);
        popupShown(main);
        Emulator.press(Emulator.FIRE); // "В сети"
        String p = bob.waitFor("<presence", 5000);
        // An available presence with neither a type nor a show.
        assertTrue(p, p.indexOf("type=") < 0 && p.indexOf("<show>") < 0);
        Emulator.waitFor("bob online again", () -> contact("bob@ya.ru").presence == 0, 5000);
    }

    @Test
    public void e_sendWhereIAm() throws Exception {
        // The cell identifiers are system properties set before the command, and the link expected
        // at 247 depends on them.
        System.setProperty("mcc", "250"); // the cell, as emu-ns.sh gives it
        System.setProperty("mnc", "1");
        System.setProperty("lac", "7700");
        System.setProperty("cellid", "12345");
        MainController roster = MainController.getInstance();
        ScreenStack.removeOrFind(roster);
        Emulator.waitForScreen(MainController.class, 2000);
        roster.select(roster.chats.indexOf(contact("bob@ya.ru")));
        Emulator.press(Emulator.FIRE);
        ChatScreen chat = Emulator.waitForScreen(ChatScreen.class, 5000);
        chat.commandAction(command(chat, "Отправить, где я"), null);
        Emulator.waitFor("the question", () -> Emulator.message() != null
                && Emulator.message().startsWith("Показать свое местоположение"), 5000);
        Emulator.press(CommandMenu.keyLeft); // "Да"
        String m = bob.waitFor("<body>Отправлены координаты", 5000);
        // In the XML body the link's "&" is escaped as "&amp;".
        assertTrue(m, m.indexOf("http://mobile.maps.yandex.net/ylocation/?lat=55.733842&amp;lon=37.588144&amp;desc=alice") > 0);
    }

    @Test
    public void f_reconnectAfterTheConnectionDrops() throws Exception {
        // Kept so the wait below can demand a new XmppStream rather than the old one reconnected.
        XmppStream before = MainController.xmppSession;
        // Finds alice's sessions on the emulated server through reflection and closes them through
        // the private close method.
        for (Object session : (Iterable<?>) get(Emulator.server, "sessions")) {
            if (get(session, "jid").toString().startsWith("alice@")) {
                Method close = session.getClass().getDeclaredMethod("close");
                close.setAccessible(true);
                close.invoke(session); // as a lost network does
            }
        }
        // Bob sees alice unavailable, which shows the server has ended her session.
        bob.waitFor("type='unavailable'", 5000);
        Emulator.waitFor("a new session with the roster and bob online", () -> MainController.xmppSession != before
                && MainController.isConnected() && contact("bob@ya.ru").presence == 0, 30000);
        // A receipt for this id shows the new session handles incoming messages.
        bob.send("<message to='alice@ya.ru' type='chat' id='r2'><body>снова тут?</body><request xmlns='urn:xmpp:receipts'/></message>");
        bob.waitFor("<received xmlns='urn:xmpp:receipts' id='r2'", 5000);
    }

    /** Pushing, removing and popping stack screens leaves one screen current and active. */
    @Test
    public void g_screenStackActivatesTheCurrentScreen() throws Exception {
        Emulator.start();
        Vector stack = ScreenStack.getScreens();
        // Copies of the stack and index, restored in finally so later methods find the app's
        // screens as they were.
        Vector saved = (Vector) stack.clone();
        int index = ScreenStack.index;
        StringBuilder log = new StringBuilder();
        Screen a = screen("a", log), b = screen("b", log), c = screen("c", log);
        try {
            stack.removeAllElements();
            ScreenStack.pushScreen(a, true);
            ScreenStack.pushScreen(b, true);
            ScreenStack.pushScreen(c, false);
            ScreenStack.removeScreen(a); // below the current one
            ScreenStack.removeScreen(b); // the current one
            ScreenStack.pushScreen(a, true);
            ScreenStack.setIndex(0);
            ScreenStack.popScreen();
            // Read as: push a +a; push b -a +b; pushing c with false and removing a below the
            // current screen log nothing; removing the current b -b +c; pushing a -c +a;
            // setIndex(0) -a +c; popScreen -c +a.
            assertEquals("+a -a +b -b +c -c +a -a +c -c +a", log.toString().trim());
        } finally {
            stack.removeAllElements();
            stack.addAll(saved);
            ScreenStack.index = index;
        }
    }

    /**
     * A screen that only logs its activation and deactivation under its name; its other methods do
     * nothing.
     */
    private static Screen screen(String name, StringBuilder log) {
        return new Screen() {
            public void onActivate() {
                log.append(" +" + name);
            }

            public void onDeactivate() {
                log.append(" -" + name);
            }

            public void onUpdate() {
            }

            public View getItem() {
                return null;
            }

            public View getFocusItem() {
                return null;
            }
        };
    }

    /** A roster row wider than the list scrolls its status, then shows the contact's name. */
    @Test
    public void h_rowWiderThanTheListShowsItsNameAfterScrolling() throws Exception {
        ChatContact c = contact("bob@ya.ru");
        ChatScreen chat = (ChatScreen) ScreenStack.findScreen(c); // e_'s: each message to it would take the scroll
        chat.commandAction(command(chat, "Закрыть"), null);
        MainController roster = Emulator.waitForScreen(MainController.class, 2000);
        StringBuilder status = new StringBuilder();
        // Grows the status one 'о' at a time until its width plus 6 exceeds the screen width; for
        // a 240-pixel screen it stops at the first length wider than 234.
        while (6 + FontCache.getLargePlainFont().stringWidth(status.toString()) <= DeviceInfo.getScreenWidth()) {
            status.append('о');
        }
        bob.send("<presence><status>" + status + "</status></presence>");
        Emulator.waitFor("bob's status", () -> status.toString().equals(c.getVisibleStatus()), 5000);
        boolean shown = false;
        for (int i = 0; i < 3 && !shown; i++) { // any list's focus change in between starts the scroll anew
            roster.select(roster.chats.indexOf(c));
            // shown is assigned inside the condition, so the loop ends as soon as the roster shows
            // the status or 8 seconds pass.
            for (long end = System.currentTimeMillis() + 8000; !(shown = roster.showStatus) && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
        }
        assertTrue("the name after the status scrolled", shown);
    }

    @Test
    public void i_rowEndingInALinkAndRowsPainted() throws Exception {
        // a link that ends the message is closed as one before a space: the same items, less the space
        Vector at = new Vector(), before = new Vector();
        // The same text, once ending with the link and once with a space after it, wrapped at
        // width 200.
        SmileParser.wrapText("см. http://ya.ru/x", 0, false, true, false, at, null, 200, null);
        SmileParser.wrapText("см. http://ya.ru/x ", 0, false, true, false, before, null, 200, null);
        Vector items = ((RichText) before.elementAt(0)).items;
        items.removeElementAt(items.size() - 1);
        assertEquals(items, ((RichText) at.elementAt(0)).items);

        // right-aligned, an image ends at the right edge; a nested view leaves the clip as it was
        Image black = Image.createImage(10, 10);
        // Draws a black 10 by 10 square, since a new Graphics draws in black.
        black.getGraphics().fillRect(0, 0, 10, 10);
        RichText line = new RichText();
        line.addCode(33554432);
        line.addItem(new ImageItem(black));
        line.addItem(new View());
        Image row = Image.createImage(100, 10);
        Graphics g = row.getGraphics();
        line.paint(g, 0, false);
        int[] rgb = new int[1];
        // Right-aligned in a 100-pixel row, the 10-pixel image covers x 90 to 99, so the pixel at
        // (95, 5) must be black.
        row.getRGB(rgb, 0, 1, 95, 5, 1, 1);
        assertEquals(0xff000000, rgb[0]);
        // After translate(5, 2) the full-image clip reads as (-5, -2); painting again must leave
        // it unchanged.
        g.translate(5, 2);
        line.paint(g, 0, false);
        assertEquals("-5,-2", g.getClipX() + "," + g.getClipY());
    }

    private static ComposeScreen compose() {
        Object shown = Display.getDisplay(App.instance).getCurrent();
        // The compose screen is the TextBox's command listener, read from Displayable's private
        // field; the result is null when no TextBox is shown.
        return shown instanceof TextBox ? (ComposeScreen) field(shown, Displayable.class, "listener") : null;
    }

    /** The roster's rows: group names and contact names. */
    static String rows(MainController roster) {
        Vector names = new Vector();
        for (Object o : roster.chats) {
            // Groups contribute their name and contacts their displayName, in roster order.
            names.add(o instanceof ContactGroup ? ((ContactGroup) o).name : ((ChatContact) o).displayName);
        }
        return names.toString();
    }
}
