package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.yandex.mobile.mail.App;

/**
 * Job: log in from the login form. A wrong password is refused with the service's error and no
 * session; the right one opens the main screen with the roster and the mail folders. The next
 * start logs in with the saved account, without the form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginJobTest {

    /**
     * Runs first because methods run in name order (w before x_ and y_);
     * x_nextStartLogsInWithTheSavedAccount relies on the account this test leaves saved.
     */
    @Test
    public void wrongPasswordIsRefusedRightOneLogsIn() throws Exception {
        Emulator.start();
        assertTrue(Emulator.screen() instanceof SplashScreen);
        LoginForm form = Emulator.waitForScreen(LoginForm.class, 10000);

        Emulator.submit(form, "alice", "wrong");
        // Messages starting with "Вход" are skipped so the wait ends on the refusal, not on a
        // progress text shown while logging in.
        Emulator.waitFor("the error box", () -> Emulator.message() != null
                && !Emulator.message().startsWith("Вход"), 10000);
        assertTrue(Emulator.message(), Emulator.message().indexOf("Неверный логин или пароль") >= 0);
        assertTrue(Emulator.screen() instanceof LoginForm);
        // The error is shown before the failed session is closed (XmppStream.close waits 300 ms);
        // a retry before that finds the old session and starts none.
        Emulator.waitFor("the failed session closed", () -> MainController.xmppSession == null, 5000);
        assertFalse(MainController.isConnected());
        Emulator.press(CommandMenu.keyLeft); // "Закрыть"

        form = Emulator.waitForScreen(LoginForm.class, 1000);
        Object help = Emulator.get(form, "forgotPasswordItem");
        // At most 20 presses, so an item that is never reached fails at the next screen wait
        // instead of looping forever.
        for (int i = 0; i < 20 && form.currentItem() != help; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The help screen and "Назад" must bring back a login form that still takes the second,
        // correct submit.
        Emulator.waitForScreen(PasswordHelpScreen.class, 2000);
        Emulator.press(CommandMenu.keyRight); // "Назад"
        form = Emulator.waitForScreen(LoginForm.class, 2000);
        Emulator.submit(form, "alice", "secret");
        Emulator.waitFor("the main screen with roster and folders", () -> Emulator.screen() instanceof MainScreen
                && MainController.isConnected() && FolderManager.hasFolders() && Emulator.contact("bob@ya.ru") != null, 10000);
        // The error box must not stay over the main screen after the later successful login.
        assertEquals(null, Emulator.overlay());
        assertEquals("alice", App.settings.getLoginName(false));
    }

    /** A text field's command that the field moved to the left menu is removed from it. */
    @Test
    public void y_movedCommandIsRemoved() {
        CommandMenu menu = new CommandMenu();
        Command gone = new Command("Отмена", Command.SCREEN, 150);
        menu.addCommand(gone);
        Vector fieldCommands = new Vector();
        fieldCommands.addElement(new Command("Язык", Command.SCREEN, 99));
        menu.setMenuHandler(new MenuCommandHost() {
            public Vector getCommands() {
                return fieldCommands;
            }

            public void onMenuCommand(Command command) {
            }
        });
        menu.removeCommand(gone);
        assertFalse(((CommandList) Emulator.get(menu, "leftMenu")).commands.contains(gone));
    }

    /** A text emptied in its text box shows nothing. */
    @Test
    public void y_emptiedTextShowsNothing() {
        TextItem item = new TextItem(null, "текст", 100);
        item.handle(10, "");
        StringBuilder shown = new StringBuilder();
        for (Object line : item.lines) {
            for (Object part : ((RichText) line).items) {
                shown.append(part instanceof String ? part : "");
            }
        }
        assertEquals("", shown.toString());
    }

    /** The next start, as App.startApp begins it, with the account known only to its record store. */
    @Test
    public void x_nextStartLogsInWithTheSavedAccount() {
        // Kept so the wait can tell a new session from the one this class's first test left open.
        XmppStream before = MainController.xmppSession;
        // With no settings in memory, the account can only come from its record store, as on a
        // fresh start.
        App.settings = null;
        App.instance.screen = new SplashScreen();
        GameCanvas.getInstance().setScreen(App.instance.screen);
        // App.instance runs on its own thread, as App.startApp starts it; this test returns only
        // after the splash has led to the main screen.
        new Thread(App.instance).start();
        Emulator.waitFor("the main screen after the splash, logged in again", () -> Emulator.screen() instanceof MainScreen
                && MainController.xmppSession != before && MainController.isConnected(), 15000);
        assertEquals("alice", App.settings.getLoginName(false));
    }
}
