/*
 * Emulator-side stand-in: a text message made by SmsConnection (JSR 120 TextMessage).
 * Not part of the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

final class SmsTextMessage implements TextMessage {

    private String address;
    private String text;
    private Date timestamp;

    SmsTextMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long time) {
        timestamp = new Date(time);
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String data) {
        text = data;
    }
}
