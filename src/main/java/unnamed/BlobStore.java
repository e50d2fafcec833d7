/*
 * Keeps byte blobs under string keys in two record stores named from a base name: one holds the
 * data records, the other holds one index record that maps each key to a record id and a length.
 * The constructor loads that index and sums the lengths into usedBytes. Each successful write
 * saves the whole index again, and a failed store operation or a total above capacity empties both
 * stores through reset. Static builders also turn message fields into markup for a message header
 * view, a compose form and a reply quote header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class BlobStore {
    /**
     * Maps each key to a RecordStoreHelper whose first field is the data record id and whose
     * second field is the stored length. CacheManager reads and edits this table directly when it
     * removes entries.
     */
    Hashtable index;
    private String indexName;
    String dataName;
    /**
     * Sum of stored lengths, compared with capacity after each new record is added.
     */
    private int usedBytes;
    private int capacity;

    /**
     * Store names are the base name plus "_indices" and "_data", so the "str" slot uses
     * "str_indices" and "str_data". The index is loaded here, before any read or write.
     */
    public BlobStore(String name, int capacity) {
        this.capacity = capacity;
        this.indexName = new StringBuffer().append(name).append("_indices").toString();
        this.dataName = new StringBuffer().append(name).append("_data").toString();
        loadIndex();
    }

    public final byte[] read(String key) {
        // An unknown key returns null without touching the data store; otherwise the record whose
        // id is kept in first is read.
        Object record = this.index.get(key);
        if (record != null) {
            RecordStoreHelper store = (RecordStoreHelper) record;
            return RecordStoreHelper.readRecord(this.dataName, store.first);
        }
        return null;
    }

    // Tries to store the data, starting at the given attempt, up to three attempts in total.
    public final void write(String key, byte[] data, int attempt) {
        boolean success;
        // Each pass looks the key up again, because a reset on the previous pass replaces the
        // index and turns an overwrite into a new add. If every pass fails, the method returns
        // with nothing stored and no exception.
        for (; attempt < 3; attempt++) {
            Object record = this.index.get(key);
            if (record == null) {
                int newIndex = -1;
                try {
                    // An exception from the add leaves newIndex at -1, which takes the same reset
                    // path as a negative result.
                    newIndex = RecordStoreHelper.addRecord(data, this.dataName);
                } catch (Exception e) {
                }
                if (newIndex < 0) {
                    reset();
                    success = false;
                } else {
                    // usedBytes is rebuilt from stored lengths on load; an overwrite in the else
                    // branch adjusts it by the change in length.
                    this.usedBytes += data.length;
                    // On overflow the store is emptied after the record was added, so the next
                    // attempt adds the value again to the fresh store. For example, with capacity
                    // 153600, usedBytes 150000 and data.length 5000, the total of 155000 triggers
                    // reset() and usedBytes restarts at 0.
                    if (this.usedBytes > this.capacity) {
                        reset();
                        continue;
                    }
                    // The entry keeps the new record id and the length, which loadIndex later sums
                    // back into usedBytes.
                    RecordStoreHelper newStore = new RecordStoreHelper(newIndex, data.length);
                    this.index.put(key, newStore);
                    success = true;
                }
            } else {
                RecordStoreHelper store = (RecordStoreHelper) record;
                int firstIndex = store.first;
                // Replacing a 300-byte value with 500 bytes raises usedBytes by 200, and the
                // stored length becomes 500 before the write is tried.
                this.usedBytes += data.length - store.second;
                store.second = data.length;
                // The existing data record is rewritten under the same id, so the index entry
                // keeps its first value.
                if (!RecordStoreHelper.writeRecord(data, this.dataName, firstIndex, false)) {
                    reset();
                    success = false;
                } else {
                    success = true;
                }
            }
            // The index is written back after each successful store, so the index store is updated
            // before the method returns.
            if (success) {
                saveIndex();
                return;
            }
        }
    }

    /**
     * Rebuilds index and usedBytes from record 0 of the index store. Its layout is an int count
     * followed, for each entry, by a UTF key and two ints (record id, length), the same layout
     * saveIndex writes. A missing record leaves an empty index.
     */
    private void loadIndex() {
        this.usedBytes = 0;
        this.index = new Hashtable();
        byte[] indexData = RecordStoreHelper.readRecord(this.indexName, 0);
        if (indexData != null) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new ByteArrayInputStream(indexData));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    int first = in.readInt();
                    RecordStoreHelper newStore = new RecordStoreHelper(first, in.readInt());
                    this.usedBytes += newStore.second;
                    this.index.put(key, newStore);
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                // A read error part way through keeps the entries already read and their lengths
                // in usedBytes. The stream is closed and the error is not passed on.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e3) {
                    }
                }
            } catch (Throwable th) {
                // Throwables that are not exceptions are rethrown after the stream is closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e4) {
                    }
                }
                throw th;
            }
        }
    }

    /**
     * An empty index deletes the data store and the index store, so no stale index record is
     * left in place.
     */
    final void saveIndex() {
        if (this.index.isEmpty()) {
            RecordStoreHelper.deleteStore(this.dataName);
            RecordStoreHelper.deleteStore(this.indexName);
            return;
        }
        // Writes the count, then each key with its record id and length. Hashtable enumeration
        // order is unspecified, which loadIndex does not depend on.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(os);
        try {
            out.writeInt(this.index.size());
            Enumeration keys = this.index.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                RecordStoreHelper store = (RecordStoreHelper) this.index.get(key);
                out.writeUTF(key);
                out.writeInt(store.first);
                out.writeInt(store.second);
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            try {
                out.close();
            } catch (Exception e3) {
            }
        } catch (Throwable th) {
            try {
                out.close();
            } catch (Exception e4) {
            }
            throw th;
        }
        // The index is always written to record 0 of the index store. When this write fails, reset
        // empties everything. reset's own call to saveIndex takes the empty-index branch, so it
        // deletes the stores instead of writing again and cannot loop.
        if (!RecordStoreHelper.writeRecord(os.toByteArray(), this.indexName, 0, true)) {
            reset();
        }
    }

    /**
     * Deletes the data store, then clears the in-memory index and usage and saves, which with an
     * empty index also deletes the index store. Every Throwable is swallowed, so callers go on
     * even if a delete fails.
     */
    private void reset() {
        try {
            RecordStoreHelper.deleteStore(this.dataName);
        } catch (Throwable th) {
        }
        try {
            this.usedBytes = 0;
            this.index = new Hashtable();
            saveIndex();
        } catch (Throwable th2) {
        }
    }

    /**
     * Leaves every field at its default value and loads no index.
     */
    BlobStore() {
    }

    /**
     * Builds a two-column table for a received message. A subject row spans both columns, followed
     * by rows with Russian captions for sender, recipients, copy, date and labels, each shown only
     * when its value is present. An empty date counts as absent. Only the first To and Cc address
     * appear inline; the rest sit in a foldable element with a "+n" count. to and cc must not be
     * null, since isEmpty is called on both. A red warning table is appended when isFalseSpam is
     * set.
     */
    public static String buildMessageHtml(String subject, String date, String from, Vector to, Vector cc, Vector labels, boolean isSpam, boolean isFalseSpam) {
        if (date != null && date.length() == 0) {
            date = null;
        }

        String toStr = null, ccStr = null;
        if (!to.isEmpty()) {
            toStr = ((EmailAddress) to.elementAt(0)).format(false);
        }
        if (!cc.isEmpty()) {
            ccStr = ((EmailAddress) cc.elementAt(0)).format(false);
        }

        String toList = joinTail(to);
        String ccList = joinTail(cc);

        // Skin color 5 colors the table border and the subject row background.
        String separatorColor = ColorUtil.toPaddedHex(SkinLoader.getSkinColorAt(5));

        Font boldFont = FontCache.getStyledFont(false, false);

        // The caption column is as wide as the widest caption that will appear, measured in pixels
        // with this font, plus 7.
        int labelWidth = 0;

        if (subject != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Тема:"));
        }
        if (date != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Дата:"));
        }
        if (from != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("От:"));
        }
        if (toStr != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Кому:"));
        }
        if (ccStr != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Копия:"));
        }
        if (labels != null && !labels.isEmpty()) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Метки:"));
        }
        labelWidth += 7;
        // With three To addresses a, b and c, toExtra is 2, the fold shows " +2", and its hidden
        // text from joinTail is ", b, c".
        int toExtra = Math.max(0, to.size() - 1);
        int ccExtra = Math.max(0, cc.size() - 1);

        StringBuffer sb = new StringBuffer();
        sb.append("<table style=\"nowrap\" border=\"0\" width=\"99%\" brdcolor=\"#").append(separatorColor).append("\">");

        if (subject != null) {
            sb.append("<tr bgcolor=\"#").append(separatorColor).append("\"><td colspan=\"2\">");

            // The spam image is placed before the subject only when the subject row exists.
            if (isSpam) {
                sb.append("<img src=\"").append("_injar101").append("\" />");
            }
            sb.append("<b>").append(HtmlDocument.escapeXml(subject)).append("</b></td></tr>");
        }

        if (from != null) {
            sb.append("<tr><td width=\"").append(labelWidth).append("\">");
            sb.append("<font color=\"#7f7f7f\">").append("От:").append("</font></td><td>");
            sb.append(HtmlDocument.escapeXml(from));
            sb.append("</td></tr>");
        }

        if (toStr != null) {
            sb.append("<tr><td width=\"").append(labelWidth).append("\">");
            sb.append("<font color=\"#7f7f7f\">").append("Кому:").append("</font></td><td>");
            sb.append(HtmlDocument.escapeXml(toStr));
            if (toExtra > 0) {
                sb.append("<foldable id=\"to_fold\" hiddentext=\"").append(HtmlDocument.escapeXml(toList)).append("\"> +").append(toExtra).append("</foldable>");
            }
            sb.append("</td></tr>");
        }

        // A Cc row also needs a non-empty formatted first address.
        if (ccStr != null && ccStr.length() > 0) {
            sb.append("<tr><td width=\"").append(labelWidth).append("\">");
            sb.append("<font color=\"#7f7f7f\">").append("Копия:").append("</font></td><td>");
            sb.append(HtmlDocument.escapeXml(ccStr));
            if (ccExtra > 0) {
                sb.append("<foldable id=\"cc_fold\" hiddentext=\"").append(HtmlDocument.escapeXml(ccList)).append("\"> +").append(ccExtra).append("</foldable>");
            }
            sb.append("</td></tr>");
        }

        if (date != null) {
            sb.append("<tr><td width=\"").append(labelWidth).append("\">");
            sb.append("<font color=\"#7f7f7f\">").append("Дата:").append("</font></td><td>");
            sb.append(HtmlDocument.escapeXml(date));
            sb.append("</td></tr>");
        }

        if (labels != null && !labels.isEmpty()) {
            sb.append("<tr><td width=\"").append(labelWidth).append("\">");
            sb.append("<font color=\"#7f7f7f\">").append("Метки:").append("</font></td><td>");

            // Each label is white text on its own color, written as hex from Integer.toHexString,
            // with a white "-" after every label.
            for (int i = 0; i < labels.size(); i++) {
                FolderItem label = (FolderItem) labels.elementAt(i);

                sb.append("<font color=\"#FFFFFF\" style=\"background-color:#").append(Integer.toHexString(label.color)).append("\">");
                sb.append(HtmlDocument.escapeXml(label.name));

                sb.append("</font><font color=\"#FFFFFF\">-</font>");
            }
            sb.append("</td></tr>");
        }

        sb.append("</table>");

        // The warning banner is a separate table after the header table, with a red border and a
        // red row background.
        if (isFalseSpam) {
            sb.append("<table border=\"0\" width=\"99%\" brdcolor=\"#").append(ColorUtil.toPaddedHex(0xFF0000)).append("\">");
            sb.append("<tr bgcolor=\"#").append(ColorUtil.toPaddedHex(0xFF0000)).append("\"><td>");

            sb.append("Внимание! Сервис Образец считает это письмо мошенническим. Не отвечайте на него и не совершайте никаких действий, описанных в тексте. Рекомендуем удалить письмо из ящика.");

            sb.append("</td></tr>");
            sb.append("</table>");
        }

        return sb.toString();
    }

    /**
     * Builds the compose form: To, Cc and Subject text inputs prefilled with the given values, an
     * attachment row when attachments exist, and a body textarea holding the text with tags
     * stripped. joinAddresses never returns null, so the To and Cc captions are always counted in
     * the caption width.
     */
    public static String buildComposeHtml(String subject, Vector to, Vector cc, String text, Vector attachs) {
        subject = WapTextUtils.nullToEmpty(subject);
        text = WapTextUtils.nullToEmpty(text);

        String toList = joinAddresses(to);
        String ccList = joinAddresses(cc);

        String separatorColor = ColorUtil.toPaddedHex(SkinLoader.getSkinColorAt(5));
        Font boldFont = FontCache.getStyledFont(false, false);

        int labelWidth = 0;

        if (toList != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Кому:"));
        }
        if (ccList != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Копия:"));
        }
        if (subject != null) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Тема:"));
        }
        if (attachs != null && attachs.size() > 0) {
            labelWidth = Math.max(labelWidth, boldFont.stringWidth("Вложения:"));
        }
        labelWidth += 7;

        StringBuffer sb = new StringBuffer();
        sb.append("<table bgcolor=\"#").append(separatorColor).append("\" border=\"0\" width=\"100%\">");

        // Each input is one line of the measured font tall plus 2 pixels.
        int fieldHeight = FontCache.getStyledFont(false, false).getHeight() + 2;

        sb.append("<tr>");
        sb.append("<td width=\"").append(labelWidth).append("\">");
        sb.append("<font color=\"#71737c\">").append("Кому:").append("</font>");
        sb.append("</td>");
        sb.append("<td>");
        sb.append("<input type=\"text\" width=\"").append(-1).append("\" height=\"").
                append(fieldHeight).append("\" ").append("id=\"").append("to").
                append("\" ").append("hint=\"").append("Адрес получателя").
                append("\"").append("inittext=\"").append(HtmlDocument.escapeXml(toList)).append("\"");
        sb.append("/>");
        sb.append("</td>");
        sb.append("</tr>");

        sb.append("<tr>");
        sb.append("<td width=\"").append(labelWidth).append("\">");
        sb.append("<font color=\"#71737c\">").append("Копия:").append("</font>");
        sb.append("</td>");
        sb.append("<td>");
        sb.append("<input type=\"text\" width=\"").append(-1).append("\" height=\"").
                append(fieldHeight).append("\" ").append("id=\"").append(
                "cc").append("\" ").append("hint=\"").
                append("Копия письма").append("\"").append("inittext=\"").append(HtmlDocument.escapeXml(ccList)).append("\"");
        sb.append("/>");
        sb.append("</td>");
        sb.append("</tr>");

        sb.append("<tr>");
        sb.append("<td width=\"").append(labelWidth).append("\">");
        sb.append("<font color=\"#71737c\">").append("Тема:").append("</font>");
        sb.append("</td>");
        sb.append("<td>");
        sb.append("<input type=\"text\" width=\"").append(-1).append("\" height=\"").
                append(fieldHeight).append("\" ").append("id=\"").
                append("subj").
                append("\" ").append("hint=\"").append("Укажите тему письма").append("\"").
                append("inittext=\"").append(HtmlDocument.escapeXml(subject)).append("\"");
        sb.append("/>");
        sb.append("</td>");
        sb.append("</tr>");

        if (attachs != null && attachs.size() > 0) {
            sb.append("<tr>");
            sb.append("<td width=\"").append(labelWidth).append("\">");
            sb.append("<font color=\"#71737c\">").append("Вложения:").append("</font>");
            sb.append("</td>");
            sb.append("<td>");

            // The first attachment is shown inline with its file name and, when size is not
            // negative, a formatted size. Later ones go into the fold's hidden text, separated by
            // ", ". With attachments a, b and c, the hidden text starts ", b" and continues ", c",
            // and the fold shows " +2".
            Attachment attach = (Attachment) attachs.firstElement();

            sb.append(HtmlDocument.escapeXml(WapTextUtils.fileNameFromPath(attach.name)));

            if (attach.size >= 0) {
                sb.append(" (");
                sb.append(WapTextUtils.formatFileSize((int) attach.size));
                sb.append(")");
            }

            if (attachs.size() > 1) {
                sb.append("<foldable id=\"attaches_fold\" hiddentext=\", ");

                for (int i = 1; i < attachs.size(); i++) {
                    attach = (Attachment) attachs.elementAt(i);
                    sb.append(HtmlDocument.escapeXml(WapTextUtils.fileNameFromPath(attach.name)));

                    if (attach.size >= 0) {
                        sb.append(" (");
                        sb.append(WapTextUtils.formatFileSize((int) attach.size));
                        sb.append(")");
                    }
                    if (i < attachs.size() - 1) {
                        sb.append(", ");
                    }
                }
                sb.append("\">");
                sb.append(" +").append(attachs.size() - 1).append("</foldable>");
            }

            sb.append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");

        sb.append("<textarea id=\"").append("body").append("\" ").append(" hint=\"").append("Введите текст письма").append("\" >");
        sb.append(WapTextUtils.stripHtmlTags(text));

        sb.append("</textarea>");

        return sb.toString();
    }

    /**
     * Produces the quote line placed above a reply: the detailed date, ", ", the sender from
     * format(true), a colon and a blank line.
     */
    public static String buildReplyHeader(MailMessage source) {
        String sender = WapTextUtils.nullToEmpty(source.getSender().format(true));
        String date = WapTextUtils.formatDetailedDate(source.getDate());

        StringBuffer sb = new StringBuffer();
        sb.append(date).append(", ").append(sender).append(":\n\n");

        return sb.toString();
    }

    // Addresses after the first one, each preceded by ", ", for the folded part of the list.
    private static String joinTail(Vector addresses) {
        // A null or empty vector returns null. A single address yields an empty string, which
        // buildMessageHtml never shows because its extra count is then 0.
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        if (!addresses.isEmpty()) {
            for (int i = 0; i < addresses.size(); i++) {
                String addressStr = ((EmailAddress) addresses.elementAt(i)).format(false);
                if (i != 0) {
                    sb.append(addressStr);
                }
                if (i < addresses.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins every address with ", " for the compose inputs. A null or empty vector gives an empty
     * string rather than null.
     */
    private static String joinAddresses(Vector addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        if (!addresses.isEmpty()) {
            for (int i = 0; i < addresses.size(); i++) {
                sb.append(((EmailAddress) addresses.elementAt(i)).format(false));
                if (i < addresses.size() - 1) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }
}
