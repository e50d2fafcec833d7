package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.yandex.mobile.mail.App;

/**
 * Mail folders, labels, new-mail notices, reply and forward drafts, and the outbox of mails
 * waiting to be sent. Everything is static; the single instance only receives the replies to the
 * send requests.
 */
public final class FolderManager implements RankFunction {

    /** Node of the local outbox folder, which the server does not know */
    private static final String OUTBOX_NODE = "outbox_virtual_folder_node";

    /** Record store of the outbox: one record with the owner's bare JID and the stored mails */
    private static final String OUTBOX_STORE = "outbox";

    /** Prefix of the ids of the send requests; the local id of the outbox mail follows it */
    private static final String SEND_ID = "send_mail.";

    /** Server folders (MailFolder) in the order the folder list gave them */
    private static final Vector folders = new Vector();

    /**
     * The outbox is never in folders; findFolder returns it by its node.
     */
    private static final MailFolder outboxFolder = new MailFolder("Исходящие", OUTBOX_NODE, "outbox", 0, 0);

    private static MailFolder currentFolder;

    /** Node of the inbox; "" until the folder list is known */
    private static String inboxNode = "";

    /** Labels (FolderItem) in the order the label list gave them */
    private static final Vector labels = new Vector();

    private static FolderItem selectedLabel;

    /** New-mail notices not yet looked at: folder node to a Vector of message ids */
    private static final Hashtable subscriptions = new Hashtable();

    /** Mails waiting to be sent (StoredMessage), read from the record store by loadOutbox */
    private static final Vector outbox = new Vector();

    private static boolean outboxLoaded;

    private static final FolderManager handler = new FolderManager();

    private FolderManager() {
    }

    // ---- folders ----

    public static MailFolder getCurrentFolder() {
        return currentFolder;
    }

    public static void setCurrentFolder(MailFolder folder) {
        currentFolder = folder;
    }

    public static void selectFolder(String node) {
        // An unknown or null node leaves no folder selected.
        currentFolder = findFolder(node);
    }

    public static MailFolder findFolder(String node) {
        if (node == null) {
            return null;
        }
        if (node.equals(OUTBOX_NODE)) {
            return outboxFolder;
        }
        synchronized (folders) {
            for (int i = 0; i < folders.size(); i++) {
                MailFolder folder = (MailFolder) folders.elementAt(i);
                // Folders are matched by node, which MailFolder keeps in sortKey.
                if (node.equals(folder.sortKey)) {
                    return folder;
                }
            }
        }
        return null;
    }

    /**
     * The server folders, then the outbox, whose position is the number of mails in it.
     */
    public static Enumeration getFolders() {
        Vector all;
        synchronized (folders) {
            // The copy is made under the lock, so the caller can walk it while folders change.
            all = new Vector(folders.size() + 1);
            for (int i = 0; i < folders.size(); i++) {
                all.addElement(folders.elementAt(i));
            }
        }
        // The outbox folder shows the number of queued mails as its position.
        outboxFolder.position = outbox.size();
        all.addElement(outboxFolder);
        return all.elements();
    }

    public static boolean hasFolders() {
        return !folders.isEmpty();
    }

    /**
     * Reads an item of the folder list, or the query of a folder's mail list (single), with its
     * x xmlns='yandex:mail:folder' children type, name, messages and unread. A known folder is
     * updated; the counters of a known folder are not taken from a cached answer, which may be
     * older than what is shown. Both readings (single or a list item) are the same.
     */
    public static MailFolder parseFolder(XmlElement item, boolean single, boolean fromCache) {
        String node = item.getAttribute("node");
        XmlElement info = item.findChild("x", "yandex:mail:folder");
        if (node == null || node.length() == 0 || info == null) {
            return null;
        }

        // The name in the x child comes first, then the item's name attribute; a new folder
        // without either takes its node as name.
        String name = info.getChildText("name");
        if (name.length() == 0 && item.getAttribute("name") != null) {
            name = item.getAttribute("name");
        }
        String type = info.getChildText("type");

        MailFolder folder = findFolder(node);
        boolean known = folder != null;
        if (!known) {
            folder = new MailFolder(name.length() > 0 ? name : node, node, type, 0, 0);
            synchronized (folders) {
                folders.addElement(folder);
            }
        } else {
            // An empty name or type in the reply does not clear what a known folder already has.
            if (name.length() > 0) {
                folder.name = name;
            }
            if (type.length() > 0) {
                folder.setType(type);
            }
        }

        // A new folder always takes the counters. Missing or unparsable numbers keep the current
        // values.
        if (!known || !fromCache) {
            folder.position = HtmlDocument.parseIntOr(info.getChildText("messages"), folder.position);
            folder.setCount(HtmlDocument.parseIntOr(info.getChildText("unread"), folder.count));
        }
        return folder;
    }

    public static boolean isOutboxFolder(MailFolder folder) {
        return folder != null && "outbox".equals(folder.type);
    }

    public static boolean isSearchFolder(MailFolder folder) {
        return folder != null && "search".equals(folder.type);
    }

    public static boolean isTrashFolder(MailFolder folder) {
        return folder != null && "trash".equals(folder.type);
    }

    /**
     * 1 offers "mark as spam", 2 "not spam" (in the spam folder), 0 neither (outbox, drafts,
     * sent).
     */
    public static int getMessageMode() {
        // With no folder selected, mode 1 applies.
        String type = currentFolder == null ? "" : currentFolder.type;
        if ("spam".equals(type)) {
            return 2;
        }
        if ("outbox".equals(type) || "draft".equals(type) || "sent".equals(type)) {
            return 0;
        }
        return 1;
    }

    public static String getInboxNode() {
        return inboxNode;
    }

    public static void setInboxNode(String node) {
        // null is stored as "".
        inboxNode = node == null ? "" : node;
    }

    // ---- counters ----

    public static void addUnread(String node, int delta) {
        MailFolder folder = findFolder(node);
        // Counts for an unknown node are dropped.
        if (folder != null) {
            folder.setCount(folder.count + delta);
        }
    }

    public static void decrementUnread(String node) {
        addUnread(node, -1);
    }

    /**
     * Called when the list of unread mails came back empty: no folder has unread mail.
     */
    public static void updateCounts() {
        synchronized (folders) {
            for (int i = 0; i < folders.size(); i++) {
                ((MailFolder) folders.elementAt(i)).setCount(0);
            }
        }
    }

    public static int getTotalUnread() {
        int total = 0;
        synchronized (folders) {
            for (int i = 0; i < folders.size(); i++) {
                MailFolder folder = (MailFolder) folders.elementAt(i);
                // Spam and trash are left out of the total.
                if (!"spam".equals(folder.type) && !isTrashFolder(folder)) {
                    total += folder.count;
                }
            }
        }
        return total;
    }

    // ---- labels ----

    public static Vector getFolderItems() {
        return labels;
    }

    public static FolderItem findFolderItem(String id) {
        if (id == null) {
            return null;
        }
        synchronized (labels) {
            for (int i = 0; i < labels.size(); i++) {
                FolderItem label = (FolderItem) labels.elementAt(i);
                if (id.equals(label.id)) {
                    return label;
                }
            }
        }
        return null;
    }

    /**
     * Adds the label, or replaces the one with the same id in its place.
     */
    public static void saveFolderItem(FolderItem item) {
        synchronized (labels) {
            for (int i = 0; i < labels.size(); i++) {
                FolderItem label = (FolderItem) labels.elementAt(i);
                // Replaced in place to keep the list order. If the old label was selected, the new
                // one becomes selected, so the selection keeps working.
                if (label.id != null && label.id.equals(item.id)) {
                    labels.setElementAt(item, i);
                    if (selectedLabel == label) {
                        selectedLabel = item;
                    }
                    return;
                }
            }
            labels.addElement(item);
        }
    }

    public static FolderItem getSelectedFolderItem() {
        return selectedLabel;
    }

    public static void selectFolderItem(FolderItem item) {
        selectedLabel = item;
    }

    // ---- new-mail notices ----

    /**
     * A new-mail notice for message mid in folder folderId.
     */
    public static void addSubscription(String folderId, String mid) {
        // A null folder or id is ignored; the same id is kept once per folder.
        if (folderId == null || mid == null) {
            return;
        }
        synchronized (subscriptions) {
            Vector mids = (Vector) subscriptions.get(folderId);
            if (mids == null) {
                mids = new Vector();
                subscriptions.put(folderId, mids);
            }
            if (!mids.contains(mid)) {
                mids.addElement(mid);
            }
        }
    }

    /**
     * The mail was opened: its notice is done.
     */
    public static void removeSubscription(String folder, String localId) {
        if (folder == null || localId == null) {
            return;
        }
        synchronized (subscriptions) {
            Vector mids = (Vector) subscriptions.get(folder);
            if (mids != null) {
                mids.removeElement(localId);
                // An emptied list is removed, so hasSubscriptions can turn false.
                if (mids.isEmpty()) {
                    subscriptions.remove(folder);
                }
            }
        }
    }

    /**
     * A listed mail in folder: a notice for the same message kept under another folder (the mail
     * was moved since) is moved to the folder it is listed in, so that opening the mail or its
     * folder ends the notice.
     */
    public static void trackMessage(String folder, String localId) {
        if (folder == null || localId == null || localId.length() == 0) {
            return;
        }
        synchronized (subscriptions) {
            Enumeration keys = subscriptions.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Returns straight after changing the table, so the enumeration is not used after
                // a change. The lock is reentrant, so addSubscription can take it again.
                if (!key.equals(folder)) {
                    Vector mids = (Vector) subscriptions.get(key);
                    if (mids.removeElement(localId)) {
                        if (mids.isEmpty()) {
                            subscriptions.remove(key);
                        }
                        addSubscription(folder, localId);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Whether a new-mail notice is pending; the mail tab shows a mark then.
     */
    public static boolean hasSubscriptions() {
        return !subscriptions.isEmpty();
    }

    /**
     * The folder was opened: its notices are done.
     */
    public static void markFolderRead(String node) {
        if (node != null) {
            // Hashtable synchronizes this call itself.
            subscriptions.remove(node);
        }
    }

    public static boolean isOnline() {
        return MailListScreen.getSession() != null;
    }

    /**
     * Forgets the folders, labels, notices and selection (on logout or a new login). The outbox
     * stays in its record store; full also drops it from memory, so that loadOutbox reads it
     * again for the account that logs in.
     */
    public static void reset(boolean full) {
        currentFolder = null;
        inboxNode = "";
        selectedLabel = null;
        // Notices are dropped even when full is false; folders, labels and outbox stay then.
        subscriptions.clear();
        if (full) {
            synchronized (folders) {
                folders.removeAllElements();
            }
            synchronized (labels) {
                labels.removeAllElements();
            }
            synchronized (outbox) {
                outbox.removeAllElements();
                // The flag is cleared together with the list, so the next use reads the store
                // again.
                outboxLoaded = false;
            }
        }
    }

    // ---- compose ----

    /**
     * A new mail to the address (an empty address leaves To empty).
     */
    public static void composeTo(EmailAddress address) {
        // A new mail has no node and a random local id.
        MailMessage draft = new MailMessage(null, "", WapTextUtils.nextRandomInt(), false);
        draft.setPreview("", false);
        if (address != null && address.email != null && address.email.trim().length() > 0) {
            draft.setSingleRecipient(address);
        }
        MailComposeScreen.createCompose(draft, null, true, GameCanvas.getScreen(), 5);
    }

    public static void replyToMessage(MailMessage message, MailListScreen list) {
        if (message == null) {
            return;
        }
        MailMessage draft = createDraft(message, "Re: ");
        draft.setSingleRecipient(getReplyAddress(message));
        MailComposeScreen.createCompose(draft, message, true, list, 2);
    }

    /**
     * To the sender; the other recipients of the mail go to Cc, except this account's own
     * address. The Cc of the mail is added when its body arrives.
     */
    public static void replyAllToMessage(MailMessage message, MailListScreen list) {
        if (message == null) {
            return;
        }
        MailMessage draft = createDraft(message, "Re: ");
        draft.setSingleRecipient(getReplyAddress(message));
        draft.addCcAll(message.getTo());
        XmppAccount account = App.settings;
        String own = account != null ? account.getBareJid() : null;
        if (own != null) {
            // The own address is matched by the bare JID.
            draft.removeCc(new EmailAddress(own));
        }
        MailComposeScreen.createCompose(draft, message, true, list, 6);
    }

    public static void forwardMessage(MailMessage message, MailListScreen list) {
        if (message == null) {
            return;
        }
        MailMessage draft = createDraft(message, "Fwd: ");
        MailComposeScreen.createCompose(draft, message, true, list, 1);
    }

    /**
     * A draft that keeps the node of the mail, because the compose screen fetches the body to
     * quote by the draft's node.
     */
    private static MailMessage createDraft(MailMessage message, String prefix) {
        String subject = message.getSubject();
        if (subject == null) {
            subject = "";
        }
        // The prefix check ignores case: "RE: Hi" stays as it is, "Hi" becomes "Re: Hi", and
        // forwarding "Re: Hi" gives "Fwd: Re: Hi".
        if (!subject.toLowerCase().startsWith(prefix.toLowerCase())) {
            subject = prefix + subject;
        }
        return new MailMessage(subject, message.nodeId, WapTextUtils.nextRandomInt(), false);
    }

    private static EmailAddress getReplyAddress(MailMessage message) {
        String replyTo = message.getReplyTo();
        // Reply-To wins over the sender; with neither, the address is empty.
        if (replyTo != null && replyTo.trim().length() > 0) {
            return new EmailAddress(replyTo.trim());
        }
        EmailAddress sender = message.getSender();
        return sender != null ? sender : new EmailAddress("");
    }

    // ---- outbox ----

    /**
     * Stores the mail in the outbox and sends it (at once when online, else at the next login).
     * saveDraft saves it to the drafts instead of sending; isDraft tells that nodeId is the draft
     * being edited, which the server then replaces. replyTag is the reply/forward mark of the
     * mail being answered. index is the compose screen's message index: an outbox mail with the
     * same local id is replaced.
     */
    public static void queueMessage(int index, String to, String cc, String subject, String body,
                                    boolean saveDraft, String nodeId, String replyTo,
                                    Vector attachments, boolean isDraft, XmlElement replyTag) {
        StoredMessage stored = new StoredMessage(index);
        stored.setTo(to);
        stored.setCc(cc);
        stored.subject = subject == null ? "" : subject;
        stored.text = body == null ? "" : body;
        stored.setReplyTo(replyTo);
        stored.saved = saveDraft;
        stored.kind = 0;
        stored.timestamp = System.currentTimeMillis();
        XmppAccount account = App.settings;
        stored.setFrom(account != null ? account.getBareJid() : null);

        XmlElement meta = new XmlElement("meta");
        // The node goes out only for a draft being edited. A reply or forward keeps its link to
        // the answered mail in replyTag.
        if (isDraft && nodeId != null && nodeId.length() > 0) {
            meta.setAttribute("node", nodeId);
        }
        if (replyTag != null) {
            meta.addChild(replyTag);
        }
        stored.meta = meta;

        if (attachments != null) {
            // A new Vector with the same attachments, so later changes to the compose list leave
            // the queued mail alone.
            Vector copy = new Vector(attachments.size());
            for (int i = 0; i < attachments.size(); i++) {
                copy.addElement(attachments.elementAt(i));
            }
            stored.setAttachments(copy);
        }

        addToOutbox(stored);
    }

    /**
     * A reply to a ya.ru blog comment, sent through the outbox as a mail is.
     */
    public static void queueCommentReply(int index, String feedId, String itemNo, String parentId,
                                         String subject, String text) {
        StoredMessage stored = new StoredMessage(index);
        // The default subject stays local: meta gets a subject only when one was given, so the
        // request then carries none.
        stored.subject = subject == null || subject.length() == 0 ? "Ответ в Я.ру" : subject;
        stored.text = text == null ? "" : text;
        stored.kind = 1;
        stored.timestamp = System.currentTimeMillis();

        XmlElement meta = new XmlElement("meta");
        XmlElement reply = meta.createChild("yaru-reply", null);
        reply.setAttribute("feed_id", feedId);
        reply.setAttribute("item_no", itemNo);
        reply.setAttribute("parent_id", parentId);
        if (subject != null && subject.length() > 0) {
            meta.setAttribute("subject", subject);
        }
        stored.meta = meta;

        addToOutbox(stored);
    }

    private static void addToOutbox(StoredMessage stored) {
        synchronized (outbox) {
            // Read first, because a later first read would clear the list and drop the mail added
            // here.
            readOutbox();
            for (int i = 0; i < outbox.size(); i++) {
                // The same local id means the same compose screen, so its older copy is replaced.
                if (((StoredMessage) outbox.elementAt(i)).localId == stored.localId) {
                    outbox.removeElementAt(i);
                    break;
                }
            }
            outbox.addElement(stored);
            // Saved before sending, so the mail stays queued if sending fails or the application
            // stops.
            saveOutbox();
        }
        Vector pending = new Vector(1);
        pending.addElement(stored);
        // Only this mail is sent here; the others wait for loadOutbox.
        sendInBackground(pending);
    }

    /**
     * Files are read and encoded on a thread of their own, so that the screen does not wait.
     */
    private static void sendInBackground(final Vector pending) {
        new Thread() {
            public void run() {
                // The mails of one batch are sent one after another on the same thread.
                for (int i = 0; i < pending.size(); i++) {
                    sendStored((StoredMessage) pending.elementAt(i));
                }
            }
        }.start();
    }

    /**
     * Reads the outbox of this account from its record store and sends every mail in it. Called
     * once the roster has come after login.
     */
    public static void loadOutbox() {
        Vector pending;
        synchronized (outbox) {
            readOutbox();
            // Copied, so sending runs outside the outbox lock.
            pending = new Vector(outbox.size());
            for (int i = 0; i < outbox.size(); i++) {
                pending.addElement(outbox.elementAt(i));
            }
        }
        sendInBackground(pending);
        refreshOutboxView();
    }

    /**
     * The outbox as mail list rows, newest first; each row knows its stored mail.
     */
    public static Vector getOutboxItems() {
        Vector rows = new Vector();
        synchronized (outbox) {
            readOutbox();
            // Mails are appended, so walking backwards lists the newest first.
            for (int i = outbox.size() - 1; i >= 0; i--) {
                StoredMessage stored = (StoredMessage) outbox.elementAt(i);
                MailMessage row = new MailMessage(stored.subject, "", stored.localId, true);
                row.setTo(parseAddresses(stored.to));
                Vector cc = parseAddresses(stored.cc);
                for (int j = 0; j < cc.size(); j++) {
                    row.addCc((EmailAddress) cc.elementAt(j));
                }
                // The outbox view (compose mode 4) shows the preview as html; the list shows the
                // first line.
                String text = stored.text == null ? "" : stored.text;
                row.setPreview(HtmlDocument.escapeWithBreaks(text), false);
                // At most the first 50 characters, with whitespace collapsed.
                row.firstLine = HtmlDocument.collapseWhitespace(text.length() > 50 ? text.substring(0, 50) : text);
                row.setLoadResult(stored);
                row.setDate(stored.timestamp);
                rows.addElement(row);
            }
        }
        return rows;
    }

    public static void removeFromOutbox(MailMessage message) {
        if (message == null) {
            return;
        }
        // Rows from getOutboxItems carry the local id of their stored mail.
        removeStored(message.index);
    }

    private static boolean removeStored(int localId) {
        synchronized (outbox) {
            readOutbox();
            for (int i = 0; i < outbox.size(); i++) {
                if (((StoredMessage) outbox.elementAt(i)).localId == localId) {
                    outbox.removeElementAt(i);
                    saveOutbox();
                    return true;
                }
            }
        }
        return false;
    }

    private static StoredMessage findStored(int localId) {
        synchronized (outbox) {
            // Looks only at the outbox in memory; the store is not read here.
            for (int i = 0; i < outbox.size(); i++) {
                StoredMessage stored = (StoredMessage) outbox.elementAt(i);
                if (stored.localId == localId) {
                    return stored;
                }
            }
        }
        return null;
    }

    /**
     * Record layout: UTF owner bare JID, int count, then each mail as StoredMessage.writeTo
     * writes it. The outbox of another account is dropped.
     */
    private static void readOutbox() {
        if (outboxLoaded) {
            return;
        }
        // Set before reading, so a failed read is not repeated until reset(true). Mails read
        // before the failure stay.
        outboxLoaded = true;
        outbox.removeAllElements();
        byte[] data = RecordStoreHelper.readRecord(OUTBOX_STORE, 0);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String owner = in.readUTF();
            XmppAccount account = App.settings;
            String jid = account != null ? account.getBareJid() : null;
            // With no account, or with another owner, the stored outbox is deleted.
            if (jid == null || !jid.equals(owner)) {
                RecordStoreHelper.deleteStore(OUTBOX_STORE);
                return;
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                outbox.addElement(StoredMessage.readFrom(in));
            }
        } catch (Exception e) {
        }
    }

    private static void saveOutbox() {
        // An empty outbox deletes its store instead of writing an empty record.
        if (outbox.isEmpty()) {
            RecordStoreHelper.deleteStore(OUTBOX_STORE);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            XmppAccount account = App.settings;
            String jid = account != null ? account.getBareJid() : null;
            out.writeUTF(jid == null ? "" : jid);
            out.writeInt(outbox.size());
            for (int i = 0; i < outbox.size(); i++) {
                StoredMessage.writeTo((StoredMessage) outbox.elementAt(i), out);
            }
            out.flush();
            RecordStoreHelper.writeRecord(bytes.toByteArray(), OUTBOX_STORE, 0, true);
        } catch (Throwable e) {
        }
    }

    /**
     * Sends the stored mail as the send request (the wire format is described at
     * buildSendRequest). Nothing is sent while offline; loadOutbox sends it after the next login.
     */
    private static void sendStored(StoredMessage stored) {
        XmppStream session = MailListScreen.getSession();
        // Offline, the mail stays queued; loadOutbox sends it after the next login.
        if (session == null) {
            refreshOutboxView();
            return;
        }
        try {
            IqPacket packet = buildSendRequest(stored);
            // The failed mark is cleared before sending; rank sets it again if an error comes
            // back.
            stored.setMarked(false);
            stored.preview = null;
            StanzaDispatcher.getInstance().addHandler(handler);
            ListScreen.showIfClear(stored.saved ? "Сохранение письма..." : "Отправка письма...", 1);
            RequestQueue.enqueue(session, packet, true);
        } catch (OutOfMemoryError e) {
            stored.setMarked(true);
            new ConfirmScreen("Недостаточно памяти", null);
        } catch (Throwable e) {
            stored.setMarked(true);
        }
        refreshOutboxView();
    }

    /**
     * Builds the send request of an outbox mail, in the form of the other mail requests (a set
     * iq to mail.ya.ru with a query in the yandex:mail namespace family):
     *
     * <pre>
     * &lt;iq to='mail.ya.ru' type='set' id='send_mail.LOCALID'&gt;
     *   &lt;query xmlns='yandex:mail:send' [node='DRAFTNODE']&gt;
     *     &lt;to&gt;a@x.ru, b@y.ru&lt;/to&gt;  &lt;cc&gt;...&lt;/cc&gt;  (as typed, may be empty)
     *     &lt;subject&gt;...&lt;/subject&gt;  &lt;body&gt;plain text&lt;/body&gt;
     *     [&lt;reply_to&gt;Reply-To of the mail answered&lt;/reply_to&gt;]
     *     [&lt;draft/&gt;]                    save to the drafts, do not send
     *     [&lt;mark type='replied|forwarded|forwarded | replied'&gt;
     *        &lt;message_id&gt;id of the mail answered (its node after the '/')
     *        &lt;/message_id&gt;&lt;/mark&gt;]
     *     &lt;x xmlns='yandex:mail:attach' [attach='SHORTID']&gt;   one per attachment
     *       &lt;name&gt;file name&lt;/name&gt; [&lt;type&gt;mime&lt;/type&gt;] &lt;bytes&gt;size&lt;/bytes&gt;
     *       [&lt;data&gt;base64 of the file&lt;/data&gt;]   (not for attach=, a part on the server)
     *     &lt;/x&gt;
     *   &lt;/query&gt;
     * &lt;/iq&gt;
     * </pre>
     *
     * node is the draft being edited: saving replaces it, sending removes it from the drafts. A
     * blog comment reply has only [subject], body and
     * &lt;yaru-reply feed_id item_no parent_id/&gt; in the query. The server answers with a result
     * (the mail leaves the outbox) or an error (it stays, marked as failed).
     */
    private static IqPacket buildSendRequest(StoredMessage stored) throws Exception {
        IqPacket packet = new IqPacket("mail.ya.ru", 0, SEND_ID + stored.localId);
        XmlElement query = packet.createNamespacedChild("query", "yandex:mail:send");
        XmlElement meta = stored.meta;

        // A blog comment reply carries none of the mail fields.
        if (stored.kind == 1) {
            String subject = meta == null ? null : meta.getAttribute("subject");
            if (subject != null && subject.length() > 0) {
                query.createChild("subject", subject);
            }
            query.createChild("body", stored.text == null ? "" : stored.text);
            XmlElement reply = meta == null ? null : meta.getChild("yaru-reply");
            if (reply != null) {
                query.addChild(reply);
            }
            return packet;
        }

        String node = meta == null ? null : meta.getAttribute("node");
        if (node != null && node.length() > 0) {
            query.setAttribute("node", node);
        }
        query.createChild("to", stored.to);
        query.createChild("cc", stored.cc);
        query.createChild("subject", stored.subject);
        query.createChild("body", stored.text == null ? "" : stored.text);
        if (stored.replyTo.length() > 0) {
            query.createChild("reply_to", stored.replyTo);
        }
        if (stored.saved) {
            query.createChild("draft", null);
        }
        XmlElement mark = meta == null ? null : meta.getChild("mark");
        if (mark != null) {
            query.addChild(mark);
        }

        Vector attachments = stored.attachments;
        if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                query.addChild(buildAttachment((Attachment) attachments.elementAt(i)));
            }
        }
        return packet;
    }

    /**
     * Attachment kinds: 0 a file (name is its path), 1 a photo (data), 2 a part of a mail on the
     * server (its short attach id is kept in mimeType).
     */
    private static XmlElement buildAttachment(Attachment attachment) throws Exception {
        XmlElement x = new XmlElement("x");
        x.setNamespace("yandex:mail:attach");
        String name = attachment.name == null ? "" : attachment.name;

        if (attachment.kind == 2) {
            // A part on the server travels by its id only; no data is read or sent.
            x.setAttribute("attach", attachment.mimeType);
            x.createChild("name", name);
            x.createChild("bytes", String.valueOf(attachment.size));
            return x;
        }

        byte[] data = attachment.data;
        // A file is read only at sending time; a photo brings its data with it.
        if (data == null) {
            data = readFile(name);
        }
        // A file is sent under its name without the folders.
        x.createChild("name", name.substring(name.lastIndexOf('/') + 1));
        String type = attachment.mimeType;
        // A photo without a type is sent as image/jpeg.
        if (type == null && attachment.kind == 1) {
            type = "image/jpeg";
        }
        if (type != null && type.length() > 0) {
            x.createChild("type", type);
        }
        // The size of the data sent, not attachment.size.
        x.createChild("bytes", String.valueOf(data.length));
        x.createChild("data", WapTextUtils.base64EncodeBytes(data, data.length));
        return x;
    }

    private static byte[] readFile(String path) throws Exception {
        FileAccess file = FileAccess.open(path);
        InputStream in = null;
        try {
            in = file.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Stops at the end of the stream, and also on a read of 0 bytes.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            file.close();
        }
    }

    /**
     * Splits "a@x.ru, "Name" &lt;b@y.ru&gt;" into addresses.
     */
    private static Vector parseAddresses(String text) {
        Vector result = new Vector();
        if (text == null) {
            return result;
        }
        int start = 0;
        // The <= reads the part after the last comma. Empty parts, as after a trailing comma or in
        // "", are skipped.
        while (start <= text.length()) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end).trim();
            if (part.length() > 0) {
                int open = part.indexOf('<');
                int close = part.indexOf('>', open + 1);
                if (open >= 0 && close > open) {
                    result.addElement(new EmailAddress(part.substring(open + 1, close).trim(),
                            part.substring(0, open).trim()));
                } else {
                    result.addElement(new EmailAddress(part));
                }
            }
            start = end + 1;
        }
        return result;
    }

    private static void refreshOutboxView() {
        // Errors are swallowed, so that refreshing the screen cannot stop a send or a reply from
        // being handled.
        try {
            MailListScreen list = MailListScreen.getInstance();
            if (isOutboxFolder(currentFolder) || list.getMode() == 2) {
                list.refreshOutbox();
            }
            ListScreen.refreshScreen();
        } catch (Throwable e) {
        }
    }

    /**
     * Takes the replies to the send requests: a result drops the mail from the outbox, an error
     * marks it as failed.
     */
    public final int rank(XmlElement element) {
        String id;
        // Only iq stanzas whose id has the send prefix are claimed; anything else returns 0 and
        // goes to other handlers.
        if (!(element instanceof IqPacket) || (id = element.getAttribute("id")) == null
                || !id.startsWith(SEND_ID)) {
            return 0;
        }
        int localId;
        try {
            // An id with a non-numeric tail after the prefix is not claimed either.
            localId = Integer.parseInt(id.substring(SEND_ID.length()));
        } catch (Exception e) {
            return 0;
        }

        String type = element.getAttribute("type");
        if ("result".equals(type)) {
            removeStored(localId);
            // Clears whichever progress hint sendStored showed.
            ListScreen.showHintIfMatch("Отправка письма...", 1);
            ListScreen.showHintIfMatch("Сохранение письма...", 1);
        } else if ("error".equals(type)) {
            StoredMessage stored = findStored(localId);
            if (stored != null) {
                stored.setMarked(true);
                // saveOutbox runs under the outbox lock, as in every other caller.
                synchronized (outbox) {
                    saveOutbox();
                }
            }
            ListScreen.showHint(null, 1);
            new ConfirmScreen("Не удалось отправить письмо", null);
        } else {
            // Other types, such as get or set, are not claimed.
            return 0;
        }

        refreshOutboxView();
        // 1 claims the stanza.
        return 1;
    }
}
