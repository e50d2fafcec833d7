package unnamed;

import java.util.Vector;

/**
 * Builds XmlElement trees from the tokenizer's events. Each element closed at the top level is
 * handed to onElement; top-level iq, message and presence elements are built as the stanza
 * classes, so that receivers can tell them apart with instanceof.
 */
public abstract class CacheBase implements MessageHandler {

    /** The element being built; null between top-level elements */
    protected XmlElement currentElement;

    /**
     * Receives each finished top-level element.
     */
    protected abstract void onElement(XmlElement element);

    /**
     * Opens a child of the current element, or a new top-level element. Returns true for a vCard
     * BINVAL, whose base64 text the tokenizer then delivers decoded through binaryData.
     */
    public boolean onTag(String tag, Vector attributes) {
        // Only top-level iq, message and presence elements become stanza classes; the same names
        // nested inside another element stay plain XmlElement.
        XmlElement parent = this.currentElement;
        XmlElement element;
        if (parent != null) {
            element = new XmlElement(tag, parent, attributes);
            parent.addChild(element);
        } else if (tag.equals("iq")) {
            element = new IqPacket(null, attributes);
        } else if (tag.equals("message")) {
            element = new IqMessage(null, attributes);
        } else if (tag.equals("presence")) {
            element = new PresenceStanza(null, attributes);
        } else {
            element = new XmlElement(tag, null, attributes);
        }

        this.currentElement = element;
        // BINVAL counts at any depth.
        return tag.equals("BINVAL");
    }

    /**
     * Closes the current element; a closed top-level element goes to onElement.
     */
    public void onEndTag(String tag) throws ProtocolException {
        XmlElement element = this.currentElement;
        // The end tag's name is not compared: it closes whatever element is current. An end tag
        // with nothing open is ignored.
        if (element != null) {
            this.currentElement = element.parent;
            if (element.parent == null) {
                onElement(element);
            }
        }
    }

    public final boolean startElement(String tag, Vector attributes) {
        return onTag(tag, attributes);
    }

    public final void endElement(String tag) throws ProtocolException {
        onEndTag(tag);
    }

    /**
     * Text may come in several pieces; they are joined. Text outside any element is dropped.
     */
    public final void characters(String text) {
        XmlElement element = this.currentElement;
        if (element != null && text != null) {
            element.text = element.text == null ? text : element.text + text;
        }
    }

    /**
     * Decoded binary content (such as a vCard BINVAL) becomes a byte[] child of the current
     * element.
     */
    public final void binaryData(byte[] data) {
        XmlElement element = this.currentElement;
        if (element != null && data != null) {
            // The bytes sit among the element children, so code walking children must check each
            // child's type, as ErrorFormatter.parse does.
            element.addChild(data);
        }
    }
}
