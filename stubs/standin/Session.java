// Stand-in server (issue 8): one client connection of the XMPP side: stream, zlib (XEP-0138),
// SASL PLAIN, bind, session, roster and subscriptions, presence, message routing with history,
// vCards, ping, disco, and the dispatch of component requests (mail, feeds, history, transports).
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class Session implements Runnable {
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static int counter;

    final Server srv;
    private final Socket sock;
    private final BufferedInputStream rawIn;
    private OutputStream out;
    private Xml.Parser parser;
    private boolean compressed;
    private String streamDomain;
    Server.User user;
    String jid;           // full JID once bound
    boolean available;
    Xml presence;         // last broadcast presence

    Session(Server srv, Socket sock) throws IOException {
        this.srv = srv;
        this.sock = sock;
        this.rawIn = new BufferedInputStream(sock.getInputStream());
        this.out = sock.getOutputStream();
    }

    public void run() {
        srv.sessions.add(this);
        try {
            parser = new Xml.Parser(rawIn);
            Xml t;
            while ((t = parser.next()) != null) {
                if (t.name.equals("stream:stream")) { openStream(t); continue; }
                if (t.name.startsWith("/")) { sendRaw("</stream:stream>"); break; }   // the stream's own end tag
                Xml st = parser.finish(t);
                synchronized (srv) { handle(st); }
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            synchronized (srv) { goOffline(); }
            srv.sessions.remove(this);
            close();
        }
    }

    void close() {
        try { sock.close(); } catch (IOException e) { }
    }

    synchronized void sendRaw(String s) {
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void send(Xml x) { sendRaw(x.toString()); }

    private void openStream(Xml t) {
        streamDomain = t.attr("to", srv.domain);
        sendRaw("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s"
                + (++counter) + "' from='" + Xml.esc(streamDomain) + "' version='1.0' xml:lang='ru'>");
        Xml f = new Xml("stream:features");
        if (user == null) {
            // Only zlib compression and SASL PLAIN are offered, and no STARTTLS feature is ever
            // advertised as an RFC 6120 server would. The PLAIN credentials handled in auth
            // therefore travel base64-encoded over the bare TCP stream.
            if (srv.zlib && !compressed) f.add("compression", "http://jabber.org/features/compress").field("method", "zlib");
            f.add("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl").field("mechanism", "PLAIN");
        } else {
            f.add("bind", "urn:ietf:params:xml:ns:xmpp-bind");
            f.add("session", "urn:ietf:params:xml:ns:xmpp-session");
        }
        send(f);
    }

    private void handle(Xml st) throws IOException {
        if (st.name.equals("compress")) {
            if (!srv.zlib || compressed || !"zlib".equals(st.childText("method"))) {
                Xml f = new Xml("failure", "http://jabber.org/protocol/compress");
                f.add("setup-failed");
                send(f);
                return;
            }
            send(new Xml("compressed", "http://jabber.org/protocol/compress"));
            compressed = true;
            byte[] left = new byte[rawIn.available()];
            int n = rawIn.read(left);
            InputStream rest = new SequenceInputStream(new ByteArrayInputStream(left, 0, Math.max(n, 0)), rawIn);
            parser.in = new InflaterInputStream(rest, new Inflater(), 512);
            synchronized (this) { out = new DeflaterOutputStream(sock.getOutputStream(), new Deflater(), 512, true); }
        } else if (st.name.equals("auth")) {
            auth(st);
        } else if (user == null) {
            sendRaw("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
            close();
        } else if (st.name.equals("iq")) {
            iq(st);
        } else if (st.name.equals("message")) {
            message(st);
        } else if (st.name.equals("presence")) {
            presence(st);
        }
    }

    private void auth(Xml st) {
        String sasl = "urn:ietf:params:xml:ns:xmpp-sasl";
        String cond = "invalid-mechanism";
        if ("PLAIN".equals(st.attr("mechanism"))) {
            cond = "not-authorized";
            try {
                // The PLAIN message splits on NUL into authzid, authcid and password. p[0], the
                // authorization identity, is ignored rather than acted on as RFC 4616 describes,
                // and anything after '@' in the login is dropped, so any domain passes. With no
                // NUL, p[1] throws and gives malformed-request. One NUL or more than two fails the
                // length test and gives not-authorized.
                String[] p = new String(Server.unbase64(st.text().trim()), StandardCharsets.UTF_8).split("\0", -1);
                String login = p[1].indexOf('@') > 0 ? p[1].substring(0, p[1].indexOf('@')) : p[1];
                Server.User u = srv.users.get(login.toLowerCase());
                if (p.length == 3 && u != null && u.password.equals(p[2])) {
                    user = u;
                    send(new Xml("success", sasl));
                    return;
                }
            } catch (RuntimeException e) {
                cond = "malformed-request";
            }
        }
        Xml f = new Xml("failure", sasl);
        f.add(cond);
        f.add("text").text(cond.equals("not-authorized") ? "Неверный логин или пароль" : cond);
        send(f);
    }

    // ---- iq ----

    static Xml result(Xml iq, Xml payload) {
        Xml r = new Xml("iq").set("type", "result").set("id", iq.attr("id"));
        if (iq.attr("to") != null) r.set("from", iq.attr("to"));
        if (payload != null) r.add(payload);
        return r;
    }

    static Xml error(Xml iq, String type, String cond, String text) {
        Xml r = new Xml("iq").set("type", "error").set("id", iq.attr("id"));
        if (iq.attr("to") != null) r.set("from", iq.attr("to"));
        for (Xml k : iq.kids) r.add(k.copy());
        Xml e = r.add("error").set("type", type);
        e.add(cond, STANZAS);
        if (text != null) e.add("text", STANZAS).set("xml:lang", "ru-RU").text(text);
        return r;
    }

    void reply(Xml r) {
        r.set("to", jid);
        send(r);
    }

    private void iq(Xml iq) {
        String type = iq.attr("type", "");
        String to = iq.attr("to");
        Xml q = iq.kids.isEmpty() ? null : iq.kids.get(0);
        if (type.equals("result") || type.equals("error")) {
            Session s = to == null ? null : srv.sessionByJid(to);   // answers to another client
            if (s != null) { Xml c = iq.copy(); c.set("from", jid); s.send(c); }
            return;
        }
        if (q == null) {
            if (iq.attr("id") != null) reply(result(iq, null));
            return;
        }
        String ns = q.ns() == null ? "" : q.ns();
        boolean self = to == null || to.equalsIgnoreCase(streamDomain) || to.equalsIgnoreCase(srv.domain)
                || (srv.userOf(to) == user && to.indexOf('/') < 0);
        if (self && ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
            String res = q.childText("resource");
            if (res == null || res.length() == 0) res = "standin" + (++counter);
            // No check is made that another session already bound this full JID, which RFC 6120
            // has a server resolve as a resource conflict. Two sessions can then share one JID,
            // and sessionByJid returns whichever was added to the list first.
            jid = user.name + "@" + streamDomain + "/" + res;
            Xml b = new Xml("bind", ns);
            b.field("jid", jid);
            reply(result(iq, b));
        } else if (ns.equals("vcard-temp") && (self || srv.userOf(to) != null)) {
            vcard(iq, q, self ? user : srv.userOf(to));
        } else if (self) {
            if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("urn:xmpp:ping")) reply(result(iq, null));
            else if (ns.equals("jabber:iq:roster")) roster(iq, q);
            else if (ns.equals("http://jabber.org/protocol/disco#info")) reply(result(iq, discoInfo(ns, "server", "im")));
            else if (ns.equals("http://jabber.org/protocol/disco#items")) reply(result(iq, new Xml("query", ns)));
            else if (ns.equals("jabber:iq:version"))
                reply(result(iq, new Xml("query", ns).field("name", "standin").field("version", "1")));
            else reply(error(iq, "cancel", "feature-not-implemented", null));
        } else if (to.indexOf('@') > 0) {
            Session s = srv.sessionByJid(to);
            if (s != null) { Xml c = iq.copy(); c.set("from", jid); s.send(c); }
            else reply(error(iq, "cancel", "service-unavailable", null));
        } else if (ns.equals("urn:xmpp:ping")) {
            reply(result(iq, null));
        } else if (ns.equals("http://jabber.org/protocol/disco#info") && q.attr("node") == null) {
            reply(result(iq, discoInfo(ns, "component", "generic")));
        } else if (ns.equals("jabber:iq:register")) {
            register(iq, q, to);
        } else if (ns.startsWith("yandex:history:")) {
            history(iq, q);
        } else if (ns.startsWith("yandex:mail:lenta")) {
            user.feeds.iq(this, iq, q);
        } else if (ns.startsWith("yandex:mail") || ns.equals("http://jabber.org/protocol/disco#items")) {
            user.mail.iq(this, iq, q);
        } else {
            reply(error(iq, "cancel", "service-unavailable", null));
        }
    }

    private static Xml discoInfo(String ns, String category, String type) {
        Xml q = new Xml("query", ns);
        q.add("identity").set("category", category).set("type", type).set("name", "standin");
        String[] f = {"http://jabber.org/protocol/disco#info", "http://jabber.org/protocol/disco#items",
            "jabber:iq:roster", "vcard-temp", "urn:xmpp:ping", "urn:xmpp:receipts", "http://jabber.org/protocol/chatstates"};
        for (String s : f) q.add("feature").set("var", s);
        return q;
    }

    private void vcard(Xml iq, Xml q, Server.User who) {
        if (iq.attr("type").equals("set")) {
            if (who != user) { reply(error(iq, "auth", "forbidden", null)); return; }
            user.vcard = q.copy();
            reply(result(iq, null));
            return;
        }
        Xml v = who.vcard.copy();
        v.attrs.put("xmlns", "vcard-temp");
        Xml photo = v.child("PHOTO");
        if (photo != null && "true".equals(q.attr("without-photo"))) {
            Xml bin = photo.child("BINVAL");
            v.kids.remove(photo);
            if (bin != null) {
                try {
                    byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(Server.unbase64(bin.text().trim()));
                    v.field("PHOTO-HASH", Server.hex(d));
                } catch (Exception e) { }
            }
        }
        Xml r = result(iq, v);
        if (iq.attr("to") != null) r.set("from", Server.bare(iq.attr("to")));
        reply(r);
    }

    // ---- roster and presence ----

    static Xml rosterItem(Server.User u, String bareJid) {
        for (Xml it : u.roster) if (it.attr("jid").equalsIgnoreCase(bareJid)) return it;
        return null;
    }

    /** The user's own bare JID as others see it (the seed's domain). */
    private String myBare() { return Server.bare(jid); }

    void push(Server.User u, Xml item) {
        Xml iq = new Xml("iq").set("type", "set").set("id", "push" + (++counter));
        iq.add("query", "jabber:iq:roster").add(item.copy());
        srv.deliver(u, iq, false);
    }

    private void roster(Xml iq, Xml q) {
        if (iq.attr("type").equals("get")) {
            Xml r = new Xml("query", "jabber:iq:roster");
            for (Xml it : user.roster) r.add(it.copy());
            reply(result(iq, r));
            return;
        }
        for (Xml in : q.all("item")) {
            String j = Server.bare(in.attr("jid"));
            Xml it = rosterItem(user, j);
            if ("remove".equals(in.attr("subscription"))) {
                if (it != null) {
                    user.roster.remove(it);
                    Server.User other = srv.userOf(j);
                    // The contact gets only a roster push and an unavailable presence. RFC 6121
                    // also has the server send unsubscribe and unsubscribed to the contact when an
                    // item is removed, and neither is sent here.
                    if (other != null) {        // removal cancels both directions
                        Xml back = rosterItem(other, myBare());
                        if (back != null) { setSub(back, "to", false); setSub(back, "from", false); push(other, back); }
                        Xml un = new Xml("presence").set("type", "unavailable").set("from", jid);
                        srv.deliver(other, un, true);
                    }
                }
                push(user, new Xml("item").set("jid", j).set("subscription", "remove"));
                continue;
            }
            if (it == null) {
                it = new Xml("item").set("jid", j).set("subscription", "none");
                user.roster.add(it);
            }
            if (in.attr("name") != null) it.set("name", in.attr("name"));
            it.kids.clear();
            for (Xml g : in.all("group")) it.add(g.copy());
            push(user, it);
        }
        reply(result(iq, null));
    }

    private static void setSub(Xml item, String dir, boolean on) {
        String s = item.attr("subscription", "none");
        boolean to = s.equals("to") || s.equals("both"), from = s.equals("from") || s.equals("both");
        if (dir.equals("to")) to = on; else from = on;
        item.set("subscription", to && from ? "both" : to ? "to" : from ? "from" : "none");
        if (dir.equals("to")) item.attrs.remove("ask");
    }

    private Xml ensureItem(Server.User u, String bareJid) {
        Xml it = rosterItem(u, bareJid);
        if (it == null) {
            it = new Xml("item").set("jid", bareJid).set("subscription", "none");
            u.roster.add(it);
        }
        return it;
    }

    private void presence(Xml p) {
        String to = p.attr("to");
        String type = p.attr("type", "");
        if (to == null) {
            boolean first = !available;
            if (type.equals("unavailable")) { goOffline(); return; }
            if (type.length() > 0) return;
            available = true;
            presence = p.copy();
            presence.set("from", jid);
            broadcast(presence);
            if (first) {
                for (Xml it : user.roster) {          // contacts' presence to the new session
                    String s = it.attr("subscription", "none");
                    Server.User c = srv.userOf(it.attr("jid"));
                    if (c == null || !(s.equals("to") || s.equals("both"))) continue;
                    for (Session cs : srv.sessionsOf(c))
                        if (cs.available) { Xml c2 = cs.presence.copy(); c2.set("to", jid); send(c2); }
                }
                List<Xml> pend = new ArrayList<>(user.pending);
                user.pending.clear();
                for (Xml x : pend) { Xml c = x.copy(); c.set("to", jid); send(c); }
            }
            return;
        }
        if (user.transports.containsKey(to)) {   // a registered transport logs in or out with the user
            Xml t = new Xml("presence").set("from", to).set("to", jid);
            send(type.equals("unavailable") ? t.set("type", "unavailable") : t);
            return;
        }
        Server.User other = srv.userOf(to);
        if (other == null) return;            // presence to components (lastmail.ya.ru) and unknown users
        String otherBare = Server.bare(to);
        Xml fwd = new Xml("presence").set("from", myBare());
        if (type.length() > 0) fwd.set("type", type);
        if (type.equals("subscribe")) {
            Xml it = ensureItem(user, otherBare);
            it.set("ask", "subscribe");
            push(user, it);
            for (Xml k : p.kids) fwd.add(k.copy());
            if (!srv.deliver(other, fwd, true)) other.pending.add(fwd);
        } else if (type.equals("subscribed")) {
            Xml mine = ensureItem(user, otherBare);
            setSub(mine, "from", true);
            push(user, mine);
            Xml theirs = ensureItem(other, myBare());
            setSub(theirs, "to", true);
            push(other, theirs);
            if (!srv.deliver(other, fwd, true)) other.pending.add(fwd);
            if (available) srv.deliver(other, presence, true);
        } else if (type.equals("unsubscribe") || type.equals("unsubscribed")) {
            boolean un = type.equals("unsubscribe");
            Xml mine = rosterItem(user, otherBare);
            if (mine != null) { setSub(mine, un ? "to" : "from", false); push(user, mine); }
            Xml theirs = rosterItem(other, myBare());
            if (theirs != null) { setSub(theirs, un ? "from" : "to", false); push(other, theirs); }
            srv.deliver(other, fwd, true);
            if (!un) srv.deliver(other, new Xml("presence").set("type", "unavailable").set("from", jid), true);
        } else {                                 // directed presence
            Xml c = p.copy();
            c.set("from", jid);
            srv.deliver(other, c, true);
        }
    }

    /** Sends the presence to every online contact with a subscription to this user. */
    private void broadcast(Xml p) {
        for (Xml it : user.roster) {
            String s = it.attr("subscription", "none");
            Server.User c = srv.userOf(it.attr("jid"));
            if (c != null && (s.equals("from") || s.equals("both"))) srv.deliver(c, p, true);
        }
        for (Session s : srv.sessionsOf(user)) if (s != this && s.available) { Xml c = p.copy(); c.set("to", s.jid); s.send(c); }
    }

    private void goOffline() {
        if (!available) return;
        available = false;
        broadcast(new Xml("presence").set("type", "unavailable").set("from", jid));
    }

    // ---- messages and history ----

    private void message(Xml m) {
        String to = m.attr("to");
        if (to == null) return;
        Server.User other = srv.userOf(to);
        if (other == null) {
            if (to.indexOf('@') < 0) user.mail.message(this, m);
            return;
        }
        Xml c = m.copy();
        c.set("from", jid);
        String body = m.childText("body");
        String t = m.attr("type", "normal");
        if (body != null && !t.equals("error") && !t.equals("groupchat")) {
            long now = System.currentTimeMillis();
            log(user, Server.bare(to), "to", body, now);
            log(other, myBare(), "from", body, now);
        }
        Session exact = to.indexOf('/') > 0 ? srv.sessionByJid(to) : null;
        if (exact != null) { exact.send(c); return; }
        if (!srv.deliver(other, c, true) && body != null) {
            c.add("delay", "urn:xmpp:delay").set("from", srv.domain).set("stamp", Server.stamp(System.currentTimeMillis()));
            other.pending.add(c);
        }
    }

    private static void log(Server.User u, String with, String dir, String body, long time) {
        List<Xml> h = u.history.get(with.toLowerCase());
        if (h == null) u.history.put(with.toLowerCase(), h = new ArrayList<>());
        Xml e = new Xml(dir).set("time", Server.stamp(time));
        e.add("body").text(body);
        h.add(e);
    }

    private void history(Xml iq, Xml q) {
        String with = Server.bare(q.attr("with", "")).toLowerCase();
        if (q.name.equals("remove")) {
            if (with.length() == 0) user.history.clear();
            else user.history.remove(with);
            reply(result(iq, null));
            return;
        }
        int max = 50;
        Xml set = q.child("set");
        try { max = Integer.parseInt(set.childText("max").trim()); } catch (Exception e) { }
        List<Xml> h = user.history.get(with);
        Xml chat = new Xml("chat", "yandex:history:retrieve").set("with", q.attr("with"));
        boolean asc = "asc".equals(q.attr("order_by"));
        if (h != null) {
            int n = Math.min(max, h.size());
            for (int i = 0; i < n; i++) chat.add(h.get(asc ? h.size() - n + i : h.size() - 1 - i).copy());
        }
        reply(result(iq, chat));
    }

    // ---- transports (other networks' register forms) ----

    private void register(Xml iq, Xml q, String host) {
        boolean plain = host.startsWith("mrim.");
        Xml acc = user.transports.get(host);
        if (iq.attr("type").equals("get")) {
            Xml r = new Xml("query", "jabber:iq:register");
            r.field("instructions", "Введите логин и пароль");
            if (acc != null) r.add("registered");
            String name = acc == null ? "" : acc.attr("username", "");
            if (plain) { r.field("email", name); r.add("password"); }
            else {
                Xml x = r.add("x", "jabber:x:data").set("type", "form");
                x.add("field").set("var", "username").set("type", "text-single").field("value", name);
                x.add("field").set("var", "password").set("type", "text-private").add("value");
            }
            reply(result(iq, r));
            return;
        }
        if (q.child("remove") != null) {
            user.transports.remove(host);
            Xml it = rosterItem(user, host);
            if (it != null) { user.roster.remove(it); push(user, new Xml("item").set("jid", host).set("subscription", "remove")); }
            reply(result(iq, null));
            return;
        }
        String name = q.childText("email"), pass = q.childText("password");
        Xml x = q.child("x", "jabber:x:data");
        if (x != null) for (Xml f : x.all("field")) {
            if ("username".equals(f.attr("var"))) name = f.childText("value");
            if ("password".equals(f.attr("var"))) pass = f.childText("value");
        }
        if (name == null || name.trim().length() == 0 || pass == null || pass.length() == 0) {
            reply(error(iq, "modify", "not-acceptable", "Укажите логин и пароль"));
            return;
        }
        // No other network is contacted. A username not yet stored is accepted with any non-empty
        // password, and the only refusal is a different password for the username already stored
        // for this host.
        if (acc != null && name.trim().equals(acc.attr("username")) && !pass.equals(acc.attr("password"))) {
            reply(error(iq, "auth", "not-authorized", "Неверный логин или пароль"));
            return;
        }
        user.transports.put(host, new Xml("transport").set("host", host).set("username", name.trim()).set("password", pass));
        Xml it = ensureItem(user, host);
        it.set("subscription", "both");
        if (it.attr("name") == null) it.set("name", host);
        push(user, it);
        reply(result(iq, null));
        // The transport's available presence is sent at once, as though its login on the other
        // network had already succeeded.
        send(new Xml("presence").set("from", host).set("to", jid));
    }
}
