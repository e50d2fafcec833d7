/*
 * Saves an XmlElement as serialized text through CacheManager and rebuilds it by running
 * HtmlTokenizer over that text, with this object as the callback target. The parser reports an
 * element through onElement, which keeps it in pending for load to pick up. A loaded element is
 * tagged with a "cached" attribute, so save skips writing it back.
 */
package unnamed;

public final class ObjectCache extends CacheBase {
    private static ObjectCache instance;
    private XmlElement pending;

    public static synchronized ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }
        return instance;
    }

    private ObjectCache() {
    }

    public static void save(String key, XmlElement element, boolean persistent) {
        // Elements that came from the cache carry the attribute and are not stored again.
        if (element.getAttribute("cached") == null) {
            CharBuilder sb = new CharBuilder(2048);
            XmlElement.writeTo(element, sb);
            String text = sb.toString();
            CacheManager.getInstance().saveText(key, text, persistent);
        }
    }

    protected final void onElement(XmlElement target) {
        // If several elements are reported during one parse, load returns the last one.
        this.pending = target;
    }

    public final XmlElement load(String key) {
        String text;
        try {
            text = CacheManager.getInstance().loadText(key);
            if (text == null) {
                return null;
            }
            new HtmlTokenizer(this, text.length()).parse(new StringCharReader(text), false);
            XmlElement result = this.pending;
            // pending is cleared after each parse, and on any failure, so that a later load cannot
            // return a stale element. Any parse failure returns null.
            this.pending = null;
            if (result != null) {
                result.setAttribute("cached", "1");
            }
            return result;
        } catch (Throwable th) {
            this.pending = null;
            new StringBuffer().append("cache err ").append(th);
            return null;
        }
    }
}
