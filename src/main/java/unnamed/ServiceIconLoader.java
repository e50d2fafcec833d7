/*
 * Downloads a service-icon description over HTTP and parses it with a callback tokenizer. When its
 * revision is newer than the sprite cache version, it fetches the 16-pixel icon image and loads it
 * with the icon list into SpriteCache. Parsing state lives in static fields shared by parseXml()
 * and the startElement, characters and endElement callbacks; parseXml() resets that state before
 * each run and clears it afterwards. accept() clears the singleton at its end, so the next
 * getInstance() makes a new loader and a new HTTP client.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ServiceIconLoader implements ResultCallback, MessageHandler {

    /**
     * Replaced by every new loader that getInstance() creates.
     */
    private static HttpClient httpClient;

    private static ServiceIconLoader instance;

    // States

    private static int parseState;

    // Buffers for parse

    private static StringBuffer revBuffer;

    private static StringBuffer img16Buffer;

    private static StringBuffer img32Buffer;

    private static Vector iconList;

    private static ServiceIcon currentIcon;

    public static synchronized ServiceIconLoader getInstance() {
        ServiceIconLoader loader = instance;
        if (loader == null)
            loader = instance = new ServiceIconLoader();
        return loader;
    }

    private ServiceIconLoader() {
        httpClient = new HttpClient();
    }

    public final void accept(Object object) {
        // Skipped on low-memory devices; the singleton is still cleared.
        if (!DeviceInfo.lowMemory) {
            try {
                // restore when no version is loaded
                if (SpriteCache.getVersion() < 0)
                    SpriteCache.restore();

                // load data from server
                String uri = "http://mail.yandex.ru/api/service_icons";
                byte[] bytes = httpClient.fetch(uri);

                // parse content to hash:
                Hashtable items = parseXml(new String(bytes, "UTF-8"));

                // The revision text is parsed with 1 given as the alternative value.
                int rev = HtmlDocument.parseIntOr((String) items.get("rev"), 1);

                String url16 = (String) items.get("img16");

                // update revision only if it differ (greater value)
                if (rev > SpriteCache.getVersion()) {
                    // create vector with icons data from hashtable
                    Vector iconsList = new Vector();

                    // Only a newer revision triggers this download; any exception from the fetches
                    // through the load is swallowed.
                    byte[] icons16px = httpClient.fetch(url16);

                    // Icons sit under the keys icon0, icon1 and so on; Hashtable key order is not
                    // defined, so each icon's position field carries its order.
                    Enumeration items_en = items.keys();
                    while (items_en.hasMoreElements()) {
                        String key = (String) items_en.nextElement();
                        if (key.startsWith("icon"))
                            iconsList.addElement((ServiceIcon) items.get(key));
                    }

                    // update sprite
                    SpriteCache.load(rev, iconsList, icons16px);
                }
            } catch (Throwable error) {
                // just ignore all errors
            }
        }

        instance = null;
    }

    private static synchronized Hashtable parseXml(String text) {
        Hashtable result = new Hashtable();
        parseState = 0;

        // The singleton receives the callbacks; the buffer size is twice the text length.
        HtmlTokenizer parser = new HtmlTokenizer(instance, text.length() << 1);
        try {
            // An error stops parsing but keeps everything read up to that point.
            parser.parse(new StringCharReader(text), false);
            parser.finish();
        } catch (Exception exception) {
            // just ignore, since we need all that we read before exceptions
        }

        // fill result with data that we have parsed
        result.put("rev", revBuffer == null ? "" : revBuffer.toString());
        // A tag that never appeared gives an empty string.
        result.put("img16", img16Buffer == null ? "" : img16Buffer.toString());
        result.put("img32", img32Buffer == null ? "" : img32Buffer.toString());

        // fill result with final icons data
        for (int i = 0; i < iconList.size(); i++) {
            Object o = iconList.elementAt(i);
            result.put("icon" + i, o);
        }

        // Clearing the buffers keeps a later parse from reusing stale data.
        img32Buffer = null;
        img16Buffer = null;
        revBuffer = null;
        iconList = null;
        currentIcon = null;

        return result;
    }

    public final boolean startElement(String name, Vector attributes) {
        // The root element is ignored. Each known tag sets the state that routes the text after
        // it, while icons only opens a new list.
        if (!name.equals("yamail")) {
            if (name.equals("rev")) {
                parseState = 2;
                revBuffer = new StringBuffer();
            } else if (name.equals("img16")) {
                parseState = 3;
                img16Buffer = new StringBuffer();
            } else if (name.equals("img32")) {
                parseState = 4;
                img32Buffer = new StringBuffer();
            } else if (name.equals("icons")) {
                iconList = new Vector();
            } else if (name.equals("item")) {
                parseState = 6;
                currentIcon = new ServiceIcon();
                // Name and pos come from attributes; a pos that does not parse is given 0 as the
                // alternative value.
                String icnName = HtmlTokenizer.findAttribute("name", attributes);
                String icnPos = HtmlTokenizer.findAttribute("pos", attributes);
                currentIcon.name = icnName;
                currentIcon.position = HtmlDocument.parseIntOr(icnPos, 0);
            }
        }
        return false;
    }

    public final void endElement(String name) {
        // Any closing tag returns to state 0, so text outside the tracked elements is dropped.
        parseState = 0;
    }

    public final void characters(String text) {
        switch (parseState) {
        case 2:
            if (revBuffer != null)
                revBuffer.append(text);
            break;

        case 3:
            if (img16Buffer != null)
                img16Buffer.append(text);
            break;

        case 4:
            if (img32Buffer != null)
                img32Buffer.append(text);
            break;

        case 6:
            // An item is added to the list when its text arrives, and that text becomes its URL.
            if (currentIcon != null) {
                currentIcon.iconUrl = text;
                iconList.addElement(currentIcon);
            }
            break;
        default:
            break;
        }
    }

    public final void binaryData(byte[] data) {
    }
}
