package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the chat jobs rest on (issue 6): SASL negotiation, roster pushes and presences reaching
 * MainController's contacts, receipt ids and error replies, and the zlib stream pair. The methods run
 * in name order: the SASL rules before the app logs in (the dispatcher and queue are shared), the
 * rest as alice with bob (an {@link XmppPeer}) online.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRulesTest implements FileActionListener {
    /**
     * Everything the negotiator writes lands here; it is static so the connection stub and the
     * assertions share it.
     */
    private static final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    /**
     * Callback log in call order; the checks remove entries from the front or compare the whole
     * list.
     */
    private static final Vector<String> calls = new Vector<>();
    private static XmppPeer bob;

    @Test
    public void a_saslNegotiation() throws Exception {
        Emulator.start();
        Emulator.waitForScreen(LoginForm.class, 10000);
        XmppAccount account = new XmppAccount();
        account.setLogin("alice");
        account.setPassword("secret");
        account.setDomain("ya.ru");
        XmppStream stream = new XmppStream(account);
        // Output goes to the shared buffer and the input is empty, so no server reply ever comes
        // back.
        stream.socket = new StreamPipe(connection());
        SaslNegotiator sasl = new SaslNegotiator(account, this, stream);

        // PLAIN (no token) among other mechanisms; payload bare JID \0 login \0 password (the live login,
        // compression first and bind/session, is LoginJobTest's)
        assertEquals(1, sasl.rank(parse("<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                + "<mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism></mechanisms></stream:features>")));
        // The auth element may be written only after rank returns, hence the wait.
        Emulator.waitFor("auth sent", () -> wire.toString().indexOf("</auth>") > 0, 3000);
        String auth = wire.toString();
        assertTrue(auth, auth.indexOf("mechanism=\"PLAIN\"") > 0);
        // The payload runs from the first '>' to "</auth>", so auth must be the first thing
        // written to the buffer.
        assertEquals("alice@ya.ru\0alice\0secret", new String(Base64.getDecoder().decode(
                auth.substring(auth.indexOf('>') + 1, auth.indexOf("</auth>"))), StandardCharsets.UTF_8));
        // Removing the entry leaves the log empty for the next checks.
        assertEquals("name Вход...", calls.remove(0));

        // no usable mechanism: internal error, handler dropped (2)
        assertEquals(2, sasl.rank(parse("<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                + "<mechanism>DIGEST-MD5</mechanism></mechanisms></stream:features>")));
        assertEquals("result 4 Внутренняя ошибка сервиса.", calls.remove(0));

        // failure conditions: not-authorized and temporary-auth-failure go to the login form (1, 2), others retry (4)
        String sasl1 = "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>";
        // The return values are left unchecked here; the three results are compared in order
        // below.
        sasl.rank(parse(sasl1 + "<not-authorized/><text>Неверный логин или пароль</text></failure>"));
        sasl.rank(parse(sasl1 + "<temporary-auth-failure/></failure>"));
        sasl.rank(parse(sasl1 + "<aborted/></failure>"));
        assertEquals("[result 1 not-authorized: Неверный логин или пароль, result 2 temporary-auth-failure, "
                + "result 4 aborted]", calls.toString());

        // The dispatcher is shared with the app's own login in b_, so this handler must not stay
        // registered.
        StanzaDispatcher.getInstance().removeHandler(sasl);
    }

    @Test
    public void b_rosterPushAndPresences() throws Exception {
        login();
        bob = XmppPeer.login("bob", "secret2");
        Emulator.waitFor("bob online", () -> contact("bob@ya.ru").presence == 0, 5000);
        bob.send("<presence><show>away</show><status>обед</status></presence>");
        // Away is 2, unavailable is 5 and a bare presence is 0 again.
        Emulator.waitFor("bob away", () -> contact("bob@ya.ru").presence == 2, 5000);
        bob.send("<presence type='unavailable'/>");
        Emulator.waitFor("bob offline", () -> contact("bob@ya.ru").presence == 5, 5000);
        bob.send("<presence/>");
        Emulator.waitFor("bob back", () -> contact("bob@ya.ru").presence == 0, 5000);

        // a subscription request becomes a notice in the contact's chat
        bob.send("<presence to='alice@ya.ru' type='subscribe'/>");
        Emulator.waitFor("the request", () -> lastMessage(contact("bob@ya.ru")).text.indexOf("запросил авторизацию") >= 0, 5000);

        // roster pushes (from another session of alice) add and remove a contact
        XmppPeer alice2 = XmppPeer.login("alice", "secret");
        // A second session of alice, since the server pushes roster sets to all of her sessions.
        alice2.send("<iq type='set' id='p1'><query xmlns='jabber:iq:roster'><item jid='erin@ya.ru' name='Erin'>"
                + "<group>Работа</group></item></query></iq>");
        Emulator.waitFor("erin added", () -> "Erin".equals(contact("erin@ya.ru").nickname), 5000);
        alice2.send("<iq type='set' id='p2'><query xmlns='jabber:iq:roster'><item jid='erin@ya.ru' subscription='remove'/>"
                + "</query></iq>");
        // contact returns null once the roster item is removed.
        Emulator.waitFor("erin removed", () -> contact("erin@ya.ru") == null, 5000);
        alice2.close();
    }

    @Test
    public void c_receiptIdsAndErrorReplies() throws Exception {
        // (receipts both ways through the chat screen are ChatJobTest's) without an id, the
        // yandex:message:id one is receipted
        bob.send("<message to='alice@ya.ru' type='chat'><body>привет</body><request xmlns='urn:xmpp:receipts'/>"
                + "<x xmlns='yandex:message:id'>77</x></message>");
        // Without an id attribute, the receipt must echo the yandex:message:id value 77.
        String receipt = bob.waitFor("urn:xmpp:receipts", 5000);
        assertTrue(receipt, receipt.indexOf("<received") > 0 && receipt.indexOf("id='77'") > 0);

        // an error reply under a sent message's id marks that message
        ChatContact chat = contact("bob@ya.ru");
        Message m = new Message(1, "alice", null, "ответ");
        chat.addMessage(m);
        // The message's serial becomes the stanza id, which lets an error reply under that id find
        // the message.
        MainController.getInstance().sendChatMessage(chat, m.serial, "ответ", null, null);
        bob.waitFor("<body>ответ</body>", 5000);
        assertFalse(m.marked);
        bob.send("<message to='alice@ya.ru' type='error' id='" + m.serial + "'><body>ответ</body><error type='cancel'>"
                + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
        Emulator.waitFor("marked", () -> m.marked, 5000);
        bob.close();
    }

    @Test
    public void d_compressedStreamRoundTrip() throws Exception {
        // A 64 KiB pipe buffer, so writes never block: this thread writes and only then reads, and
        // a full pipe would hang it.
        PipedInputStream pipeIn = new PipedInputStream(1 << 16);
        final int[] onWire = new int[1];
        OutputStream counted = new PipedOutputStream(pipeIn) {
            public void write(byte[] b, int off, int len) throws IOException {
                onWire[0] += len;
                super.write(b, off, len);
            }
        };
        DeflaterStream out = new DeflaterStream(counted);
        out.mode = 2;
        CountingInputStream in = new CountingInputStream(pipeIn);
        assertEquals(0, in.available()); // never blocks on an empty wire

        StringBuilder big = new StringBuilder();
        // At least 6000 characters, so the stanza needs many 300-byte reads.
        for (int i = 0; big.length() < 6000; i++) {
            big.append("<message id='").append(i * 7919).append("'><body>строка ").append(i).append("</body></message>");
        }
        String[] parts = {"<presence/>", big.toString()};
        long plain = 0;
        for (String s : parts) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.flush(); // a sync flush: everything written so far can be inflated now
            plain += b.length;
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[300];
            // Reads only what available reports, so the loop never blocks; it stops at the
            // stanza's length.
            for (int n; got.size() < b.length && (n = in.available()) > 0;) {
                got.write(buf, 0, in.read(buf, 0, Math.min(n, buf.length)));
            }
            assertEquals(s, new String(got.toByteArray(), StandardCharsets.UTF_8));
            // Nothing may be left over once a stanza has been read.
            assertEquals(0, in.available());
        }
        // The deflater takes in the plain bytes and puts out the wire bytes, and the inflater
        // counts the reverse.
        assertEquals(plain, out.getTotalIn());
        assertEquals(onWire[0], out.getTotalOut());
        assertEquals(onWire[0], in.getTotalIn());
        assertEquals(plain, in.getTotalOut());
        // The repetitive text must at least halve on the wire.
        assertTrue(onWire[0] < plain / 2);

        // a reply deflated as the stand-in does (523 bytes on the wire, read in two passes): the pass
        // that fills the inflated buffer just as the input runs out leaves bytes in the inflater, and
        // they must come out with nothing more on the wire
        java.util.Random r = new java.util.Random(272);
        StringBuilder reply = new StringBuilder();
        // Aims for 500 to 6499 characters; the last item may go past the target.
        for (int len = 500 + r.nextInt(6000); reply.length() < len;) {
            reply.append(r.nextInt(3) == 0 ? "<item jid='user" + r.nextInt(50) + "@ya.ru' name='Имя " + r.nextInt(99)
                    + "' subscription='both'/>" : "" + (char) ('a' + r.nextInt(26)));
        }
        PipedInputStream fromServer = new PipedInputStream(1 << 16);
        // With syncFlush set to true, flush emits a sync flush, so all written bytes can be
        // inflated without closing.
        OutputStream server = new java.util.zip.DeflaterOutputStream(new PipedOutputStream(fromServer),
                new java.util.zip.Deflater(), 512, true);
        server.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        server.flush();
        in = new CountingInputStream(fromServer);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[300];
        // Stops only when available reports 0, so bytes still held in the inflater must show in
        // available.
        for (int n; (n = in.available()) > 0;) {
            got.write(buf, 0, in.read(buf, 0, Math.min(n, buf.length)));
        }
        assertEquals(reply.toString(), new String(got.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void e_strangerLabelsEqualityAndHistoryCap() throws Exception {
        // a first message from another service's user: named and found by the address
        ChatContact zoe = MainController.getInstance().getOrCreateChat("zoe@gmail.com", true);
        assertEquals("zoe@gmail.com", zoe.displayName);
        assertTrue(zoe.matchSearch(WapTextUtils.toDigitCodes("zoe")));
        // A ContactItem with the same address must not equal the chat contact.
        assertFalse(new ContactItem("zoe@gmail.com", null).equals(zoe));

        // an unread message beyond the 100 kept: the last unread index is still the last message
        for (int i = 0; i <= 100; i++) {
            zoe.addMessage(new Message(10, zoe.jid, null, "m" + i));
        }
        assertEquals(99, zoe.lastIndex);
    }

    /** Logs in as alice through the login form, once; the live stream is compressed. */
    private static void login() throws Exception {
        Emulator.login();
        // The input is a CountingInputStream only when the stream was compressed.
        Field f = StreamPipe.class.getDeclaredField("input");
        f.setAccessible(true);
        assertTrue(f.get(MainController.xmppSession.socket) instanceof CountingInputStream);
    }

    private static Message lastMessage(ChatContact c) {
        return (Message) c.messages.lastElement();
    }

    /** Parses one stanza as the client's stream does (iq, message, presence as their classes). */
    private static XmlElement parse(String xml) throws Exception {
        final XmlElement[] top = new XmlElement[1];
        HtmlTokenizer p = new HtmlTokenizer(new CacheBase() {
            protected void onElement(XmlElement e) {
                // Each element reported overwrites the previous one, and the last is returned.
                top[0] = e;
            }
        }, 4096);
        p.parse(new StringCharReader(xml), false);
        p.finish();
        return top[0];
    }

    private static StreamConnection connection() {
        return new StreamConnection() {
            // Empty input, so reads see the end of the stream at once.
            public InputStream openInputStream() { return new ByteArrayInputStream(new byte[0]); }
            public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
            // Output goes to the shared buffer, and close does nothing, so the buffer stays
            // readable.
            public OutputStream openOutputStream() { return wire; }
            public DataOutputStream openDataOutputStream() { return new DataOutputStream(wire); }
            public void close() { }
        };
    }

    // the SASL negotiator's callback (MainController in the program)
    public void onResult(String text, int code) { calls.add("result " + code + " " + text); }
    public void onCancel() { calls.add("done"); }
    public void onNameChanged(String name) { calls.add("name " + name); }
    public void onPathChanged(String path) { calls.add("path " + path); }
}
