// Stand-in server (issue 8): one user's mailbox and the mail component requests the client sends
// to mail.ya.ru / mail.example (folders, labels, lists with paging and md5, bodies, attachments,
// delete/move/mark, search, address book, signature, startup uuid, sending and drafts).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

final class Mail {
    static final String NS = "yandex:mail", RSM = "yandex:mail:rsm";
    static final String ITEMS = "http://jabber.org/protocol/disco#items";

    static final class Folder { String id, type, name; }

    static final class Label { String id, type, name, symbol, color; }

    static final class Att { String part, name, type, cid; byte[] data; }

    static final class Msg {
        String mid, fid, from, fromName, subject = "", status = "unread", bodyType = "text/plain", body = "", replyTo;
        long date;
        final List<String[]> to = new ArrayList<>(), cc = new ArrayList<>();
        final Set<String> labels = new LinkedHashSet<>();
        final List<Att> atts = new ArrayList<>();

        String node() { return fid + "/" + mid; }

        boolean unread() { return status.equals("unread"); }
    }

    final Server srv;
    final Server.User user;
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, Label> labels = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    private final Map<String, byte[]> resized = new HashMap<>();
    private static int nextMid = 5000;

    Mail(Server srv, Server.User user, Xml box) {
        this.srv = srv;
        this.user = user;
        for (Xml f : box.all("folder")) {
            Folder d = new Folder();
            d.id = f.attr("id"); d.type = f.attr("type"); d.name = f.attr("name");
            folders.put(d.id, d);
        }
        for (Xml l : box.all("label")) {
            Label d = new Label();
            d.id = l.attr("id"); d.type = l.attr("type", "1"); d.name = l.attr("name");
            d.symbol = l.attr("symbol", ""); d.color = l.attr("color", "#808080");
            labels.put(d.id, d);
        }
        if (box.attr("user") != null && !box.attr("user").equals(user.name)) return;   // another's box: folders only
        for (Xml x : box.all("msg")) {
            Msg m = new Msg();
            m.mid = x.attr("id"); m.fid = x.attr("folder"); m.subject = x.attr("subject", "");
            m.status = x.attr("status", "read"); m.date = Server.parseStamp(x.attr("date"));
            String[] f = addr(x.attr("from"));
            m.from = f[0]; m.fromName = f[1];
            addrs(x.attr("to"), m.to);
            addrs(x.attr("cc"), m.cc);
            m.replyTo = x.attr("reply_to");
            for (String l : x.attr("labels", "").split(",")) if (l.length() > 0) m.labels.add(l);
            Xml body = x.child("body");
            m.body = (body != null ? body.text() : x.text()).trim();
            if (body != null) m.bodyType = body.attr("type", "text/plain");
            int part = 2;
            for (Xml a : x.all("attach")) {
                Att t = new Att();
                t.part = m.mid + "." + part++; t.name = a.attr("name"); t.type = a.attr("type"); t.cid = a.attr("cid", "");
                t.data = "base64".equals(a.attr("encoding")) ? Server.unbase64(a.text().trim()) : a.text().getBytes(StandardCharsets.UTF_8);
                m.atts.add(t);
            }
            msgs.add(m);
        }
    }

    /** "Name <a@b>" or "a@b" into {address, name}. */
    static String[] addr(String s) {
        if (s == null) return new String[] {"", ""};
        s = s.trim();
        int lt = s.indexOf('<');
        if (lt < 0) return new String[] {s, ""};
        return new String[] {s.substring(lt + 1, s.indexOf('>', lt)).trim(), s.substring(0, lt).trim().replace("\"", "")};
    }

    static void addrs(String s, List<String[]> out) {
        if (s == null) return;
        for (String p : s.split("[,;]")) if (p.trim().length() > 0) out.add(addr(p));
    }

    Folder folderOfType(String type) {
        for (Folder f : folders.values()) if (f.type.equals(type)) return f;
        return null;
    }

    Msg byNode(String node) {
        String mid = node.indexOf('/') >= 0 ? node.substring(node.indexOf('/') + 1) : node;
        for (Msg m : msgs) if (m.mid.equals(mid)) return m;
        return null;
    }

    int count(String fid, boolean unreadOnly) {
        int n = 0;
        for (Msg m : msgs) if (m.fid.equals(fid) && (!unreadOnly || m.unread())) n++;
        return n;
    }

    static String firstLine(Msg m) {
        String t = m.bodyType.contains("html") ? m.body.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ") : m.body;
        t = t.replaceAll("\\s+", " ").trim();
        return t.length() > 100 ? t.substring(0, 100) : t;
    }

    Xml item(Msg m, String comp) {
        Xml it = new Xml("item").set("jid", comp).set("node", m.node()).set("name", m.subject);
        Xml x = it.add("x", NS);
        x.add("from").set("title", m.fromName).text(m.from);
        for (String[] t : m.to) x.add("to").set("title", t[1]).text(t[0]);
        for (String l : m.labels) x.field("lid", l);
        x.field("reply_to", m.replyTo);
        x.field("status", m.status);
        if (!m.atts.isEmpty()) x.add("attach");
        x.field("firstline", firstLine(m));
        it.add("delay", "urn:xmpp:delay").set("stamp", Server.stamp(m.date));
        return it;
    }

    /** Newest first, the page asked for in set/page (1-based), and the set element. */
    Xml page(Xml query, List<Msg> all, Xml req, String comp) {
        all.sort((a, b) -> Long.compare(b.date, a.date));
        int size = srv.intProp("page_size", 15), page = 1;
        try { page = Integer.parseInt(req.child("set").childText("page").trim()); } catch (Exception e) { }
        int pages = Math.max(1, (all.size() + size - 1) / size);
        page = Math.max(1, Math.min(page, pages));
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) query.add(item(all.get(i), comp));
        Xml set = new Xml("set", RSM).field("page", page).field("pages", pages).field("items", size).field("count", all.size());
        return withMd5(query, set);
    }

    static Xml withMd5(Xml query, Xml set) {
        set.field("md5", Server.md5(query.toString() + set));
        query.kids.add(0, set);
        return query;
    }

    Xml folderX(Folder f) {
        return new Xml("x", "yandex:mail:folder").field("type", f.type).field("name", f.name)
                .field("unread", count(f.id, true)).field("messages", count(f.id, false));
    }

    Xml labelX(Label l, String ns) {
        List<Msg> in = in(l.id, l.type.equals("4"));
        return new Xml("x", ns).field("type", l.type).field("name", l.name).field("symbol", l.symbol)
                .field("unread", unreadOf(in)).field("messages", in.size()).field("color", l.color);
    }

    /** The messages under a label; under a pseudo label (unread, attachments) those outside spam and trash. */
    List<Msg> in(String node, boolean pseudo) {
        List<Msg> in = new ArrayList<>();
        Folder spam = folderOfType("spam"), trash = folderOfType("trash");
        for (Msg m : msgs) {
            if (pseudo && ((spam != null && m.fid.equals(spam.id)) || (trash != null && m.fid.equals(trash.id)))) continue;
            if (pseudo ? (node.equals("attachments") ? !m.atts.isEmpty() : m.unread()) : m.labels.contains(node)) in.add(m);
        }
        return in;
    }

    void iq(Session s, Xml iq, Xml q) {
        String ns = q.ns(), node = q.attr("node", ""), comp = iq.attr("to");
        boolean set = "set".equals(iq.attr("type"));
        Xml r = new Xml("query", ns);
        if (!node.isEmpty()) r.set("node", node);
        if (ns.equals(ITEMS) && node.isEmpty()) {
            for (Folder f : folders.values()) r.add("item").set("jid", comp).set("node", f.id).set("name", f.name).add(folderX(f));
            withMd5(r, new Xml("set", RSM));
        } else if (ns.equals(ITEMS)) {
            Folder f = folders.get(node);
            if (f == null) { s.reply(Session.error(iq, "cancel", "item-not-found", "Нет такой папки")); return; }
            List<Msg> in = new ArrayList<>();
            for (Msg m : msgs) if (m.fid.equals(node)) in.add(m);
            r.add(folderX(f));
            page(r, in, q, comp);
        } else if (ns.equals("yandex:mail:label#items") && node.isEmpty()) {
            for (Label l : labels.values()) r.add("item").set("jid", comp).set("node", l.id).add(labelX(l, "yandex:mail:label"));
            withMd5(r, new Xml("set", RSM));
        } else if (ns.equals("yandex:mail:label#items") || ns.equals("yandex:mail:pseudolabel#items")) {
            boolean pseudo = ns.startsWith("yandex:mail:pseudo");
            Label l = labels.get(node);
            if (!pseudo && l == null) { s.reply(Session.error(iq, "cancel", "item-not-found", "Нет такой метки")); return; }
            List<Msg> in = in(node, pseudo);
            if (pseudo) r.add("x", "yandex:mail:pseudolabel").field("messages", in.size()).field("unread", unreadOf(in));
            else r.add(labelX(l, "yandex:mail:label"));
            page(r, in, q, comp);
        } else if (ns.equals(NS) && !set) {
            body(s, iq, q, comp);
            return;
        } else if (ns.equals(NS)) {
            Msg m = byNode(node);
            if (m == null) { s.reply(Session.error(iq, "cancel", "item-not-found", "Письмо не найдено")); return; }
            change(m, q);
            r = null;
        } else if (ns.equals("yandex:mail:label")) {
            for (Xml k : q.kids) {
                Msg m = byNode(k.text().trim());
                if (m != null && k.name.equals("mark")) m.labels.add(node);
                if (m != null && k.name.equals("unmark")) m.labels.remove(node);
            }
            r = null;
        } else if (ns.equals("yandex:mail:search")) {
            search(q, r, comp);
        } else if (ns.equals("yandex:mail:addrbook")) {
            addressBook(r);
        } else if (ns.equals("yandex:mail:signature")) {
            if (set && q.child("signature") != null) user.signature = q.childText("signature");
            r.add("item").field("signature", user.signature);
        } else if (ns.equals("yandex:mail:startupuuid")) {
            user.uuid = q.attr("uuid");
            r = null;
        } else if (ns.equals("yandex:mail:send")) {
            String err = send(q);
            if (err != null) { s.reply(Session.error(iq, "modify", "bad-request", err)); return; }
            r = null;
        } else if (ns.equals("yandex:mail:attach")) {
            attach(s, iq, q);
            return;
        } else {
            s.reply(Session.error(iq, "cancel", "feature-not-implemented", null));
            return;
        }
        s.reply(Session.result(iq, r));
    }

    static int unreadOf(List<Msg> in) {
        int n = 0;
        for (Msg m : in) if (m.unread()) n++;
        return n;
    }

    /** Delete, move and marks on one message. */
    private void change(Msg m, Xml q) {
        Folder trash = folderOfType("trash"), spam = folderOfType("spam"), inbox = folderOfType("inbox");
        if (q.child("delete") != null) {
            if (trash == null || m.fid.equals(trash.id)) msgs.remove(m);
            else m.fid = trash.id;
        }
        Xml move = q.child("move");
        if (move != null && folders.containsKey(move.attr("node", ""))) m.fid = move.attr("node");
        String mark = q.childText("mark");
        if (mark == null) return;
        mark = mark.trim();
        if (mark.equals("mark_read")) m.status = "read";
        else if (mark.equals("mark_not_read")) m.status = "unread";
        else if (mark.equals("tospam") && spam != null) m.fid = spam.id;
        else if (mark.equals("anti_tospam") && inbox != null) m.fid = inbox.id;
        else if (mark.startsWith("mark_")) m.status = mark.substring(5);
    }

    private void body(Session s, Xml iq, Xml q, String comp) {
        Msg m = byNode(q.attr("node", ""));
        if (m == null) { s.reply(Session.error(iq, "cancel", "item-not-found", "Письмо не найдено")); return; }
        s.reply(Session.result(iq, null));
        int limit = Integer.MAX_VALUE;
        try { limit = Integer.parseInt(q.childText("bodylimit").trim()); } catch (Exception e) { }
        if (m.unread()) m.status = "read";
        Xml msg = new Xml("message").set("id", iq.attr("id")).set("from", comp);
        msg.add("body").set("type", m.bodyType).text(m.body.length() > limit ? m.body.substring(0, limit) : m.body);
        Xml x = msg.add("x", NS).set("node", m.node());
        x.add("from").set("title", m.fromName).text(m.from);
        for (String[] t : m.to) x.add("to").set("title", t[1]).text(t[0]);
        for (String[] t : m.cc) x.add("cc").set("title", t[1]).text(t[0]);
        x.field("reply_to", m.replyTo);
        x.field("subject", m.subject);
        for (Att a : m.atts)
            msg.add("x", "yandex:mail:attach").set("attach", m.mid + "/" + a.part).field("name", a.name)
                    .field("type", a.type).field("content_id", a.cid).field("bytes", a.data.length);
        s.reply(msg);
    }

    private void attach(Session s, Xml iq, Xml q) {
        String id = q.attr("attach", ""), url = q.childText("url");
        Att found = null;
        for (Msg m : msgs) for (Att a : m.atts) {
            boolean byUrl = url != null && (url.equals("cid:" + a.cid) || url.equals(a.cid) || url.endsWith("/" + a.name));
            if (id.substring(id.indexOf('/') + 1).equals(a.part) || byUrl) found = a;
        }
        byte[] data = found != null ? found.data : fetch(url);
        if (data == null) { s.reply(Session.error(iq, "cancel", "item-not-found", "Вложение не найдено")); return; }
        Xml rz = q.child("resize");
        if (rz != null && (found == null || found.type.startsWith("image/"))) data = resize(id + url, data, rz);
        Xml inband = q.child("inband");
        int off = 0, size = 5000;
        try { off = Integer.parseInt(inband.attr("offset")); size = Integer.parseInt(inband.attr("size")); } catch (Exception e) { }
        off = Math.max(0, Math.min(off, data.length));
        int end = Math.min(data.length, off + Math.max(1, size));
        byte[] chunk = new byte[end - off];
        System.arraycopy(data, off, chunk, 0, chunk.length);
        Xml r = new Xml("query", "yandex:mail:attach").set("attach", q.attr("attach"));
        r.field("data", Server.base64(chunk));
        if (end >= data.length) r.add("last_data_chunk");
        s.reply(Session.result(iq, r));
    }

    /** A picture by URL, not an attachment: fetched over HTTP as the service does, here from its own HTTP side. */
    private byte[] fetch(String url) {
        try {
            return Http.readAll(new java.net.URL(url).openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                    new java.net.InetSocketAddress("127.0.0.1", srv.httpPort()))).getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    /** The image scaled down into width x height as JPEG, kept so later chunks match. */
    private byte[] resize(String key, byte[] data, Xml rz) {
        try {
            int w = Integer.parseInt(rz.attr("width")), h = Integer.parseInt(rz.attr("height"));
            key = key + w + "x" + h;
            if (resized.containsKey(key)) return resized.get(key);
            BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (src == null || w <= 0 || h <= 0 || (src.getWidth() <= w && src.getHeight() <= h)) return data;
            double k = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
            int nw = Math.max(1, (int) (src.getWidth() * k)), nh = Math.max(1, (int) (src.getHeight() * k));
            BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
            dst.createGraphics().drawImage(src.getScaledInstance(nw, nh, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpeg", out);
            resized.put(key, out.toByteArray());
            return out.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    private void search(Xml q, Xml r, String comp) {
        String text = "", fid = "";
        Xml x = q.child("x", "jabber:x:data");
        if (x != null) for (Xml f : x.all("field")) {
            String v = f.childText("value") == null ? "" : f.childText("value").trim();
            if ("request".equals(f.attr("var"))) text = v.toLowerCase();
            if ("fid".equals(f.attr("var"))) fid = v;
        }
        List<Msg> hits = new ArrayList<>();
        for (Msg m : msgs) {
            if (!fid.isEmpty() && !fid.equals("all") && !m.fid.equals(fid)) continue;
            String hay = (m.subject + " " + m.from + " " + m.fromName + " " + firstLine(m) + " " + m.body).toLowerCase();
            if (!text.isEmpty() && hay.contains(text)) hits.add(m);
        }
        page(r, hits, q, comp);
    }

    private void addressBook(Xml r) {
        Set<String> seen = new LinkedHashSet<>();
        for (Xml e : user.addressBook) {
            if (seen.add(e.attr("email"))) r.add("item").field("email", e.attr("email")).field("name", e.attr("name", ""));
        }
        for (Server.User u : srv.users.values()) {
            String mail = srv.jidOf(u);
            String fn = u.vcard.childText("FN");
            if (u != user && seen.add(mail)) r.add("item").field("email", mail).field("name", fn == null ? u.name : fn);
        }
        withMd5(r, new Xml("set", RSM));
    }

    // ---- messages to the mail component: sharing a link, sending and saving mail ----

    void message(Session s, Xml m) {
        Xml link = m.child("x", "yandex:yaru:post#link");
        if (link != null) {
            user.feeds.share(m.childText("subject"), m.childText("body"), link.childText("url"));
            s.reply(new Xml("iq").set("type", "result").set("id", m.attr("id")).set("from", m.attr("to")));
        }
    }

    /** A mail sent or saved as a draft (wire format: FolderManager.buildSendRequest in the client); null or an error text. */
    private String send(Xml q) {
        Xml yaru = q.child("yaru-reply");
        if (yaru != null) {                                  // reply to a blog comment
            user.feeds.share(q.childText("subject"), q.childText("body"), "comment:" + yaru.attrs);
            return null;
        }
        List<String[]> to = new ArrayList<>(), cc = new ArrayList<>();
        addrs(q.childText("to"), to);
        addrs(q.childText("cc"), cc);
        boolean draft = q.child("draft") != null;
        if (!draft && to.isEmpty() && cc.isEmpty()) return "Не указан получатель";
        List<Att> atts = new ArrayList<>();
        for (Xml x : q.all("x")) {
            if (!"yandex:mail:attach".equals(x.ns())) continue;
            Att a = new Att();
            a.name = x.childText("name"); a.type = x.childText("type"); a.cid = "";
            if (x.attr("attach") != null) {
                for (Msg m : msgs) for (Att old : m.atts) if (old.part.equals(x.attr("attach"))) { a.data = old.data; if (a.type == null) a.type = old.type; }
                if (a.data == null) return "Вложение не найдено: " + a.name;
            } else {
                a.data = Server.unbase64(x.childText("data") == null ? "" : x.childText("data"));
            }
            if (a.type == null) a.type = java.net.URLConnection.guessContentTypeFromName(a.name);
            if (a.type == null) a.type = "application/octet-stream";
            atts.add(a);
        }
        String me = srv.jidOf(user), fn = user.vcard.childText("FN");
        Msg old = q.attr("node") == null ? null : byNode(q.attr("node"));
        Folder drafts = folderOfType("draft");
        if (old != null && drafts != null && old.fid.equals(drafts.id)) msgs.remove(old);
        Msg m = store(draft ? "draft" : "sent", me, fn == null ? user.name : fn, to, cc, q.childText("subject"),
                q.childText("body"), "text/plain", atts, "read");
        m.replyTo = q.childText("reply_to");
        Xml mark = q.child("mark");
        Msg src = mark == null ? null : byNode(mark.childText("message_id") == null ? "" : mark.childText("message_id").trim());
        if (src != null && !draft) src.status = mark.attr("type", "").contains("forward") ? "forwarded" : "answered";
        if (draft) return null;
        List<String[]> rcpt = new ArrayList<>(to);
        rcpt.addAll(cc);
        List<Server.User> done = new ArrayList<>();
        for (String[] r : rcpt) {
            String dom = r[0].substring(r[0].indexOf('@') + 1).toLowerCase();
            Server.User u = srv.userOf(r[0]);
            if (u != null && !done.contains(u) && ("," + srv.props.getProperty("mail_domains", srv.domain) + ",").contains("," + dom + ",")) {
                done.add(u);
                u.mail.receive(m);
            }
        }
        return null;
    }

    /** Stores a new message in the folder of the given type; returns it. */
    Msg store(String type, String from, String fromName, List<String[]> to, List<String[]> cc, String subject,
              String body, String bodyType, List<Att> atts, String status) {
        Folder f = folderOfType(type);
        Msg m = new Msg();
        m.mid = String.valueOf(++nextMid);
        m.fid = f == null ? folders.keySet().iterator().next() : f.id;
        m.from = from; m.fromName = fromName; m.subject = subject == null ? "" : subject;
        m.body = body == null ? "" : body; m.bodyType = bodyType; m.status = status;
        m.date = System.currentTimeMillis();
        m.to.addAll(to); m.cc.addAll(cc);
        int n = 2;
        if (atts != null) for (Att a : atts) {         // each stored copy names its parts after its own id
            Att c = new Att();
            c.part = m.mid + "." + n++; c.name = a.name; c.type = a.type; c.cid = a.cid; c.data = a.data;
            m.atts.add(c);
        }
        msgs.add(m);
        return m;
    }

    /** Puts a copy into this user's inbox and tells the online sessions (lastmail headline). */
    void receive(Msg src) {
        Msg m = store("inbox", src.from, src.fromName, src.to, src.cc, src.subject, src.body, src.bodyType, src.atts, "unread");
        Xml h = new Xml("message").set("type", "headline").set("from", "lastmail.ya.ru");
        h.add("x-notify").field("mid", m.mid).field("fid", m.fid).field("from", m.from).field("subject", m.subject);
        srv.deliver(user, h, false);
    }
}
