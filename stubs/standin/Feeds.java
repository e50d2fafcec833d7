// Stand-in server (issue 8): one user's feeds (groups, feeds, items with read marks and tags)
// and the yandex:mail:lenta requests: the group tree, item pages, the article as a message
// stanza, marks and tags, and links shared to the blog.
package standin;

import java.util.ArrayList;
import java.util.List;

final class Feeds {
    static final String NS = "yandex:mail:lenta";
    final Server.User user;
    final Xml root;                       // the seed tree, changed in place
    final List<Xml> shared = new ArrayList<>();

    Feeds(Server.User user, Xml root) { this.user = user; this.root = root; }

    private List<Xml> feeds(String group) {
        List<Xml> r = new ArrayList<>();
        for (Xml g : root.all("group"))
            if (group == null || group.equals("all") || g.attr("id").equals(group)) r.addAll(g.all("feed"));
        return r;
    }

    private Xml feed(String id) {
        for (Xml f : feeds(null)) if (f.attr("id").equals(id)) return f;
        return null;
    }

    private static boolean unread(Xml item) { return "1".equals(item.attr("unread")); }

    private static boolean tagged(Xml item, String tag) {
        for (String t : item.attr("tags", "").split(",")) if (t.equals(tag)) return true;
        return false;
    }

    private static int unread(List<Xml> items) {
        int n = 0;
        for (Xml i : items) if (unread(i)) n++;
        return n;
    }

    /** The items a node names: "feed/ID", "group/ID" (or "group/all"), "tag/ID" or a bare feed id. */
    private List<Xml> items(String node) {
        String kind = node.indexOf('/') > 0 ? node.substring(0, node.indexOf('/')) : "feed";
        String id = node.substring(node.indexOf('/') + 1);
        List<Xml> r = new ArrayList<>();
        for (Xml f : kind.equals("feed") ? single(feed(id)) : feeds(kind.equals("group") ? id : null))
            for (Xml i : f.all("item")) if (!kind.equals("tag") || tagged(i, id)) r.add(i);
        r.sort((a, b) -> Long.compare(Server.parseStamp(b.attr("date")), Server.parseStamp(a.attr("date"))));
        return r;
    }

    private static List<Xml> single(Xml f) {
        List<Xml> r = new ArrayList<>();
        if (f != null) r.add(f);
        return r;
    }

    private Xml itemById(String id) {
        for (Xml f : feeds(null)) for (Xml i : f.all("item")) if (i.attr("id").equals(id)) return i;
        return null;
    }

    private Xml feedOf(Xml item) {
        for (Xml f : feeds(null)) if (f.kids.contains(item)) return f;
        return null;
    }

    /** The x element the client reads for a list row or an article. */
    private Xml itemX(Xml i, boolean withNode) {
        Xml f = feedOf(i);
        Xml x = new Xml("x", NS);
        if (withNode) x.set("node", i.attr("id"));
        x.add("from").set("title", f.attr("name"));
        x.field("feed_id", f.attr("id"));
        x.field("link", i.attr("link"));
        if (unread(i)) x.add("unread");
        if ("1".equals(i.attr("archived"))) x.add("archived");
        Xml tags = x.add("tags");
        for (String t : i.attr("tags", "").split(",")) if (t.length() > 0) tags.add("tag").set("id", t);
        String text = i.text().replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        x.field("firstline", text.length() > 100 ? text.substring(0, 100) : text);
        x.add("subj").field("text", i.attr("title"));
        return x;
    }

    void iq(Session s, Xml iq, Xml q) {
        String ns = q.ns(), node = q.attr("node", "");
        Xml r = new Xml("query", ns);
        if (!node.isEmpty()) r.set("node", node);
        if (ns.equals(NS + "#items") && node.isEmpty()) {
            Xml all = r.add("group").set("id", "all").set("name", "Все ленты").set("unread", unread(items("group/all")));
            for (Xml g : root.all("group")) {
                Xml gx = all.add("group").set("id", g.attr("id")).set("name", g.attr("name"))
                        .set("unread", unread(items("group/" + g.attr("id"))));
                for (Xml f : g.all("feed"))
                    gx.add("item").set("jid", iq.attr("to")).set("node", f.attr("id")).add("x", NS)
                            .field("name", f.attr("name")).field("favicon", f.attr("favicon"))
                            .field("unread", unread(items("feed/" + f.attr("id"))));
            }
            Xml tags = r.add("tags");
            for (Xml t : root.all("tag")) tags.add("tag").set("id", t.attr("id")).set("title", t.attr("title"))
                    .set("count", items("tag/" + t.attr("id")).size());
            Mail.withMd5(r, new Xml("set", Mail.RSM));
        } else if (ns.equals(NS + "#items")) {
            List<Xml> all = items(node);
            if (q.child("get_unread") != null) all.removeIf(i -> !unread(i));
            int size = user.mail.srv.intProp("feed_page_size", 10), at = 0;
            String token = null;
            try { token = q.child("set").childText("page"); } catch (Exception e) { }
            for (int k = 0; token != null && k < all.size(); k++) if (all.get(k).attr("id").equals(token)) at = k;
            Xml set = new Xml("set", Mail.RSM);
            if (at + size < all.size()) set.field("page_before", all.get(at + size).attr("id"));
            if (at > 0) set.field("page_after", all.get(Math.max(0, at - size)).attr("id"));
            r.add("x", NS).field("unread", unread(all));
            for (int k = at; k < Math.min(all.size(), at + size); k++) {
                Xml i = all.get(k);
                Xml it = r.add("item").set("jid", iq.attr("to")).set("node", i.attr("id"));
                it.add("delay", "urn:xmpp:delay").set("stamp", i.attr("date"));
                it.add(itemX(i, false));
            }
            Mail.withMd5(r, set);
        } else if (ns.equals(NS) && "get".equals(iq.attr("type"))) {
            Xml i = itemById(node);
            if (i == null) { s.reply(Session.error(iq, "cancel", "item-not-found", "Новость не найдена")); return; }
            s.reply(Session.result(iq, null));
            Xml m = new Xml("message").set("id", iq.attr("id")).set("from", iq.attr("to"));
            m.add("body").text(i.text().trim());
            m.add(itemX(i, true));
            m.add("delay", "urn:xmpp:delay").set("stamp", i.attr("date"));
            i.set("unread", "0");
            s.reply(m);
            return;
        } else if (ns.equals(NS + "#mark")) {
            for (String id : node.split(","))        // "Load new" marks a page at once: "f1.2,f2.1,..."
                if (itemById(id) == null) { s.reply(Session.error(iq, "cancel", "item-not-found", null)); return; }
            for (String id : node.split(",")) {
                Xml i = itemById(id);
                if (q.child("mark_read") != null) i.set("unread", "0");
                if (q.child("mark_unread") != null) i.set("unread", "1");
                String tags = "," + i.attr("tags", "") + ",";
                for (Xml t : q.all("set_tag")) if (!tags.contains("," + t.text() + ",")) tags += t.text() + ",";
                for (Xml t : q.all("unset_tag")) tags = tags.replace("," + t.text() + ",", ",");
                i.set("tags", tags.replaceAll("^,+|,+$", ""));
            }
            r = null;
        } else if (ns.equals(NS + "#mark_all_read")) {
            for (Xml i : items(node.isEmpty() ? "group/all" : node)) i.set("unread", "0");
            r = null;
        } else {
            s.reply(Session.error(iq, "cancel", "feature-not-implemented", null));
            return;
        }
        s.reply(Session.result(iq, r));
    }

    void share(String subject, String body, String url) {
        shared.add(new Xml("post").set("subject", subject).set("url", url).set("time", Server.stamp(System.currentTimeMillis())).text(body));
    }
}
