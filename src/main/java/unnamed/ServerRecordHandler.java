/*
 * Collects the connection server from a parsed server list. Among "server" elements it keeps the
 * host and port with the lowest priority value, and a nonzero error attribute on "xmppinfo" sets
 * hasError.
 */
package unnamed;

import java.util.Vector;

public final class ServerRecordHandler implements MessageHandler {
    public String host;
    public int port = 5222;
    public boolean hasError = false;
    private int priority = 2147483647;

    public final boolean startElement(String tag, Vector params) {
        if (tag.equals("server")) {
            String host = HtmlTokenizer.findAttribute("host", params);
            int port = 5222;

            try {
                port = Integer.parseInt(HtmlTokenizer.findAttribute("port", params));
            } catch (Exception e) {
            }

            // A missing or unparsable priority stays Integer.MAX_VALUE, which still wins while no
            // lower value has been seen; the port likewise defaults to 5222.
            int priority = 2147483647;

            try {
                priority = Integer.parseInt(HtmlTokenizer.findAttribute("priority", params));
            } catch (Exception e) {
            }

            // keep the server with the lowest priority value
            if (priority <= this.priority) {
                // Because the test is <=, a tie goes to the later element; priorities 10 then 5
                // keep the second server.
                this.priority = priority;
                this.port = port;
                this.host = host;
            }
        } else if (tag.equals("xmppinfo")) {
            try {
                this.hasError = Integer.parseInt(HtmlTokenizer.findAttribute("error", params)) != 0;
            } catch (Exception e) {
            }
        }

        return false;
    }

    public final void endElement(String tag) {
    }

    public final void characters(String text) {
    }

    public final void binaryData(byte[] data) {
    }
}
