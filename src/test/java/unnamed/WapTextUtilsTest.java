/*
 * Checks WapTextUtils helpers with fixed inputs: stamp parsing and offset-shifted display,
 * wrapping and ellipsis against real font widths, address parsing, and lenient base64. Tests that
 * measure text first call initFonts, which installs an emulated device once per JVM. The date test
 * sets the static hour offset and puts it back to 0 at the end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** The rules of WapTextUtils the views and jobs rest on: dates, fitting text, addresses, base64. */
public class WapTextUtilsTest {

    /** MicroEmulator's default device with its fonts only (as Headless sets it up), no MIDlet. */
    static synchronized void initFonts() {
        // A device that is already set was installed by an earlier call, so this call returns at
        // once.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        final FontManager fonts = new J2SEFontManager();
        // The context must exist before the display it returns, so the display goes into a
        // one-element array that is filled after construction.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        // Font.getDefaultFont and stringWidth in the tests below depend on this device.
        DeviceFactory.setDevice(device);
    }

    @Test
    public void datesParseStampsAndShowTimeWithTheOffset() {
        long t = 1275309000000L; // 2010-05-31 12:30 UTC
        assertEquals(t, WapTextUtils.parseDateMillis("2010-05-31T12:30:00Z"));
        assertEquals(t, WapTextUtils.parseDateMillis("20100531T12:30:00")); // XEP-0091
        // 16:30 at +04:00 is 12:30 UTC. The expected value has no milliseconds, so the .250
        // fraction must be dropped.
        assertEquals(t, WapTextUtils.parseDateMillis("2010-05-31T16:30:00.250+04:00"));
        // An offset without a colon is also read: 07:30 at -05:00 is 12:30 UTC.
        assertEquals(t, WapTextUtils.parseDateMillis("2010-05-31T07:30:00-0500"));
        try { // callers (MailMessage, IqMessage) catch it and keep date 0
            WapTextUtils.parseDateMillis("yesterday");
            throw new AssertionError("no exception for a bad stamp");
        } catch (IllegalArgumentException expected) {
        }

        WapTextUtils.setTimeOffsetHours(4);
        assertEquals("31.05.2010 16:30", WapTextUtils.formatDetailedDate(t));
        assertEquals("16:30", WapTextUtils.formatTime(t));
        long newYearsEve = WapTextUtils.parseDateMillis("2009-12-31T22:30:00Z");
        // 22:30 UTC plus 4 hours is 02:30 on 1 January. An older date is shown with its two-digit
        // year.
        assertEquals("01.01.10", WapTextUtils.formatRelativeDate(newYearsEve));
        assertEquals("02:30", WapTextUtils.formatTime(newYearsEve));
        long now = System.currentTimeMillis();
        assertEquals(DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(now).atOffset(ZoneOffset.ofHours(4))),
                WapTextUtils.formatRelativeDate(now));
        String dayBefore = WapTextUtils.formatRelativeDate(now - 86400000L);
        // The year part is optional in this pattern, so either date form passes.
        assertTrue(dayBefore, dayBefore.matches("\\d\\d\\.\\d\\d(\\.\\d\\d)?"));

        WapTextUtils.setTimeOffsetHours(-5);
        // At -5 hours the same instant is still 31 December, at 17:30.
        assertEquals("31.12.2009 17:30", WapTextUtils.formatDetailedDate(newYearsEve));
        assertEquals("31.12.09", WapTextUtils.formatRelativeDate(newYearsEve));
        WapTextUtils.setTimeOffsetHours(0);
    }

    @Test
    public void wrapKeepsEveryLineWithinTheWidthAndTheTextWhole() {
        initFonts();
        Font font = Font.getDefaultFont();
        String text = "The quick brown fox jumps over the lazy dog\r\nПривет, мир!\n\nSupercalifragilisticexpialidocious";
        // This width fits "The quick brown" but not the next word, which sets where the first
        // lines break.
        int width = font.stringWidth("The quick brown");
        Vector lines = new Vector();
        int widest = WapTextUtils.wrapTextMaxWidth(text, font, lines, width);
        int pos = 0;
        int max = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= width);
            // callers find the lines in the text (indexOf): they are its consecutive parts
            assertEquals(line, pos, text.indexOf(line, pos));
            // Skips the break after the line, counting \r\n as 2 and \n as 1. Spaces stay in the
            // lines, so no other gap can exist.
            pos += line.length() + (text.startsWith("\r\n", pos + line.length()) ? 2
                    : text.startsWith("\n", pos + line.length()) ? 1 : 0);
            max = Math.max(max, font.stringWidth(line));
        }
        assertEquals(text.length(), pos);
        assertEquals(max, widest);
        // Spaces stay at the ends of lines, the \r\n adds no line of its own, and the "\n\n" gives
        // an empty line.
        assertEquals("[The quick , brown fox , jumps over the , lazy dog, Привет, мир!, ]",
                lines.subList(0, 6).toString());
        // A word wider than the width is cut across lines, not left overflowing.
        assertTrue("the long word is split", lines.size() >= 8);
    }

    @Test
    public void ellipsisCutsTheTextButKeepsTheSuffix() {
        initFonts();
        Font font = Font.getDefaultFont();
        int wide = font.stringWidth("Входящие (12)");
        assertEquals("Входящие (12)", WapTextUtils.truncateWithEllipsis("Входящие", " (12)", wide, font));
        String cut = WapTextUtils.truncateWithEllipsis("Входящие письма", " (12)", wide, font);
        assertTrue(cut, cut.startsWith("Вход") && cut.endsWith("... (12)") && font.stringWidth(cut) <= wide);
        // no space is left before the dots
        assertEquals("Входящие... (12)", WapTextUtils.truncateWithEllipsis("Входящие письма",
                " (12)", font.stringWidth("Входящие п... (12)") - 1, font));
        // At width 1 none of the text fits, yet the dots and the suffix are still returned.
        assertEquals("... (12)", WapTextUtils.truncateWithEllipsis("Входящие", " (12)", 1, font));
        FittedLabel label = WapTextUtils.getCachedLabel("Входящие письма", wide, font);
        assertTrue(label.text.endsWith("...") && label.width == font.stringWidth(label.text));
    }

    @Test
    public void addressListKeepsValidAddressesWithTheirNames() {
        // Both "," and ";" separate entries, and a comma inside quotes stays in the name. The
        // empty entry after the final ", " yields nothing.
        Vector list = WapTextUtils.parseAddressList("bob@ya.ru, \"Алиса, A.\" <Alice@Yandex.ru>; Вася <vasya@mail.example.com>, ");
        StringBuffer got = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            got.append(((EmailAddress) list.elementAt(i)).format(false)).append("; ");
        }
        // A name is written back in quotes even when it came without them. The address keeps its
        // case.
        assertEquals("bob@ya.ru; \"Алиса, A.\" <Alice@Yandex.ru>; \"Вася\" <vasya@mail.example.com>; ", got.toString());

        assertTrue(WapTextUtils.isValidEmail("first.last-1@mail.ya.ru"));
        // null is among the inputs, so isValidEmail must return false for it rather than throw.
        String[] bad = {"@ya.ru", "a@b@ya.ru", ".a@ya.ru", "a b@ya.ru", "a@-ya.ru", "a@ya..ru", "a@ya", null};
        for (int i = 0; i < bad.length; i++) {
            assertFalse(bad[i], WapTextUtils.isValidEmail(bad[i]));
        }

        // a chat JID: lowercased (Cyrillic too) address, resource kept as path
        MailAddress jid = new MailAddress("Bob@Ya.RU/Телефон");
        assertEquals("bob@ya.ru", jid.address);
        assertEquals("bob@ya.ru/Телефон", jid.getUrl());
        assertTrue(jid.equalsAddress(new MailAddress("bob@ya.ru"), false));
        assertFalse(jid.domainOnly);
        assertEquals("вася@ya.ru", new MailAddress("ВАСЯ@ya.ru").address);
        // a JID without '@' is a service (transport), which ChatScreen does not write to
        assertTrue(new MailAddress("icq.ya.ru").domainOnly);
    }

    @Test
    public void base64SkipsJunkAndStopsAtPadding() {
        byte[] data = {1, 2, 3, 4, (byte) 0xff};
        // Five bytes are one full 3-byte group and a group one byte short, so one '=' pads the 8
        // characters.
        assertEquals("AQIDBP8=", WapTextUtils.base64EncodeBytes(data, 5));
        assertArrayEquals(data, WapTextUtils.base64DecodeBytes("AQID\r\n BP8="));
        // The '*' is skipped and decoding stops at '=', so "BP8" after it is ignored.
        assertArrayEquals(new byte[] {1, 2, 3}, WapTextUtils.base64DecodeBytes("AQ*ID=BP8"));
        assertArrayEquals(new byte[] {1, 2}, WapTextUtils.base64DecodeBytes("AQI"));
        assertArrayEquals(new byte[0], WapTextUtils.base64DecodeBytes("!!"));
    }

    /** A last block of zero padding only decodes to nothing (here 8 zero bytes under the all-zero key). */
    @Test
    public void xteaDropsALastBlockOfZeroPadding() {
        byte[] block = {65, -22, 58, 10, -108, -70, -87, 64};
        assertEquals(0, XteaCipher.decode(block, new byte[16]).length);
    }
}
