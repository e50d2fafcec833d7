package unnamed;

/**
 * Answers disco#items get requests sent to this client, as DiscoInfoHandler does for disco#info:
 * the client offers no items, so the reply holds the request's query with no item. A
 * urn:xmpp:ping get, which DiscoInfoHandler advertises, is answered with an empty result too.
 */
public final class ItemsHandler implements RankFunction {

    /**
     * Returns 1 when the stanza was answered, 0 to let other handlers try it.
     */
    public final int rank(XmlElement stanza) {
        if (!(stanza instanceof IqPacket) || !"get".equals(stanza.getAttribute("type"))) {
            return 0;
        }

        XmlElement query = stanza.findChild("query", "http://jabber.org/protocol/disco#items");
        // Any other get, such as disco#info, returns 0 and is left to the other handlers.
        if (query == null && stanza.findChild("ping", "urn:xmpp:ping") == null) {
            return 0;
        }

        // The reply goes back to the request's sender and carries its id, so the sender can match
        // it to its request.
        IqPacket response = new IqPacket(stanza.getAttribute("from"), 2, stanza.getAttribute("id"));
        if (query != null) {
            // The request's own query element, with its node if any, is the (empty) item list.
            response.addChild(query);
        }

        RequestQueue.enqueue(MainController.xmppSession, response, true);
        return 1;
    }
}
