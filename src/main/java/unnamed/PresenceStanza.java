package unnamed;

import java.util.Vector;

/**
 * A presence stanza: this client's own status, a subscription request or answer, or a presence
 * received from a contact, whose parsed state the roster keeps in the public fields.
 */
public final class PresenceStanza extends XmlElement {
    /** The status line built for display from the received presence. */
    public StringBuffer statusText;
    /** The presence code: 0 online, 2 away, 4 dnd, 5 offline, negative for subscriptions. */
    public int presence;
    /** The status message shown for the received presence. */
    public String status;

    /**
     * Used when parsing a received presence; the public fields stay unset until the roster fills
     * them.
     */
    public PresenceStanza(XmlElement parent, Vector attributes) {
        super("presence", parent, attributes);
    }

    /** A subscription presence, e.g. type "subscribe" or "subscribed". */
    public PresenceStanza(String to, String type) {
        // Carries only the to and type attributes, with no show, status or priority child.
        super("presence");
        setAttribute("to", to);
        setAttribute("type", type);
    }

    /**
     * Own presence: show 0 is online, 1 chat, 2 away, 3 xa, 4 dnd and 5 unavailable. The resource
     * is already bound to the stream, so it is not sent again.
     */
    public PresenceStanza(int show, String status, int priority, String resource) {
        // Show 0 and any value outside 1..5 add no show child, so the presence reads as online.
        super("presence");
        switch (show) {
            case 1:
                createChild("show", "chat");
                break;
            case 2:
                createChild("show", "away");
                break;
            case 3:
                createChild("show", "xa");
                break;
            case 4:
                createChild("show", "dnd");
                break;
            case 5:
                // Unavailable is sent as a type attribute, not a show child.
                setAttribute("type", "unavailable");
                break;
            default:
                break;
        }
        // A null or empty status adds no status child.
        if (status != null && status.length() > 0) {
            createChild("status", status);
        }
        // An unavailable presence carries no priority child.
        if (show != 5) {
            createChild("priority", String.valueOf(priority));
        }
    }

    public final void setTo(String to) {
        setAttribute("to", to);
    }

    /** The priority child's value, 0 when missing or not a number. */
    public final int getPriority() {
        // A missing child gives "", and "" or any non-numeric text makes parseInt throw, which
        // yields 0.
        try {
            return Integer.parseInt(getChildText("priority").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The status child's text, "" when missing. */
    public final String getStatusMessage() {
        return getChildText("status");
    }

    /** The label for a show value or for "unavailable". */
    public static String presenceLabel(String show) {
        if ("online".equals(show)) {
            return "В сети";
        } else if ("chat".equals(show)) {
            return "Готов поболтать";
        } else if ("away".equals(show)) {
            return "Отошёл";
        } else if ("xa".equals(show)) {
            return "Давно отошёл";
        } else if ("dnd".equals(show)) {
            return "Не беспокоить";
        } else if ("unavailable".equals(show)) {
            return "Не в сети";
        }
        // An unknown value is returned unchanged, so the raw show value is displayed.
        return show;
    }
}
