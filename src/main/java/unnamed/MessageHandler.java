package unnamed;

import java.util.Vector;

/**
 * Methods for commands with arguments, validation, sending text and receiving raw bytes.
 */
public interface MessageHandler {
    boolean processCommand(String tagName, Vector attributes);

    void validate(String tagName) throws ProtocolException;

    void sendText(String text);

    void receiveData(byte[] data);
}
