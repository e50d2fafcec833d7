/*
 * Compile stand-in for the JSR 120 (Wireless Messaging API) MessageConnection, which no served
 * package holds. Only the members the program calls.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
