package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A small XMPP client for job tests: the other side of a chat (e.g. bob) against the stand-in on
 * 127.0.0.1:5222, plain (no compression). {@link #login} does SASL PLAIN, bind (resource "peer"),
 * session and the initial presence. Incoming top-level elements are kept as strings;
 * {@link #waitFor} takes the first one not yet taken that contains the given text.
 *
 * <pre>
 * XmppPeer bob = XmppPeer.login("bob", "secret2");
 * bob.send("&lt;message to='alice@ya.ru' type='chat'&gt;&lt;body&gt;hi&lt;/body&gt;&lt;/message&gt;");
 * String m = bob.waitFor("&lt;body&gt;hello", 5000);
 * bob.close();
 * </pre>
 */
public final class XmppPeer {
    public static final String DOMAIN = "ya.ru";
    private final Socket socket;
    private final OutputStream out;
    private final List<String> stanzas = new ArrayList<>();
    /** The full JID bound by the server. */
    public String jid;

    private XmppPeer() throws IOException {
        socket = new Socket("127.0.0.1", Emulator.XMPP_PORT);
        out = socket.getOutputStream();
        // Reading starts before anything is sent, so no reply is missed; as a daemon it does not
        // keep the JVM up.
        Thread t = new Thread(this::readLoop, "XmppPeer");
        t.setDaemon(true);
        t.start();
    }

    /** Connects, logs in and sends the initial presence; throws with the server's failure if refused. */
    public static XmppPeer login(String user, String password) throws IOException {
        XmppPeer p = new XmppPeer();
        p.openStream();
        // Auth waits for the stream features that offer PLAIN.
        p.waitFor("PLAIN", 5000);
        // SASL PLAIN is an empty authorization id, then user and password, each after a NUL:
        // "\0bob\0secret2".
        p.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder().encodeToString(
                ("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>");
        // Success and failure both carry the SASL namespace, so one wait catches either.
        String r = p.waitFor("urn:ietf:params:xml:ns:xmpp-sasl", 5000);
        if (!r.startsWith("<success")) {
            p.close();
            throw new IOException("login refused: " + r);
        }
        // After SASL success the stream starts over with a new header, as XMPP requires.
        p.openStream();
        p.waitFor("xmpp-bind", 5000);
        p.send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
        r = p.waitFor("id='bind1'", 5000);
        p.jid = r.substring(r.indexOf("<jid>") + 5, r.indexOf("</jid>"));
        p.send("<iq type='set' id='sess1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        p.waitFor("id='sess1'", 5000);
        p.send("<presence/>");
        return p;
    }

    private void openStream() throws IOException {
        send("<stream:stream to='" + DOMAIN + "' xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    /**
     * Synchronized so two threads never interleave the bytes of their stanzas.
     */
    public synchronized void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Takes and returns the first received element not yet taken that contains the text; fails after ms. */
    public String waitFor(String contains, long ms) {
        // The deadline is fixed once, so elements that do not match do not stretch the wait.
        long end = System.currentTimeMillis() + ms;
        synchronized (stanzas) {
            while (true) {
                for (int i = 0; i < stanzas.size(); i++) {
                    if (stanzas.get(i).indexOf(contains) >= 0) {
                        // Removed so no element is returned twice; earlier arrivals match first.
                        return stanzas.remove(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("peer got no \"" + contains + "\" in " + ms + " ms; got " + stanzas);
                }
                try {
                    stanzas.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError("interrupted");
                }
            }
        }
    }

    public void close() {
        try {
            // Failures are ignored here and below, since the server may already have closed.
            send("</stream:stream>");
        } catch (IOException e) {
            // already gone
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /** Splits the incoming stream into top-level elements (the stream header counts as one). */
    private void readLoop() {
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        int tagStart = -1;
        char quote = 0;
        try (Reader r = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
            for (int c; (c = r.read()) >= 0;) {
                cur.append((char) c);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (tagStart >= 0 && (c == '"' || c == '\'')) {
                    quote = (char) c;
                } else if (c == '<') {
                    tagStart = cur.length() - 1;
                } else if (c == '>' && tagStart >= 0) {
                    String tag = cur.substring(tagStart);
                    tagStart = -1;
                    // The XML declaration changes no depth; its text stays in cur and goes out
                    // with the stream header.
                    if (tag.startsWith("<?")) {
                        continue;
                    }
                    // The header never closes, so it sets depth 1, also on the restart after SASL.
                    // <message> 2, <body> 3, </body> 2, </message> 1: handed out.
                    depth = tag.startsWith("<stream:stream") ? 1
                            : depth + (tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1);
                    if (depth <= 1) {
                        synchronized (stanzas) {
                            // Trimming drops whitespace sent between elements.
                            stanzas.add(cur.toString().trim());
                            stanzas.notifyAll();
                        }
                        cur.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }
}
