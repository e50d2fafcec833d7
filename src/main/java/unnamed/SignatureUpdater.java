/*
 * Keeps the mail signature in an XmppAccount in step with the server over iq stanzas tagged
 * mail-signature. sendSignature stores a signature locally, registers this object with
 * StanzaDispatcher and sends it. rank reads replies, adopting the server's signature or pushing a
 * fixed default when the server's is blank and the local one is not enabled. showingError links
 * the two: it is set when the default is pushed, and the next reply either enables the signature
 * on App.settings or, on error, just clears the flag.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import ru.yandex.mobile.mail.App;

public final class SignatureUpdater implements RankFunction {
    private boolean showingError = false;
    private final XmppAccount settings;

    public SignatureUpdater(XmppAccount settings) {
        this.settings = settings;
    }

    /**
     * Returns 0 for anything that is not an iq reply with this id, 1 once an item element is
     * handled, and 2 for an error reply or one without items. Only the first item child is read.
     */
    public final int rank(XmlElement el) {
        String id;
        if (el instanceof IqPacket) {
            id = el.getAttribute("id");
            if (id != null && id.equals("mail-signature")) {
                id = el.getAttribute("type");
                if (id.equals("error")) {
                    showingError = false;
                    return 2;
                }
                if (showingError) {
                    showingError = false;
                    XmppAccount account = App.settings;
                    if (account != null) {
                        account.signatureEnabled = true;
                        account.save();
                    }
                }
                XmlElement query = el.getChild("query");
                if (query != null) {
                    Vector wss = query.children;
                    if (wss != null) {
                        Enumeration e = wss.elements();
                        while (e.hasMoreElements()) {
                            query = (XmlElement) e.nextElement();
                            if (query.name.equals("item")) {
                                if (settings != null) {
                                    String sig = query.getChild("signature").getText();
                                    // A blank server signature is still adopted, as an empty
                                    // string, when the account already has the signature enabled.
                                    if ((sig != null && sig.trim().length() != 0) || settings.signatureEnabled) {
                                        if (sig == null) {
                                            sig = "";
                                        }
                                        if (!sig.equals(settings.signatureText)) {
                                            settings.signatureText = sig;
                                            settings.save();
                                        }
                                    } else {
                                        showingError = true;
                                        sendSignature("Отправлено из мобильной Яндекс.Почты: http://m.ya.ru/ymail", true);
                                    }
                                }
                                return 1;
                            }
                        }
                    }
                }
                return 2;
            }
        }
        return 0;
    }

    public final void sendSignature(String sig, boolean force) {
        // Without force, nothing is stored or sent when the signature is unchanged.
        if (force || !settings.signatureText.equals(sig)) {
            settings.signatureText = sig;
            settings.save();
            IqPacket get = new IqPacket("mail.ya.ru", 0, "mail-signature");
            XmlElement query = get.createNamespacedChild("query", "yandex:mail:signature");
            query.createChild("signature", settings.signatureText);
            StanzaDispatcher dispatcher = StanzaDispatcher.getInstance();
            dispatcher.register(this);
            dispatcher.send(get);
        }
    }
}
