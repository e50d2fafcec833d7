package unnamed;

/**
 * An XMPP error: the condition of a stanza &lt;error&gt;, a SASL &lt;failure&gt; or a
 * &lt;stream:error&gt;, its type and its text.
 */
public final class ErrorFormatter {
    /**
     * Condition names by code; code 0 is no condition. The stanza conditions come first, then the
     * SASL and stream conditions that are not among them.
     */
    private static final String[] CONDITIONS = {
            null,
            "bad-request", "conflict", "feature-not-implemented", "forbidden", "gone",
            "internal-server-error", "item-not-found", "jid-malformed", "not-acceptable",
            "not-allowed", "not-authorized", "payment-required", "recipient-unavailable",
            "redirect", "registration-required", "remote-server-not-found",
            "remote-server-timeout", "resource-constraint", "service-unavailable",
            "subscription-required", "undefined-condition", "unexpected-request",
            "aborted", "incorrect-encoding", "invalid-authzid", "invalid-mechanism",
            "mechanism-too-weak", "temporary-auth-failure",
            "bad-format", "bad-namespace-prefix", "connection-timeout", "host-gone",
            "host-unknown", "improper-addressing", "invalid-from", "invalid-id",
            "invalid-namespace", "invalid-xml", "policy-violation", "remote-connection-failed",
            "restricted-xml", "see-other-host", "system-shutdown", "unsupported-encoding",
            "unsupported-stanza-type", "unsupported-version", "xml-not-well-formed"};

    /**
     * Default error type of the stanza conditions (1 modify, 2 cancel, 3 auth, 4 wait).
     */
    private static final int[] DEFAULT_TYPES = {
            0, 1, 2, 2, 3, 1, 4, 2, 1, 1, 2, 3, 3, 4, 1, 3, 2, 4, 4, 2, 3, 2, 4};

    private static final String[] TYPES = {"modify", "cancel", "auth", "wait"};

    public int code;
    public int errorType;
    public String condition;
    public String text;

    public ErrorFormatter(int code, String text) {
        // Codes outside the table become 21, undefined-condition.
        if (code < 0 || code >= CONDITIONS.length) {
            code = 21;
        }
        this.code = code;
        this.condition = CONDITIONS[code];
        // Only the stanza conditions (codes up to 22) have a default type; the SASL and stream
        // conditions get 2, cancel.
        this.errorType = code < DEFAULT_TYPES.length ? DEFAULT_TYPES[code] : 2;
        this.text = text;
    }

    /**
     * Reads an &lt;error&gt;, &lt;failure&gt; or &lt;stream:error&gt; element: its child named
     * "text" gives the text, any other child element the condition, and a "type" attribute
     * overrides the condition's default type.
     */
    public static ErrorFormatter parse(XmlElement element, String ns) {
        // Without a recognised condition child, the code stays 21, undefined-condition.
        int code = 21;
        String text = null;
        String type = null;
        if (element != null) {
            type = element.getAttribute("type");
            if (element.children != null) {
                for (int i = 0; i < element.children.size(); i++) {
                    Object child = element.children.elementAt(i);
                    if (!(child instanceof XmlElement)) {
                        continue;
                    }
                    XmlElement el = (XmlElement) child;
                    String xmlns = el.getAttribute("xmlns");
                    // Children without xmlns are always accepted; with ns null, any namespace is
                    // accepted.
                    if (xmlns != null && ns != null && !xmlns.equals(ns)) {
                        continue;
                    }
                    if (el.name.equals("text")) {
                        text = el.getText();
                    } else {
                        // With several condition children the last one wins; an unknown name gives
                        // 21.
                        code = codeOf(el.name);
                    }
                }
            }
        }
        ErrorFormatter error = new ErrorFormatter(code, text);
        // TYPES[i] is type i + 1, so "auth" gives 3. An unknown type string keeps the default.
        for (int i = 0; type != null && i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                error.errorType = i + 1;
            }
        }
        return error;
    }

    /**
     * The error carried by a stanza, from its &lt;error&gt; child.
     */
    public static ErrorFormatter format(XmlElement stanza) {
        // A stanza without an error child still yields undefined-condition.
        return parse(stanza == null ? null : stanza.getChild("error"), "urn:ietf:params:xml:ns:xmpp-stanzas");
    }

    private static int codeOf(String name) {
        // Starts at 1 to skip the null entry of code 0.
        for (int i = 1; i < CONDITIONS.length; i++) {
            if (CONDITIONS[i].equals(name)) {
                return i;
            }
        }
        return 21;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Gives "condition: text", either part alone, or "" when both are missing.
        sb.append(condition == null ? "" : condition);
        if (text != null && text.length() > 0) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(text);
        }
        return sb.toString();
    }
}
