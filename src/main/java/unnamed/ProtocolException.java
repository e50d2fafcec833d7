package unnamed;

/**
 * Checked exception carrying a message, thrown by MessageHandler.endElement.
 */
public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
