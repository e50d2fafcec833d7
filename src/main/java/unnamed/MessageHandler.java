package unnamed;

import java.util.Vector;

/**
 * Methods for commands with arguments, validation, sending text and receiving raw bytes.
 */
public interface MessageHandler {
    boolean processCommand(String str, Vector vector);

    void validate(String str) throws ProtocolException;

    void sendText(String str);

    void receiveData(byte[] bArr);
}
