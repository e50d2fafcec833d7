/*
 * Emulator-side stand-in for a phone's SMS sending (JSR 120 sms://), which MicroEmulator 2.0.4
 * lacks. MicroEmulator's Connector opens a PROTO:// locator through the class
 * org.microemu.cldc.PROTO.Connection, looked up by the system class loader, so this class only
 * has to be on the class path. Each sent text message is logged and appended as one line
 * "time<TAB>address<TAB>text" (UTF-8; backslash, tab, CR and LF in the text written as \\, \t,
 * \r, \n) to the file named by the system property microemu.sms.file, by default
 * microemu-sms.txt in java.io.tmpdir. Nothing is ever delivered. Not part of the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode,
            boolean timeouts) throws IOException {
        if (!name.startsWith(SmsConnection.PROTOCOL)) {
            throw new IllegalArgumentException("not an sms locator: " + name);
        }
        return new SmsConnection(name);
    }
}
