package unnamed;

/**
 * Takes incoming presence stanzas and hands them to the roster screen, which updates the
 * contacts' status and handles subscription requests.
 */
public final class PresenceHandler implements RankFunction {
    /**
     * Anything that is not a presence stanza ranks 0, so this handler does not take it.
     */
    public final int rank(XmlElement stanza) {
        if (!(stanza instanceof PresenceStanza)) {
            return 0;
        }
        // The rank is whatever the main controller returns for the stanza.
        return MainController.getInstance().handleElement(stanza);
    }
}
