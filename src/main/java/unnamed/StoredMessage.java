/*
 * Holds one mail message and writes it to, or reads it from, a data stream in a fixed order:
 * string headers, flags, timestamp, kind, bodies, metadata, then length-prefixed attachments.
 * readFrom() must read exactly what writeTo() writes, field for field. Setters turn null into
 * empty strings. getKey() returns 0 for every pair, so ordering through KeyProvider treats all
 * messages as equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StoredMessage implements KeyProvider {

    /** Message text */
    public String text;

    public String htmlText;

    /** Message meta data */
    public XmlElement meta;

    public String subject = "";

    /** Sender address */
    public String from = "";

    /** Recipient; "no_address" is stored as empty */
    public String to = "";

    public String cc = "";

    public String bcc = "";

    /** Message <reply-to> header */
    public String replyTo = "";

    public boolean read;

    public long timestamp;

    /** Status text shown in the outbox list in place of the date; null shows the date */
    public String preview;

    public String quote;

    /**
     * Only the two stream methods write and read it.
     */
    private boolean flagged = false;

    public boolean saved;

    public byte kind;

    /**
     * Local storage ID
     */
    public final int localId;

    /** 1 when marked, 0 otherwise */
    public byte marked = 0;

    /** Email attachments */
    public Vector attachments;

    public String sortKey = "";

    public StoredMessage(int localId) {
        this.localId = localId;
        this.kind = 0;
    }

    public final int getKey(final Object object) {
        return 0;
    }

    /**
     * Header fields and sortKey go through writeUTF unchanged, so they must be non-null and must
     * each encode to at most 65535 bytes; bodies and meta are written as empty strings when null.
     */
    public static void writeTo(final StoredMessage message, final DataOutputStream stream)
        throws IOException {
        stream.writeUTF(message.subject);
        stream.writeUTF(message.from);
        stream.writeUTF(message.to);
        stream.writeUTF(message.cc);
        stream.writeUTF(message.bcc);
        stream.writeUTF(message.replyTo);
        stream.writeUTF(message.sortKey);
        stream.writeBoolean(message.read);
        stream.writeLong(message.timestamp);
        stream.writeBoolean(message.flagged);
        stream.writeBoolean(message.saved);
        stream.writeByte(message.kind);
        stream.writeUTF(message.text == null ? "" : message.text);
        stream.writeUTF(message.htmlText == null ? "" : message.htmlText);
        stream.writeUTF(message.quote == null ? "" : message.quote);
        // Metadata is stored as its text and rebuilt with parseHtml() when read.
        stream.writeUTF(message.meta == null ? "" : message.meta.toString());

        // Serialized attachments, each prefixed by its length
        Vector vector = message.attachments;
        int count = (vector == null ? 0 : vector.size());
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            Attachment attachment = (Attachment) vector.elementAt(i);
            byte[] bytes = Attachment.serialize(attachment);
            // An attachment that does not serialize is written with length zero, and readFrom()
            // skips it.
            if (bytes == null)
                bytes = new byte[0];

            stream.writeInt(bytes.length);
            stream.write(bytes);
        }
    }

    public static StoredMessage readFrom(final DataInputStream stream) throws IOException {
        // The local id is not stored; each read assigns a fresh random one.
        StoredMessage message = new StoredMessage(WapTextUtils.nextRandomInt());
        message.subject = stream.readUTF();
        message.subject = (message.subject == null ? "" : message.subject);
        // The setters repeat the write-side normalisation; a to value of no_address is read back
        // as an empty string.
        message.setFrom(stream.readUTF());
        message.setTo(stream.readUTF());
        message.setCc(stream.readUTF());
        message.setBcc(stream.readUTF());
        message.setReplyTo(stream.readUTF());
        message.sortKey = stream.readUTF();
        message.read = stream.readBoolean();
        message.timestamp = stream.readLong();
        message.flagged = stream.readBoolean();
        message.saved = stream.readBoolean();
        message.kind = stream.readByte();
        // Bodies that were written from null come back as empty strings, not null.
        message.text = stream.readUTF();
        message.htmlText = stream.readUTF();
        message.quote = stream.readUTF();
        message.meta = WapTextUtils.parseHtml(stream.readUTF());

        // Attachments number
        int count = stream.readInt();
        if (count > 0) {
            Vector vector = new Vector(count);

            // Attachment definitions
            for (int i = 0; i < count; i++) {
                // The length prefix is only checked for being positive; the fields after it are
                // read one by one, so their layout must match what Attachment.serialize()
                // produces.
                int length = stream.readInt();
                if (length <= 0)
                    continue;

                int kind = stream.readInt();
                String name = stream.readUTF();
                String mime = stream.readUTF();
                // An empty MIME type becomes null and a non-empty one is kept, e.g. "" gives null
                // and "image/png" stays.
                mime = (mime == null || mime.length() != 0 ? mime : null);

                long size = stream.readLong();
                long modified = stream.readLong();
                byte[] bytes = null;
                int datalen = stream.readInt();
                if (datalen > 0) {
                    bytes = new byte[datalen];
                    // Read fully: a single read may return fewer bytes than datalen, which would
                    // misalign the stream that follows.
                    stream.readFully(bytes);
                }

                // Attachments with stored data use the data constructor; the others are rebuilt
                // from name, size, modification time and MIME type.
                Attachment attachment =
                    (bytes != null ? new Attachment(kind, bytes) : new Attachment(kind, name, size,
                        modified, mime));
                vector.addElement(attachment);
            }

            // If every entry was skipped, setAttachments() turns the empty vector into null.
            message.setAttachments(vector);
        }

        return message;
    }

    public final void setFrom(String from) {
        this.from = (from == null ? "" : from);
    }

    public final void setTo(String to) {
        this.to = (to == null ? "" : "no_address".equals(to) ? "" : to);
    }

    public final void setCc(String cc) {
        this.cc = (cc == null ? "" : cc);
    }

    public final void setBcc(String bcc) {
        this.bcc = (bcc == null ? "" : bcc);
    }

    public final void setReplyTo(String replyTo) {
        this.replyTo = (replyTo == null ? "" : replyTo);
    }

    public final void setAttachments(Vector attachments) {
        // An empty vector is stored as null, so callers see null whether null or an empty vector
        // was passed.
        boolean replace = (attachments != null && attachments.isEmpty());
        this.attachments = replace ? null : attachments;
    }

    public final void setMarked(boolean marked) {
        // isMarked() counts only 1 as marked.
        this.marked = (byte) (!marked ? 0 : 1);
    }

    public final boolean isMarked() {
        return (this.marked == 1);
    }
}
