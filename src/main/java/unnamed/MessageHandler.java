package unnamed;

import java.util.Vector;

/**
 * Receives the tokenizer's events: start and end tags, text, and decoded binary content.
 */
public interface MessageHandler {
    boolean startElement(String tagName, Vector attributes);

    void endElement(String tagName) throws ProtocolException;

    void characters(String text);

    void binaryData(byte[] data);
}
