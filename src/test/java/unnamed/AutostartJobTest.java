package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.command;
import static unnamed.Emulator.popupShown;

import java.util.Arrays;

import javax.microedition.io.PushRegistry;

import org.junit.Test;

/**
 * Issue 9: autostart, which the program offers only on Sony Ericsson phones (MicroEmulator's device
 * as one: stubs/org/microemu/device/default/sony.xml): the general settings switch
 * it on and off; the push registry stand-in keeps the registration.
 */
public class AutostartJobTest {

    @Test
    public void switchedOnAndOffInGeneralSettings() throws Exception {
        // The device must be set before login, because autostart is offered only on this device
        // profile.
        Emulator.device = "org/microemu/device/default/sony.xml";
        Emulator.login();
        switchInGeneralSettings();
        // Waits rather than checking at once, since the registration may land only after the save
        // returns.
        Emulator.waitFor("registered", () -> registered(true), 5000);
        // The same switch also sets the preview flag, so both must move together on each flip.
        assertEquals(true, AppSettings.getInstance().preview);
        switchInGeneralSettings();
        Emulator.waitFor("unregistered", () -> registered(false), 5000);
        assertEquals(false, AppSettings.getInstance().preview);
    }

    /** "Настройки", "Общие": flips "Автозапуск" and saves. */
    private static void switchInGeneralSettings() {
        MainScreen main = Emulator.waitForScreen(MainScreen.class, 2000);
        main.commandAction(command(main, "Настройки"), null);
        popupShown(main);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // "Общие"
        GeneralSettingsScreen settings = Emulator.waitForScreen(GeneralSettingsScreen.class, 2000);
        Emulator.focus(settings, ToggleItem.class);
        Emulator.press(Emulator.FIRE);
        settings.commandAction(command(settings, "Сохранить"), null);
    }

    private static boolean registered(boolean on) {
        // listConnections(false) lists every registered connection, not only those with pending
        // input, and the entry is matched as the exact string.
        return Arrays.asList(PushRegistry.listConnections(false)).contains("autostart://:") == on;
    }
}
