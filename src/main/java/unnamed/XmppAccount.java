/*
 * Holds the account's login, connection and signature settings, and persists them as one versioned
 * binary record in a record store. load fetches the record and read parses it, taking each newer
 * field only when the stored version is high enough; save writes format 18 in the same field
 * order. syncCurrent loads the account into App.settings when it is absent, disconnects, reloads
 * roster items, and reconnects when there is a password on an enabled account or a stored token.
 * The token lives hex-encoded in the extras table, and setting one clears the password.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import ru.yandex.mobile.mail.App;

public final class XmppAccount {
    private String login;
    private String password;
    /**
     * These defaults apply when the record is absent or older than the version that stores a
     * field.
     */
    private String domain = "ya.ru";
    private static String geckoHost = "gecko.yandex.net";
    private static String xmppHost = "xmpp.yandex.ru";
    private int port = 5222;
    private boolean savePassword = true;
    private String resource = "";
    /**
     * Fixed at construction and used as the resource part of the full address.
     */
    private final String clientId;
    public int pingInterval;
    public int connectMode;
    private int reconnectDelay;
    public String signature;
    private String lastFolder;
    public boolean signatureEnabled;
    public String signatureText;
    private SignatureUpdater editor;
    public boolean enabled;
    public int keepAlive;
    public String status;
    public byte[] avatar;
    public String avatarName;
    /**
     * Free-form string pairs saved after the avatar; the hex token is kept here under the key
     * token.
     */
    private Hashtable extras;

    public static String getServerHost() {
        String flag;
        // Returns the second host when the lowercased flag text is one of the accepted on-values,
        // and the first host otherwise.
        return (!(flag = "${gecko}".toLowerCase()).equals("true") && !"".equals(flag) && !"on".equals(flag) && !"yes".equals(flag) ? xmppHost : geckoHost);
    }

    public static String getStartupUrl() {
        String flag;
        // Applies the same flag test as getServerHost to choose between two startup query
        // prefixes.
        return (!(flag = "${heroism}".toLowerCase()).equals("true") && !"".equals(flag) && !"on".equals(flag) && !"yes".equals(flag) ? "http://mobile.online.yandex.net/yaonline/startup/?" : "http://mobile.online.heroism.yandex.ru/yaonline/startup/?");
    }

    /**
     * Returns whether a connection was started; when it was not, the password and token are wiped
     * from memory. initSignature runs first and resets the loaded signature settings to their
     * defaults.
     */
    public static boolean syncCurrent() {
        XmppAccount account;
        if ((account = App.settings) == null) {
            account = App.settings = load();
        }

        if (account != null) {
            account.initSignature();
            // The non-short-circuit or evaluates both operands; a token allows connecting even
            // with an empty password or a disabled account.
            boolean connect = (account.password.length() > 0 && account.enabled) | account.getToken() != null;
            MainController.getInstance().disconnect();
            MainController.getInstance().loadRosterItems();
            if (connect) {
                MainController.getInstance().reconnect(account.keepAlive);
            } else {
                account.password = "";
                account.setToken((byte[])null);
            }

            return connect;
        } else {
            return false;
        }
    }

    /**
     * An IOException stops parsing and keeps whatever fields were already read; the result is null
     * only when the login was never read.
     */
    private static XmppAccount read(DataInputStream stream) {
        XmppAccount account = new XmppAccount();

        try {
            // the leading byte is the record format version; later fields exist only in newer versions
            byte version = stream.readByte();
            account.login = stream.readUTF();
            account.password = stream.readUTF();
            if (version >= 10) {
                account.savePassword = stream.readBoolean();
            }

            account.domain = stream.readUTF();
            // Slots read and discarded keep later fields at the offsets that save writes them to.
            stream.readUTF();
            account.port = stream.readInt();
            account.resource = stream.readUTF();
            stream.readUTF();
            if (version >= 2) {
                stream.readBoolean();
            }

            if (version >= 7) {
                account.connectMode = stream.readInt();
                account.pingInterval = stream.readInt();
            }

            if (version >= 8) {
                stream.readBoolean();
            }

            if (version >= 9) {
                account.lastFolder = stream.readUTF();
            }

            if (version >= 11) {
                account.reconnectDelay = stream.readInt();
                stream.readBoolean();
            }

            if (version >= 13) {
                account.signatureEnabled = stream.readBoolean();
                account.signatureText = stream.readUTF();
            }

            if (version >= 14) {
                account.enabled = stream.readBoolean();
            }

            if (version >= 15) {
                account.keepAlive = stream.readInt();
            }

            if (version >= 16) {
                account.status = stream.readUTF();
            }

            if (version >= 17) {
                account.avatarName = stream.readUTF();
                int avatarSize = stream.readInt();
                // Avatars of 150000 bytes or more are never read; their bytes are skipped below so
                // the fields after them come from the right offset.
                if (account.avatarName != null && account.avatarName.length() > 0 && avatarSize > 0 && avatarSize < 150000) {
                    byte[] data;
                    try {
                        data = new byte[avatarSize];
                        stream.readFully(data);
                        account.avatar = data;
                    } catch (OutOfMemoryError e) {
                    }

                    // A failed allocation leaves the avatar null and clears its name, so the bytes
                    // are skipped below.
                    if (account.avatar == null) {
                        account.avatarName = "";
                    }
                }
                if (account.avatar == null) {
                    stream.skipBytes(avatarSize);
                }
            }

            if (version >= 18) {
                // Entries with empty keys are dropped, which also discards the padding pairs that
                // save may write.
                int count = stream.readInt();

                for(int i = 0; i < count; ++i) {
                    String key = stream.readUTF();
                    String value = stream.readUTF();
                    if (key != null && key.length() > 0) {
                        account.extras.put(key, value);
                    }
                }
            }
        } catch (IOException e) {
        }

        return account.login == null ? null : account;
    }

    public final String getFullJid() {
        // Builds login@domain/clientId; getBareJid leaves out the client id.
        return this.login + '@' + this.domain + '/' + this.clientId;
    }

    public final String getBareJid() {
        return this.login + '@' + this.domain;
    }

    /**
     * Reads record 0 of the store. A failure or a missing record gives null, and the stream is
     * closed in every case.
     */
    private static XmppAccount load() {
        DataInputStream stream = null;
        XmppAccount account = null;

        try {
            byte[] data;
            if ((data = RecordStoreHelper.readRecord("Yaccntdb", 0)) != null) {
                account = read(stream = new DataInputStream(new ByteArrayInputStream(data)));
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

        }

        return account;
    }

    /**
     * Field order mirrors read. Any Throwable abandons the write silently after closing the
     * stream.
     */
    public final void save() {
        DataOutputStream stream = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            (stream = new DataOutputStream(buffer)).writeByte(18);
            stream.writeUTF(this.login);
            // The password is stored only when savePassword is set; otherwise an empty string
            // takes its slot.
            stream.writeUTF(this.savePassword ? this.password : "");
            stream.writeBoolean(this.savePassword);
            stream.writeUTF(this.domain);
            // Constant placeholders fill the slots that read discards.
            stream.writeUTF("");
            stream.writeInt(this.port);
            stream.writeUTF(this.resource);
            stream.writeUTF(this.clientId);
            stream.writeBoolean(false);
            stream.writeInt(this.connectMode);
            stream.writeInt(this.pingInterval);
            stream.writeBoolean(false);
            stream.writeUTF(this.lastFolder);
            stream.writeInt(this.reconnectDelay);
            stream.writeBoolean(true);
            stream.writeBoolean(this.signatureEnabled);
            stream.writeUTF(this.signatureText);
            stream.writeBoolean(this.enabled);
            stream.writeInt(this.keepAlive);
            // The slot that read stores into status receives a folder key: a fixed marker while
            // the mail list is in mode 2, otherwise the current folder's sort key, or empty when
            // there is no folder.
            String folderKey;
            MailListScreen mailList;
            if ((mailList = MailListScreen.getInstance()) != null && mailList.getMode() == 2) {
                folderKey = "$FOLDERS$";
            } else {
                MailFolder folder = FolderManager.getCurrentFolder();
                folderKey = folder == null ? "" : folder.sortKey;
            }

            stream.writeUTF(folderKey);
            stream.writeUTF(this.avatarName);
            int avatarSize = this.avatar == null ? 0 : this.avatar.length;
            stream.writeInt(avatarSize);
            if (avatarSize > 0) {
                stream.write(this.avatar);
            }

            // Exactly size pairs are written; if the enumeration ends early, empty pairs make up
            // the count so the reader stays aligned.
            int size = this.extras.size();
            stream.writeInt(size);
            Enumeration keys = this.extras.keys();

            for(int i = 0; i < size; ++i) {
                if (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    Object value = this.extras.get(key);
                    stream.writeUTF(key);
                    stream.writeUTF((String)value);
                } else {
                    stream.writeUTF("");
                    stream.writeUTF("");
                }
            }

            // Written after the extras; read stops before reaching it.
            stream.writeUTF(this.domain);
            RecordStoreHelper.writeRecord(buffer.toByteArray(), "Yaccntdb", 0, true);
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {
                }
            }

            return;
        }

        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * With raw false, dots become hyphens when the domain fails the WapTextUtils domain check, so
     * a.b becomes a-b. A null login, or one without dots, comes back unchanged.
     */
    public final String getLoginName(boolean raw) {
        if (raw) {
            return this.login;
        } else {
            String login = this.login;
            if (login != null && login.indexOf('.') != -1 && !WapTextUtils.isYandexDomain(this.domain)) {
                StringBuffer buffer = new StringBuffer(login.length());

                for(int i = 0; i < login.length(); ++i) {
                    char ch = login.charAt(i);
                    buffer.append(ch == '.' ? '-' : ch);
                }

                return buffer.toString();
            } else {
                return login;
            }
        }
    }

    public final void setLogin(String login) {
        this.login = login;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final String getResource() {
        // An empty resource is reported as null.
        return this.resource.length() == 0 ? null : this.resource;
    }

    public final String getLastFolder() {
        return this.lastFolder;
    }

    public final void setLastFolder(String lastFolder) {
        this.lastFolder = lastFolder;
    }

    public final void setReconnectDelay(int reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }

    public final int getReconnectDelay() {
        return this.reconnectDelay;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final void setSignature(String signature) {
        String previous = this.signature;
        this.signature = signature;
        // Saves and refreshes the status text only on a change; a null previous value always
        // counts as one.
        if (previous == null || !previous.equals(signature)) {
            this.save();
            MainScreen.refreshStatusText();
        }

    }

    public final String toString() {
        return this.getFullJid();
    }

    /**
     * Makes sure the editor exists and registers it with the stanza dispatcher before sending the
     * signature request, so it is in place to receive the reply.
     */
    public final void applySignature() {
        this.signatureEnabled = false;
        if (this.editor == null) {
            this.initSignature();
        }

        StanzaDispatcher.getInstance().register(this.editor);
        MailListScreen.getInstance().sendRequest("yandex:mail:signature", "mail.ya.ru", "mail-signature", null, -1, null, false, true, 1);
    }

    public final void sendWithSignature(String text) {
        if (this.editor == null) {
            this.initSignature();
        }

        // The editor is created on first use, and the text is then passed with false as the second
        // argument.
        this.editor.sendSignature(text, false);
    }

    private void initSignature() {
        // Resets the signature flag and text to their defaults and replaces the editor.
        this.signatureEnabled = false;
        this.signatureText = "Отправлено из мобильной Яндекс.Почты: http://m.ya.ru/ymail";
        this.editor = new SignatureUpdater(this);
    }

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    public final String getStatus() {
        return this.status;
    }

    public final byte[] getToken() {
        Object token;
        // Decodes the hex token from extras, or returns null when none is stored.
        return (token = this.extras.get("token")) == null ? null : WapTextUtils.hexToBytes((String)token);
    }

    public final void setToken(byte[] token) {
        // A null token is removed; a non-null one is stored as hex and clears the password,
        // leaving the token as the credential syncCurrent checks.
        if (token == null) {
            this.extras.remove("token");
        } else {
            this.extras.put("token", WapTextUtils.bytesToHex(token));
            if (token != null) {
                this.password = "";
            }

        }
    }

    public XmppAccount() {
        // Joins a fixed prefix, the platform tag, the version and BuildInfo.getRandomId with
        // hyphens.
        this.clientId = "YaOnline-" + BuildInfo.getPlatformTag() + "-" + BuildInfo.getVersion() + "-" + BuildInfo.getRandomId();
        this.pingInterval = 60;
        this.connectMode = 1;
        this.reconnectDelay = 10;
        this.signature = "";
        this.lastFolder = "";
        this.signatureEnabled = false;
        this.signatureText = "Отправлено из мобильной Яндекс.Почты: http://m.ya.ru/ymail";
        this.enabled = true;
        this.keepAlive = 0;
        this.status = "";
        this.avatarName = "";
        this.extras = new Hashtable();
    }
}
