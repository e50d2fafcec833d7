/*
 * Builds iq stanzas, either by wrapping an existing element with its children or from a target, a
 * type code and an id.
 */
package unnamed;

import java.util.Vector;

public final class IqPacket extends XmlElement {
    public IqPacket( XmlElement source, Vector children ) {
        super( "iq", source, children );
    }

    public IqPacket( String to, int type, String id ) {
        super( "iq" );
        this.setAttribute( "to", to );
        String typeName;
        // Type 0 gives set, 1 gives get, and any other value gives result.
        switch ( type ) {
            case 0:
                typeName = "set";
                break;
            case 1:
                typeName = "get";
                break;
            default:
                typeName = "result";
                break;
        }

        this.setAttribute( "type", typeName );
        this.setAttribute( "id", id );
    }
}
