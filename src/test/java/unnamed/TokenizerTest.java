package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The tokenizer (HtmlTokenizer) as the program drives it: on the XMPP stream through XmppStream's
 * read loop (chunks of bytes, UTF-8 decoded here) and on HTML bodies through HtmlParser, as the
 * mail and feed views do.
 */
public class TokenizerTest {
    /**
     * Never started, so the stanzas it hands on stay in the dispatcher's queue for queued() to
     * read.
     */
    private final XmppStream stream = new XmppStream(null);
    private final HtmlTokenizer tokenizer = new HtmlTokenizer(stream, 33792);

    /** Feeds the bytes in chunks of n, as XmppStream.run does with what the socket gives. */
    private void feed(String xml, int n) throws Exception {
        byte[] all = xml.getBytes("UTF-8");
        // The same array is reused for every chunk. Anything the tokenizer keeps across a chunk
        // boundary it must hold itself, as with socket reads.
        byte[] data = new byte[n];
        ByteArrayCharReader reader = new ByteArrayCharReader(data);
        for (int i = 0; i < all.length; i += n) {
            // The last chunk may be shorter than n; limit marks how much of the array is valid.
            int count = Math.min(n, all.length - i);
            System.arraycopy(all, i, data, 0, count);
            reader.limit = count;
            reader.position = 0;
            tokenizer.feed(reader, true);
        }
    }

    /** The stanzas XmppStream handed to the dispatcher (not started here, so they stay queued). */
    private static Vector queued() throws Exception {
        Field f = StanzaDispatcher.class.getDeclaredField("incoming");
        f.setAccessible(true);
        return (Vector) f.get(StanzaDispatcher.getInstance());
    }

    @Test
    public void streamChunksSplitMidElementAndMidCharGiveWholeStanzas() throws Exception {
        byte[] photo = new byte[100];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 37);
        }
        String b64 = WapTextUtils.base64EncodeBytes(photo, photo.length);
        Vector q = queued();
        // The dispatcher is one shared instance, so stanzas from other tests are cleared first.
        q.removeAllElements();
        // chunks of 3 bytes split tags, entities and every 2- and 4-byte UTF-8 char somewhere
        feed("<?xml version='1.0'?><stream:stream xmlns='jabber:client' id='s1' from='ya.ru'>"
                + "<message from='bob@ya.ru/r' to='alice@ya.ru' type='chat' id='a&amp;b>'>\n"
                + "<body>Привет &amp; &lt;ok&gt; &#x263A; \uD83D\uDE00</body>"
                + "<delay xmlns='urn:xmpp:delay' stamp='2010-05-31T12:30:00Z'/></message>\n"
                + "<iq type='result' id='v1'><vCard xmlns='vcard-temp'><PHOTO><TYPE>image/png</TYPE>"
                + "<BINVAL>" + b64.substring(0, 60) + "\r\n" + b64.substring(60) + "</BINVAL></PHOTO></vCard></iq>"
                + "<presence from='bob@ya.ru/r'><show>away</show></presence><iq type='get' id='half'><qu", 3);

        assertEquals("the unfinished iq waits for its end", 3, q.size());
        IqMessage m = (IqMessage) q.elementAt(0);
        assertEquals("bob@ya.ru/r", m.getAttribute("from"));
        assertEquals("a&b>", m.getAttribute("id"));
        assertEquals("Привет & <ok> \u263A \uD83D\uDE00", m.getChildText("body"));
        // The delay stamp 2010-05-31T12:30:00Z as milliseconds since the epoch, taken as UTC.
        assertEquals(1275309000000L, m.getTimestamp());
        // the vCard path (VCardScreen) takes the BINVAL's last child as the decoded bytes
        XmlElement binval = ((XmlElement) q.elementAt(1)).getChild("vCard").getChild("PHOTO").getChild("BINVAL");
        assertArrayEquals(photo, (byte[]) binval.children.lastElement());
        assertEquals("away", ((PresenceStanza) q.elementAt(2)).getChildText("show"));

        // The rest of the split tag, fed later, completes the waiting iq as the fourth stanza.
        feed("ery xmlns='jabber:iq:version'/></iq>", 3);
        assertEquals("jabber:iq:version", ((IqPacket) q.elementAt(3)).getChild("query").getAttribute("xmlns"));
    }

    @Test
    public void streamEndErrorAndMalformedXmlRaiseProtocolException() throws Exception {
        // Opens the stream once; each error case below feeds after this.
        feed("<stream:stream id='s2'>", 64);
        assertEquals("Normal stream shutdown", protocolError("</stream:stream>"));
        assertEquals("Stream error: conflict: Replaced", protocolError("<stream:error>"
                + "<conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/><text xmlns="
                + "'urn:ietf:params:xml:ns:xmpp-streams'>Replaced</text></stream:error>"));
        assertTrue(protocolError("<message to=bob@ya.ru>").startsWith("unquoted attribute"));
        // A space after '<' is not a tag start in the stream, unlike in HTML bodies.
        assertTrue(protocolError("< message/>").startsWith("bad tag start"));
        assertTrue(protocolError("<presence type>").indexOf("without value") >= 0);
    }

    private String protocolError(String xml) throws Exception {
        try {
            // Chunks of 5, so the error can come up in any chunk, not just the first.
            feed(xml, 5);
        } catch (ProtocolException e) {
            tokenizer.finish(); // the program drops the session's tokenizer; reset it for the next case
            return e.getMessage();
        }
        fail("no ProtocolException for " + xml);
        return null;
    }

    @Test
    public void looseHtmlBodyBecomesTheViewsTree() throws Exception {
        // as the feed view wraps an article (FeedScreen.showArticle) and the mail view parses it
        HtmlDocument doc = new HtmlParser(6).parse("<html><ymailnewstitle/><P>Один &laquo;два&raquo;<BR>"
                + "a < b &amp; c &unknown; <b>bold<br/>still bold<p>unclosed "
                + "<a href=http://ya.ru/x?a=1&amp;b=2>ссылка</a> see http://ya.ru/y or mailto:bob@ya.ru"
                + "<img src='i.png' alt=pic></html>");
        HtmlElement p = child(doc.root, 1, "p");
        assertEquals("Один «два»", text(p, 0));
        // Upper-case tags come out under their lower-case ids.
        assertEquals(TagTable.tagId("br"), child(p, 1, null).type);
        // a '<' that starts no tag is text (the text before it is a node of its own)
        assertEquals("a |< b & c &unknown; ", text(p, 2) + "|" + text(p, 3));
        HtmlElement b = child(p, 4, "b");
        assertEquals("bold", text(b, 0));
        assertEquals("still bold", text(b, 2));
        // The unclosed <p> opens inside <b> and stays there.
        HtmlElement p2 = child(b, 3, "p");
        HtmlElement a = child(p2, 1, "a");
        assertEquals("http://ya.ru/x?a=1&b=2", HtmlElement.getStringAttr(a, 5, null));
        assertEquals("ссылка", text(a, 0));
        // bare URLs and mailto: become links (mail view flags 2|4)
        assertEquals("http://ya.ru/y", HtmlElement.getStringAttr(child(p2, 3, "a"), 5, null));
        assertEquals("mailto:bob@ya.ru", HtmlElement.getStringAttr(child(p2, 5, "a"), 5, null));
        assertEquals("i.png", HtmlElement.getStringAttr(child(p2, 6, "img"), 8, null));

        // laid out for the view: links are the focusable nodes, everything within the width
        WapTextUtilsTest.initFonts();
        // Laid out 120 wide; nothing may extend past maxX 120.
        doc = new LayoutEngine().layoutPage(doc, 120);
        Vector links = new Vector();
        for (int i = 0; i < doc.nodes.size(); i++) {
            HtmlElement n = (HtmlElement) doc.nodes.elementAt(i);
            if (n.type == TagTable.tagId("a")) {
                links.addElement(HtmlElement.getStringAttr(n, 5, null));
            }
        }
        assertEquals("[http://ya.ru/x?a=1&b=2, http://ya.ru/y, mailto:bob@ya.ru]", links.toString());
        assertTrue(doc.maxX <= 120 && doc.maxY > 3 * 10);
    }

    @Test
    public void trailingTextRowspanCellsImageSizesAndLongTablesAreLaidOut() {
        // text after the last tag stays, its links made (mail view flags 2|4)
        HtmlElement p = new HtmlParser(6).parse("<p>see http://ya.ru/z").root;
        // The text before the bare URL is its own node, and the URL becomes an <a> after it.
        assertEquals("see ", text(p, 0));
        assertEquals("http://ya.ru/z", HtmlElement.getStringAttr(child(p, 1, "a"), 5, null));

        WapTextUtilsTest.initFonts();
        HtmlElement root = new LayoutEngine().layoutPage(new HtmlParser().parse("<html><table><tr><td rowspan=2>A</td>"
                + "<td>B</td></tr><tr><td>C</td></tr></table><img src='i.png' width=40 height=30></html>"), 120).root;
        HtmlElement table = child(root, 0, "table");
        HtmlElement a = child(child(table, 0, "tr"), 0, "td");
        HtmlElement b = child(child(table, 0, "tr"), 1, "td");
        HtmlElement c = child(child(table, 1, "tr"), 0, "td");
        // C goes under B, beside A that spans both rows
        assertTrue(c.left == b.left && c.top > b.top && c.bottom == a.bottom && c.left > a.right);
        HtmlElement img = child(root, 1, "img"); // not loaded: a placeholder of its given size
        assertEquals("40x30", (img.right - img.left) + "x" + (img.bottom - img.top));

        // long cells: the column weights (cell areas) times the width pass the int range
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            text.append("Lorem ipsum dolor sit amet, consectetur adipiscing elit. ");
        }
        // Each repeat is 57 characters, so the first cell holds 22,800 and the second 15,000.
        root = new LayoutEngine().layoutPage(new HtmlParser().parse("<html><table width=100%><tr><td>" + text
                + "</td><td>" + text.substring(0, 15000) + "</td></tr></table></html>"), 240).root;
        HtmlElement row = child(child(root, 0, "table"), 0, "tr");
        a = child(row, 0, "td");
        b = child(row, 1, "td");
        // Both columns must still get positive, ordered widths within the 240, which fails if the
        // product overflows.
        assertTrue(a.right - a.left > 60 && b.left > a.right && b.right <= 240);
    }

    private static HtmlElement child(HtmlElement parent, int i, String tag) {
        // Fails with an index error, not an assertion, when the parent has fewer children.
        HtmlElement e = (HtmlElement) parent.children.elementAt(i);
        if (tag != null) {
            assertEquals(tag + " at " + i, TagTable.tagId(tag), e.type);
        }
        return e;
    }

    private static String text(HtmlElement parent, int i) {
        return child(parent, i, null).text;
    }
}
