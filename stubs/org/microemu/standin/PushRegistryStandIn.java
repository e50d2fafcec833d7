/*
 * Emulator-side stand-in for a phone's push registry. MicroEmulator 2.0.4's own
 * (org.microemu.microedition.io.PushRegistryImpl) accepts registerConnection but keeps
 * nothing: listConnections is always empty and unregisterConnection always false. This one
 * keeps each registration (connection, MIDlet class, filter) so that listConnections,
 * getMIDlet, getFilter and unregisterConnection answer as on a phone; nothing is ever pushed
 * and no MIDlet is ever started by it. When the system property microemu.push.file names a
 * file, the registrations are read from it at start and written to it on each change, so they
 * outlive the emulator as on a phone. Alarms stay unsupported, as in MicroEmulator.
 *
 * MicroEmulator installs it when started with "--impl org.microemu.standin.PushRegistryStandIn"
 * (before the MIDlet class name). Not part of the MIDlet jar.
 */
package org.microemu.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public final class PushRegistryStandIn
        implements PushRegistryDelegate, Implementation, ImplementationInitialization {

    static final String FILE_PROPERTY = "microemu.push.file";

    /** connection -> "MIDlet class" + '\n' + "filter" */
    private final Properties entries = new Properties();

    public void registerImplementation(Map parameters) {
        load();
        ImplFactory.register(PushRegistryDelegate.class, this);
        Logger.info("push registry stand-in installed, " + entries.size() + " registrations");
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public synchronized void registerConnection(String connection, String midlet, String filter)
            throws ClassNotFoundException, IOException {
        if (connection == null || midlet == null || filter == null) {
            throw new IllegalArgumentException("connection, MIDlet and filter are required");
        }
        int colon = connection.indexOf("://");
        if (colon <= 0) {
            throw new IllegalArgumentException("bad connection " + connection);
        }
        checkMidletClass(midlet);
        if (entries.containsKey(connection)) {
            throw new IOException("already registered: " + connection);
        }
        entries.setProperty(connection, midlet + "\n" + filter);
        save();
        Logger.info("push registry stand-in: registered " + connection + " -> " + midlet
                + " (" + filter + ")");
    }

    public synchronized boolean unregisterConnection(String connection) {
        if (connection == null || entries.remove(connection) == null) {
            return false;
        }
        save();
        Logger.info("push registry stand-in: unregistered " + connection);
        return true;
    }

    public synchronized String[] listConnections(boolean available) {
        // Nothing ever arrives, so no connection has input waiting.
        if (available) {
            return new String[0];
        }
        Vector names = new Vector();
        for (Enumeration e = entries.propertyNames(); e.hasMoreElements();) {
            names.addElement(e.nextElement());
        }
        String[] out = new String[names.size()];
        names.copyInto(out);
        return out;
    }

    public synchronized String getMIDlet(String connection) {
        String entry = connection == null ? null : entries.getProperty(connection);
        return entry == null ? null : entry.substring(0, entry.indexOf('\n'));
    }

    public synchronized String getFilter(String connection) {
        String entry = connection == null ? null : entries.getProperty(connection);
        return entry == null ? null : entry.substring(entry.indexOf('\n') + 1);
    }

    public long registerAlarm(String midlet, long time)
            throws ClassNotFoundException, ConnectionNotFoundException {
        throw new ConnectionNotFoundException("alarms are not supported");
    }

    /** The MIDlet class must be one the running suite can load, as on a phone. */
    private static void checkMidletClass(String midlet) throws ClassNotFoundException {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current != null) {
            Class c = Class.forName(midlet, false, current.getClass().getClassLoader());
            if (!MIDlet.class.isAssignableFrom(c)) {
                throw new ClassNotFoundException(midlet + " is not a MIDlet");
            }
        }
    }

    private static File file() {
        String name = System.getProperty(FILE_PROPERTY);
        return name == null || name.length() == 0 ? null : new File(name);
    }

    private synchronized void load() {
        File file = file();
        if (file == null || !file.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                entries.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("push registry stand-in: cannot read " + file, e);
        }
    }

    private void save() {
        File file = file();
        if (file == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                entries.store(out, "push registrations kept by org.microemu.standin.PushRegistryStandIn");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.error("push registry stand-in: cannot write " + file, e);
        }
    }
}
