/*
 * Answers service-discovery info requests. rank returns 1 after it queues a reply to an iq get
 * that carries a disco#info query, and 0 for anything else, leaving that stanza to other handlers.
 * A query with a node attribute is answered only when the node starts with the fixed prefix.
 */
package unnamed;

public final class DiscoInfoHandler implements RankFunction {
    /**
     * Feature namespaces advertised in every reply, one feature element each.
     */
    private static final String[] FEATURES = new String[]{"http://jabber.org/protocol/chatstates", "http://jabber.org/protocol/disco#info", "jabber:iq:time", "jabber:iq:version", "jabber:x:data", "urn:xmpp:ping", "urn:xmpp:receipts", "urn:xmpp:time"};

    public final int rank( XmlElement stanza ) {
        if ( !( stanza instanceof IqPacket ) ) {
            return 0;
        } else if ( !stanza.getAttribute( "type" ).equals( "get" ) ) {
            return 0;
        } else {
            XmlElement query;
            if ( ( query = stanza.findChild( "query", "http://jabber.org/protocol/disco#info" ) ) == null ) {
                return 0;
            } else {
                String node;
                if ( ( node = query.getAttribute( "node" ) ) != null && !node.startsWith( "http://md.ya.ru/ymail" ) ) {
                    return 0;
                } else {
                    // Type 2 becomes result in IqPacket. The reply goes to the sender with the
                    // same id, and the received query element itself is reused and extended as the
                    // payload.
                    IqPacket response = new IqPacket( stanza.getAttribute( "from" ), 2, stanza.getAttribute( "id" ) );
                    response.addChild( query );
                    XmlElement identity = query.createChild( "identity", ( String ) null );
                    identity.setAttribute( "category", "client" );
                    identity.setAttribute( "type", "phone" );
                    identity.setAttribute( "name", "Яндекс.Почта" );

                    for ( int i = 0; i < FEATURES.length; ++i ) {
                        ( query.createChild( "feature", ( String ) null ) ).setAttribute( "var", FEATURES[i] );
                    }

                    RequestQueue.enqueue( MainController.xmppSession, response, true );
                    return 1;
                }
            }
        }
    }
}
