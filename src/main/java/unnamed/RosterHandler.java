package unnamed;

/**
 * Takes roster pushes (an iq set with a jabber:iq:roster query) and hands them to the roster
 * screen, which updates its contacts and acknowledges the push.
 */
public final class RosterHandler implements RankFunction {
    public final int rank(XmlElement stanza) {
        // Only an iq of type set with a roster query ranks above 0; a get, a result, or an iq
        // without that query is not taken.
        if (!(stanza instanceof IqPacket) || !"set".equals(stanza.getType())
                || stanza.findChild("query", "jabber:iq:roster") == null) {
            return 0;
        }
        return MainController.getInstance().handleElement(stanza);
    }
}
