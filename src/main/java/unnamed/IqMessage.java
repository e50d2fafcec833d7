package unnamed;

import java.util.Vector;

/**
 * A message stanza, the counterpart of IqPacket for {@code <message>}.
 */
public final class IqMessage extends XmlElement {
    public IqMessage(XmlElement parent, Vector attributes) {
        super("message", parent, attributes);
    }

    public IqMessage(String to) {
        super("message");
        setAttribute("to", to);
    }

    /** A chat message; a null body or subject is left out. */
    public IqMessage(String to, String body, String subject) {
        // this(to) sets the recipient. The subject is created before the body, so it comes first
        // among the children.
        this(to);
        setAttribute("type", "chat");
        if (subject != null) {
            createChild("subject", subject);
        }
        if (body != null) {
            createChild("body", body);
        }
    }

    public final void setBody(String body) {
        XmlElement child = getChild("body");
        if (child == null) {
            createChild("body", body);
        } else {
            // An existing body only has its text replaced, so this method never adds a second body
            // child.
            child.text = body;
        }
    }

    /**
     * The other party of a message whose sender is this account: its recipient.
     */
    public final String getTo() {
        return getAttribute("to");
    }

    /**
     * A link sent out of band (XEP-0066) that the body does not already hold, on a line of its
     * own; otherwise null.
     */
    public final String getTextSuffix() {
        XmlElement oob = findChild("x", "jabber:x:oob");
        if (oob == null) {
            return null;
        }
        String url = oob.getChildText("url").trim();
        // An empty url gives no suffix, and neither does a url the body text already contains, so
        // the link is not shown twice.
        if (url.length() == 0 || getChildText("body").indexOf(url) >= 0) {
            return null;
        }
        return "\n" + url;
    }

    /** The delayed-delivery stamp (XEP-0203) in milliseconds, 0 when there is none. */
    public final long getTimestamp() {
        XmlElement delay = findChild("delay", "urn:xmpp:delay");
        if (delay == null || delay.getAttribute("stamp") == null) {
            return 0;
        }
        try {
            return WapTextUtils.parseDateMillis(delay.getAttribute("stamp"));
        } catch (Exception e) {
            return 0;
        }
    }
}
