// Stand-in server (issue 8): the one service the MIDlet talks to, for local runs and tests.
// Serves XMPP over plain TCP (with XEP-0138 zlib and SASL PLAIN) including the mail, feed,
// history and transport components, and an HTTP server that also works as an HTTP proxy
// endpoint. All state comes from a seed folder read at start and is kept in memory while it runs.
// Start: java -cp target/classes standin.Server stubs/standin/seed [xmppPort] [httpPort]
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Server {
    final File seed;
    final Properties props = new Properties();
    final String domain;
    final boolean zlib;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Requests the HTTP side accepted: login stats (query strings) and action logs (XML). */
    public final List<String> loginStats = new CopyOnWriteArrayList<>();
    public final List<String> actionLogs = new CopyOnWriteArrayList<>();
    final Xml feedSeed;
    private ServerSocket listener;
    private Http http;
    private volatile boolean running = true;

    /** One account with everything the service keeps for it. */
    static final class User {
        final String name;
        final String password;
        Xml vcard;
        final List<Xml> roster = new ArrayList<>();
        final List<Xml> pending = new ArrayList<>();      // subscription requests and offline messages
        final Map<String, List<Xml>> history = new LinkedHashMap<>();
        final Map<String, Xml> transports = new LinkedHashMap<>();
        final List<Xml> addressBook = new ArrayList<>();
        String signature = "";
        String uuid;
        Mail mail;
        Feeds feeds;

        User(String name, String password) { this.name = name; this.password = password; }
    }

    private Server(File seed, boolean zlib) throws IOException {
        this.seed = seed;
        this.zlib = zlib;
        try (java.io.Reader r = Files.newBufferedReader(new File(seed, "server.properties").toPath(), StandardCharsets.UTF_8)) {
            props.load(r);
        }
        domain = props.getProperty("domain", "ya.ru");
        Xml us = Xml.parse(read("users.xml"));
        for (Xml u : us.all("user")) {
            User user = new User(u.attr("name"), u.attr("password"));
            user.vcard = u.child("vCard");
            if (user.vcard == null) user.vcard = new Xml("vCard", "vcard-temp");
            Xml roster = u.child("roster");
            if (roster != null) user.roster.addAll(roster.all("item"));
            Xml book = u.child("addressbook");
            if (book != null) user.addressBook.addAll(book.all("entry"));
            for (Xml t : u.all("transport")) user.transports.put(t.attr("host"), t);
            user.signature = u.attr("signature", "");
            users.put(user.name, user);
        }
        Xml mail = Xml.parse(read("mail.xml"));
        for (Xml box : mail.all("mailbox")) {
            User user = users.get(box.attr("user"));
            if (user != null) user.mail = new Mail(this, user, box);
        }
        feedSeed = Xml.parse(read("feeds.xml"));
        for (User user : users.values()) {
            if (user.mail == null) user.mail = new Mail(this, user, mail.child("mailbox"));
            user.feeds = new Feeds(user, feedSeed.copy());
        }
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(seed, name).toPath()), StandardCharsets.UTF_8);
    }

    int intProp(String key, int def) {
        try { return Integer.parseInt(props.getProperty(key).trim()); } catch (Exception e) { return def; }
    }

    /**
     * Starts the stand-in in this process. Port 0 picks a free port; see xmppPort()/httpPort().
     * System property standin.zlib=false stops offering stream compression.
     */
    public static Server start(File seed, int xmppPort, int httpPort) throws IOException {
        final Server s = new Server(seed, !"false".equals(System.getProperty("standin.zlib")));
        s.listener = new ServerSocket(xmppPort, 50, InetAddress.getByName("0.0.0.0"));
        s.http = new Http(s, httpPort);
        Thread t = new Thread(new Runnable() {
            public void run() { s.acceptLoop(); }
        }, "standin-xmpp");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int xmppPort() { return listener.getLocalPort(); }

    public int httpPort() { return http.port(); }

    public void stop() {
        running = false;
        try { listener.close(); } catch (IOException e) { }
        http.stop();
        for (Session s : sessions) s.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = listener.accept();
                Thread t = new Thread(new Session(this, sock), "standin-c2s");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File seed = new File(args.length > 0 ? args[0] : "stubs/standin/seed");
        int xp = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        int hp = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        Server s = start(seed, xp, hp);
        System.out.println("standin: XMPP on " + s.xmppPort() + " (domain " + s.domain + (s.zlib ? ", zlib" : "")
                + "), HTTP/proxy on " + s.httpPort() + ", users " + s.users.keySet());
        Thread.currentThread().join();
    }

    // ---- helpers shared by the parts ----

    static String bare(String jid) {
        if (jid == null) return null;
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String local(String jid) {
        int i = jid.indexOf('@');
        return i < 0 ? null : jid.substring(0, i);
    }

    /** The account a JID names, any domain (the client's domain may differ from the seed's). */
    User userOf(String jid) {
        if (jid == null) return null;
        String l = local(bare(jid));
        return l == null ? null : users.get(l.toLowerCase());
    }

    static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseStamp(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] d) {
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    static byte[] unbase64(String s) { return Base64.getMimeDecoder().decode(s); }

    static String base64(byte[] d) { return Base64.getEncoder().encodeToString(d); }

    List<Session> sessionsOf(User u) {
        List<Session> r = new ArrayList<>();
        for (Session s : sessions) if (s.user == u && s.jid != null) r.add(s);
        return r;
    }

    Session sessionByJid(String full) {
        for (Session s : sessions) if (full.equalsIgnoreCase(s.jid)) return s;
        return null;
    }

    /** Sends a stanza to every bound session of the user; false when none is online. */
    boolean deliver(User u, Xml stanza, boolean availableOnly) {
        boolean any = false;
        for (Session s : sessionsOf(u)) {
            // Priority is never read here. Every available session gets a copy, including one that
            // sent a negative priority, whereas RFC 6121 has a server keep bare-JID messages away
            // from negative-priority resources. With availableOnly false, as roster pushes use it,
            // every bound session gets one.
            if (availableOnly && !s.available) continue;
            Xml c = stanza.copy();
            c.set("to", s.jid);
            s.send(c);
            any = true;
        }
        return any;
    }

    String jidOf(User u) { return u.name + "@" + domain; }
}
