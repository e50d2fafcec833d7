package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message through JSR 120. It is a class of its own so that a phone without JSR 120
 * fails only here, when sendSms calls it, and WapTextUtils still loads.
 */
final class SmsSender {

    private SmsSender() {
    }

    /**
     * A SecurityException from open or send reaches sendSms, which turns it into status 1.
     */
    static void send(String phone, String text) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + phone);
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } finally {
            // The connection is closed even when newMessage or send throws.
            connection.close();
        }
    }
}
