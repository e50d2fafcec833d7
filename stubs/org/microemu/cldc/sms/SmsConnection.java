/*
 * Emulator-side stand-in: the MessageConnection behind sms:// (see Connection). A client
 * connection ("sms://+79990000000[:port]") gives new messages its own address; a server
 * connection ("sms://:port") sends only messages given an address. Sending records the message
 * (SmsLog); receiving is not offered. Not part of the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

final class SmsConnection implements MessageConnection {

    static final String PROTOCOL = "sms://";

    private final String address;
    private boolean closed;

    SmsConnection(String url) {
        String rest = url.substring(PROTOCOL.length());
        // "sms://:5000" listens; "sms://+7999..." (with or without a port) sends to a number.
        this.address = rest.startsWith(":") ? null : url;
    }

    public Message newMessage(String type) {
        // Binary and multipart types, valid in JSR 120, are refused here.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("the sms stand-in makes text messages only: "
                    + type);
        }
        return new SmsTextMessage(address);
    }

    public Message newMessage(String type, String address) {
        Message msg = newMessage(type);
        ((SmsTextMessage) msg).setAddress(address);
        return msg;
    }

    public void send(Message msg) throws IOException {
        if (msg == null) {
            throw new NullPointerException("message");
        }
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof SmsTextMessage)) {
            throw new IllegalArgumentException("not a message of this connection");
        }
        SmsTextMessage text = (SmsTextMessage) msg;
        if (text.getAddress() == null) {
            throw new IllegalArgumentException("message without address");
        }
        text.setTimestamp(System.currentTimeMillis());
        SmsLog.record(text.getAddress(), text.getPayloadText());
    }

    public void close() throws IOException {
        closed = true;
    }
}
