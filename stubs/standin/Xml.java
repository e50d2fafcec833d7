// Stand-in server (issue 8): a small XML element tree, its writer, and a pull parser that reads
// XMPP stanzas from a byte stream one at a time (so the stream can switch to zlib mid-way) or a
// seed file whole.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds, copies and serializes a small XML element tree, in which each element holds a name,
 * attributes in insertion order, a child list and a text buffer, and reads such trees back from
 * UTF-8 bytes. The nested Parser works in two steps: next() pulls one start tag at a time, then
 * finish() recursively collects that element's text, CDATA and children up to its end tag. parse()
 * runs the two in that order, after skipping any leading processing instructions. The parser reads
 * single bytes straight from its in field and keeps nothing buffered between elements, so that
 * stream can be swapped between stanzas.
 */
final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> kids = new ArrayList<>();
    final StringBuilder text = new StringBuilder();

    Xml(String name) { this.name = name; }

    Xml(String name, String xmlns) { this(name); if (xmlns != null) attrs.put("xmlns", xmlns); }

    String attr(String k) { return attrs.get(k); }

    String attr(String k, String def) { String v = attrs.get(k); return v == null ? def : v; }

    Xml set(String k, Object v) { if (v != null) attrs.put(k, String.valueOf(v)); return this; }

    String ns() { return attrs.get("xmlns"); }

    String text() { return text.toString(); }

    Xml text(Object s) { if (s != null) text.append(s); return this; }

    Xml add(Xml c) { kids.add(c); return c; }

    Xml add(String name) { return add(new Xml(name)); }

    Xml add(String name, String xmlns) { return add(new Xml(name, xmlns)); }

    /** Adds a child with text and returns this, for chains of simple fields. */
    Xml field(String name, Object value) { if (value != null) add(name).text(value); return this; }

    Xml child(String name) {
        for (Xml k : kids) if (k.name.equals(name)) return k;
        return null;
    }

    /** First child whose own xmlns is ns (any name when name is null). */
    Xml child(String name, String ns) {
        for (Xml k : kids) if ((name == null || k.name.equals(name)) && ns.equals(k.ns())) return k;
        return null;
    }

    List<Xml> all(String name) {
        List<Xml> r = new ArrayList<>();
        for (Xml k : kids) if (k.name.equals(name)) r.add(k);
        return r;
    }

    String childText(String name) { Xml c = child(name); return c == null ? null : c.text(); }

    Xml copy() {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text.append(text);
        for (Xml k : kids) c.kids.add(k.copy());
        return c;
    }

    public String toString() { StringBuilder b = new StringBuilder(); write(b); return b.toString(); }

    void write(StringBuilder b) {
        b.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet())
            b.append(' ').append(e.getKey()).append("='").append(esc(e.getValue(), true)).append('\'');
        if (kids.isEmpty() && text.length() == 0) { b.append("/>"); return; }
        b.append('>').append(esc(text.toString(), false));
        for (Xml k : kids) k.write(b);
        b.append("</").append(name).append('>');
    }

    static String esc(String s) { return esc(s, true); }

    /** Escapes markup; quotes only inside attribute values. */
    static String esc(String s, boolean attr) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '\'': b.append(attr ? "&apos;" : "'"); break;
                case '"': b.append(attr ? "&quot;" : "\""); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static Xml parse(String s) throws IOException {
        Parser p = new Parser(new java.io.ByteArrayInputStream(s.getBytes("UTF-8")));
        Xml root = p.next();
        while (root != null && root.name.startsWith("?")) root = p.next();
        return root == null ? null : p.finish(root);
    }

    /**
     * Pull parser over UTF-8 bytes. next() returns the next start tag (names starting with '/'
     * are end tags, attributes filled, kids empty) or null at end of input; finish(start) reads
     * the rest of that element into a tree. The source stream may be swapped between stanzas.
     */
    static final class Parser {
        InputStream in;
        private int peeked = -1;
        boolean selfClosed;
        private String cdata;

        Parser(InputStream in) { this.in = in; }

        private int readByte() throws IOException { return in.read(); }

        /** One UTF-8 decoded char, -1 at end. */
        private int raw() throws IOException {
            if (peeked >= 0) { int c = peeked; peeked = -1; return c; }
            int b = readByte();
            if (b < 0x80) return b;
            int n = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1;
            int c = b & (0x3F >> n);
            for (int i = 0; i < n; i++) c = (c << 6) | (readByte() & 0x3F);
            // Code points above U+FFFF come back as '?' here, whereas Java's standard UTF-8
            // decoding turns them into a surrogate pair.
            return c > 0xFFFF ? '?' : c;
        }

        private int ch() throws IOException {
            int c = raw();
            if (c < 0) throw new java.io.EOFException();
            return c;
        }

        /** Skips text up to the next '<'; returns the decoded text. */
        private String textUntilTag() throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = raw()) >= 0 && c != '<') b.append((char) c);
            if (c < 0) return null;
            return unesc(b.toString());
        }

        Xml next() throws IOException {
            while (true) {
                if (textUntilTag() == null) return null;
                Xml t = tag();
                if (t != null) return t;
            }
        }

        /** After '<': a tag, or null for comments, declarations and processing instructions. */
        private Xml tag() throws IOException {
            int c = ch();
            if (c == '!') {
                StringBuilder b = new StringBuilder();
                while (!(b.length() >= 2 && b.charAt(b.length() - 1) == '>' && (b.charAt(0) != '-' || b.toString().endsWith("-->"))
                        && (b.charAt(0) != '[' || b.toString().endsWith("]]>"))))
                    b.append((char) ch());
                if (b.toString().startsWith("[CDATA[")) cdata = b.substring(7, b.length() - 3);
                return null;
            }
            if (c == '?') { while (ch() != '>') { } return null; }
            StringBuilder name = new StringBuilder();
            if (c == '/') name.append('/');
            else name.append((char) c);
            while (true) {
                c = ch();
                if (Character.isWhitespace(c) || c == '>' || c == '/') break;
                name.append((char) c);
            }
            Xml t = new Xml(name.toString());
            selfClosed = false;
            while (c != '>') {
                if (c == '/') { selfClosed = true; c = ch(); continue; }
                if (Character.isWhitespace(c)) { c = ch(); continue; }
                StringBuilder k = new StringBuilder();
                while (c != '=' && !Character.isWhitespace(c)) { k.append((char) c); c = ch(); }
                while (c != '\'' && c != '"') c = ch();
                int q = c;
                StringBuilder v = new StringBuilder();
                while ((c = ch()) != q) v.append((char) c);
                t.attrs.put(k.toString(), unesc(v.toString()));
                c = ch();
            }
            return t;
        }

        /** Reads the content of an opened element up to its end tag. */
        Xml finish(Xml open) throws IOException {
            if (selfClosed) return open;
            while (true) {
                String s = textUntilTag();
                if (s == null) throw new java.io.EOFException();
                open.text.append(s);
                Xml t = tag();
                if (t == null) {
                    if (cdata != null) open.text.append(cdata);
                    cdata = null;
                    continue;
                }
                if (t.name.startsWith("/")) {
                    if (!open.kids.isEmpty() && open.text.toString().trim().isEmpty()) open.text.setLength(0);
                    return open;
                }
                open.kids.add(finish(t));
            }
        }
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi;
            if (c == '&' && (semi = s.indexOf(';', i)) > 0) {
                String e = s.substring(i + 1, semi);
                if (e.equals("lt")) b.append('<');
                else if (e.equals("gt")) b.append('>');
                else if (e.equals("amp")) b.append('&');
                else if (e.equals("apos")) b.append('\'');
                else if (e.equals("quot")) b.append('"');
                else if (e.startsWith("#x")) b.append((char) Integer.parseInt(e.substring(2), 16));
                else if (e.startsWith("#")) b.append((char) Integer.parseInt(e.substring(1)));
                else b.append('&').append(e).append(';');
                i = semi + 1;
            } else { b.append(c); i++; }
        }
        return b.toString();
    }
}
