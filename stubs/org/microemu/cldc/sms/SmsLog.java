/*
 * Emulator-side stand-in: where the sms:// stand-in puts what it "sends" (see Connection for the
 * file and its line format). Not part of the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.microemu.log.Logger;

final class SmsLog {

    static final String FILE_PROPERTY = "microemu.sms.file";

    private SmsLog() {
    }

    static File file() {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null || name.length() == 0) {
            return new File(System.getProperty("java.io.tmpdir"), "microemu-sms.txt");
        }
        return new File(name);
    }

    /**
     * Where a phone's JSR 120 send hands the text to the network, this only appends the line and
     * logs it, so a failure to write the file reaches the caller of send as an IOException.
     */
    static synchronized void record(String address, String text) throws IOException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = iso.format(new Date()) + "\t" + address + "\t" + escape(text) + "\n";
        File file = file();
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write(line.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        Logger.info("sms stand-in: to " + address + " (" + (text == null ? 0 : text.length())
                + " chars), recorded in " + file.getAbsolutePath() + ": " + text);
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
