/*
 * Compile stand-in for the JSR 120 (Wireless Messaging API) TextMessage, which no served package
 * holds. Only the members the program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
