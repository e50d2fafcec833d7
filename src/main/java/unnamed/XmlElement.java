/*
 * In-memory XML tree used to build and query elements and serialise them back to markup. Each
 * element keeps its name, optional text, a lazily created children Vector, and a flat attributes
 * Vector of alternating name and value strings. setAttribute maintains that pair list, and writeTo
 * walks it in steps of two. Lookups scan children in insertion order, with a null name or
 * namespace acting as a wildcard; the namespace is the xmlns attribute. toString serialises
 * recursively through writeTo and escapeText.
 */
package unnamed;

import java.util.Vector;

/**
 * XML element node with attributes, text and child elements.
 */
public class XmlElement {
    public boolean dirty;

    /**
     * Set by createChild; the one-argument constructor leaves it null.
     */
    public XmlElement parent;
    // Flat list of attribute name/value pairs
    private Vector attributes;
    public final String name;

    /**
     * Null means no text; getText turns it into an empty string and writeTo writes nothing for it.
     */
    public String text;
    public Vector children;

    public XmlElement(String name) {
        this(name, null, null);
    }

    public XmlElement(String name, XmlElement parent, Vector attributes) {
        this.parent = parent;
        // The given Vector is stored by reference and must already hold name/value pairs in
        // alternating slots.
        this.attributes = attributes;
        this.name = name;
    }

    public final void addChild(Object child) {
        if (children == null) {
            children = new Vector();
        }
        // Once 400 children are held, further adds are dropped without any signal.
        if (children.size() < 400) {
            children.addElement(child);
        }
    }

    public final XmlElement createChild(String name, String text) {
        XmlElement child = new XmlElement(name, this, null);
        if (text != null) {
            child.text = text;
        }
        addChild(child);
        return child;
    }

    public final XmlElement createNamespacedChild(String localName, String namespace) {
        // The child is added first and xmlns set afterwards, so it is already in this element's
        // children when the namespace is applied.
        XmlElement child = createChild(localName, null);
        child.setAttribute("xmlns", namespace);
        return child;
    }

    public final String getText() {
        return text == null ? "" : text.toString();
    }

    public final String getType() {
        return getAttribute("type");
    }

    public final boolean isNamespace(String reqNamespace) {
        // A missing xmlns gives false, and so does a null reqNamespace, since equals(null) is
        // false.
        String actualNS = getAttribute("xmlns");
        if (actualNS == null) {
            return false;
        } else {
            return actualNS.equals(reqNamespace);
        }
    }

    public final XmlElement findChild(String name, String namespace) {
        if (children == null) {
            return null;
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            // e.g. findChild("query", null) returns the first child named query in any namespace;
            // findChild(null, ns) returns the first child whose xmlns equals ns.
            if ((name == null || name.equals(child.name))
                    && (namespace == null || child.isNamespace(namespace))) {
                return child;
            }
        }
        return null;
    }

    public final Vector findChildren(String name, String namespace) {
        // Returns an empty Vector, not null, when nothing matches.
        Vector result = new Vector();
        if (children == null) {
            return result;
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            if ((name == null || name.equals(child.name))
                    && (namespace == null || child.isNamespace(namespace))) {
                result.addElement(child);
            }
        }
        return result;
    }

    public final void setNamespace(String val) {
        setAttribute("xmlns", val);
    }

    public final String getAttribute(String name) {
        return HtmlTokenizer.findAttribute(name, attributes);
    }

    public final void setAttribute(String key, String value) {
        // A null key is ignored.
        if (key == null) {
            return;
        }
        if (attributes == null) {
            attributes = new Vector();
        }

        int count = attributes.size();
        // Steps by two so that only name slots are compared; matching is case-sensitive.
        for (int i = 0; i < count; i += 2) {
            if (((String) attributes.elementAt(i)).equals(key)) {
                if (value != null) {
                    attributes.setElementAt(value, i + 1);
                } else {
                    // Remove the name/value pair
                    attributes.removeElementAt(i);
                    // The second removal at the same index takes out the value, which has shifted
                    // into the name's slot.
                    attributes.removeElementAt(i);
                }
                return;
            }
        }
        // An unknown key with a null value has nothing to remove and adds nothing.
        if (value == null) {
            return;
        }
        attributes.addElement(key);
        attributes.addElement(value);
    }

    public final XmlElement getChild(String name) {
        if (children == null) {
            return null;
        }
        // Matches by name only, ignoring namespace; any exception during the scan is turned into
        // null.
        try {
            int count = children.size();
            for (int i = 0; i < count; i++) {
                XmlElement child = (XmlElement) children.elementAt(i);
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public final XmlElement findChildByText(String text) {
        if (children == null) {
            return null;
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            // Compares against getText, so searching for an empty string also finds a child whose
            // text is null.
            if (text.equals(child.getText())) {
                return child;
            }
        }
        return null;
    }

    public final String getChildText(String name) {
        try {
            // A missing child makes getChild return null and the next call throw; the catch turns
            // that into an empty string.
            XmlElement child = getChild(name);
            return child.getText();
        } catch (Exception e) {
            return "";
        }
    }

    private static void escapeText(CharBuilder sb, String text) {
        if (text == null) {
            return;
        }

        char ch;
        int len = text.length();

        for (int i = 0; i < len; i++) {
            // Replaces the five markup-significant characters with entities and copies every other
            // character unchanged.
            switch (ch = text.charAt(i)) {
                case '<':
                    sb.appendString("&lt;");
                    break;
                case '>':
                    sb.appendString("&gt;");
                    break;
                case '&':
                    sb.appendString("&amp;");
                    break;
                case '"':
                    sb.appendString("&quot;");
                    break;
                case '\'':
                    sb.appendString("&apos;");
                    break;
                default:
                    sb.appendChar(ch);
                    break;
            }
        }
    }

    public final String toString() {
        // 300 is only the initial capacity of the builder.
        CharBuilder sb = new CharBuilder(300);
        writeTo(this, sb);
        return sb.toString();
    }

    public static void writeTo(XmlElement element, CharBuilder sb) {
        sb.appendChar('<');
        sb.appendString(element.name);
        if (element.attributes != null) {
            String key, value;
            Vector vec = element.attributes;
            for (int i = 0, size = vec.size(); i < size; ) {
                key = (String) vec.elementAt(i);
                value = (String) vec.elementAt(i + 1);
                i += 2;

                // Keys are written as stored; only values are escaped.
                sb.appendChar(' ');
                sb.appendString(key);
                sb.appendString("=\"");
                escapeText(sb, value);
                sb.appendChar('"');
            }
        }
        // e.g. an element "a" with neither text nor children gives <a/>; with text "x<y" it gives
        // <a>x&lt;y</a>.
        if (element.text == null && element.children == null) {
            sb.appendString("/>");
            return;
        }
        sb.appendChar('>');
        // Text is written before any children, so mixed content always serialises text first.
        escapeText(sb, element.text);
        if (element.children != null) {
            Vector vec = element.children;

            Object o;
            int i = 0, size = vec.size();
            for (; i < size; i++) {
                // Children that are not XmlElement are skipped in the output.
                if ((o = vec.elementAt(i)) instanceof XmlElement) {
                    writeTo((XmlElement) o, sb);
                }
            }
        }
        sb.appendString("</");
        sb.appendString(element.name);
        sb.appendChar('>');
    }
}
