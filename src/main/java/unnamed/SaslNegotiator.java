/*
 * Runs the XMPP login as a RankFunction that StanzaDispatcher feeds with incoming stanzas. A zlib
 * compression offer in stream features is taken first. The next features choose a SASL mechanism:
 * a token mechanism if a token is stored, a digest-style one if not, and PLAIN when neither
 * applies. saslState records the choice for the challenge and success replies. The bind and
 * session features and results finish the login. Progress and failures go to the
 * FileActionListener. The return values follow the dispatcher's convention: 0 not handled, 1
 * consumed, 2 consumed and handler removed. After compression restarts the stream, run() sends a
 * "tick" element if nothing arrives within 10 s.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SaslNegotiator implements RankFunction, Runnable {

    /**
     * Values of saslState: PLAIN, the digest-style mechanism and the stored-token mechanism.
     */
    private final static int METHOD_BASIC = 0;
    private final static int METHOD_DIGEST = 1;
    private final static int METHOD_FAST = 2;


    private XmppAccount account;
    private XmppStream stream;
    /**
     * Set when the compressed stream restarts and cleared by any stanza other than a tick; the run
     * thread reads it after its sleep.
     */
    private volatile boolean running;
    private FileActionListener callback;
    /**
     * The 16-byte key made while answering a digest challenge; success uses it to decrypt the
     * token the server returns.
     */
    private byte[] token;
    private int saslState = METHOD_BASIC;

    public SaslNegotiator(XmppAccount account, FileActionListener callback, XmppStream stream) {
        this.callback = callback;
        this.account = account;
        this.stream = stream;
        this.running = false;
        // register drops any earlier handler of this same class, so only the newest negotiator
        // receives stanzas.
        StanzaDispatcher.getInstance().register(this);
    }

    /**
     * Sleeps 10 s, ignoring interruption, then sends a tick only if no other stanza has cleared
     * running in the meantime.
     */
    public void run() {
        int timeout = 10 * 1000;
        try {
            Thread.sleep(timeout);
        } catch (Exception ex) {
        }
        if (running) {
            rank(new XmlElement("tick"));
        }
    }

    public int rank(XmlElement stanza) {
        // A tick arriving while running is sent to the stream as is; a tick arriving after running
        // was cleared matches nothing below and returns 0.
        if (running && stanza.name.equals("tick")) {
            RequestQueue.enqueue(stream, stanza, false);
            return 0;
        }
        // Any real stanza cancels the pending tick.
        running = false;
        if (stanza.name.equals("stream:features")) {

            XmlElement compression = stanza.getChild("compression");
            // Compression is requested before authentication; the features sent after the
            // restarted stream then reach the mechanism choice below.
            if (compression != null && compression.findChildByText("zlib") != null) {
                XmlElement compress = new XmlElement("compress", null, null);
                compress.setAttribute("xmlns", "http://jabber.org/protocol/compress");
                compress.createChild("method", "zlib");
                RequestQueue.enqueue(stream, compress, false);
                return 1;
            }

            XmlElement saslMechanisms = stanza.getChild("mechanisms");
            if (saslMechanisms != null) {
                String text;
                byte[] fastToken;
                XmlElement auth = new XmlElement("auth", null, null);
                auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");

                fastToken = account.getToken();
                // The token mechanism is chosen only when a token is stored and the server offers
                // it.
                if ((fastToken != null) && saslMechanisms.findChildByText("X-YANDEX-OAUTH-FIMP") != null) {
                    auth.setAttribute("mechanism", "X-YANDEX-OAUTH-FIMP");
                    RequestQueue.enqueue(stream, auth, false);
                    text = "Вход...";
                    callback.onNameChanged(text);
                    saslState = METHOD_FAST;
                    return 1;
                }

                // The digest mechanism is used only without a stored token. A stored token with no
                // offered token mechanism falls through to PLAIN.
                if (fastToken == null && saslMechanisms.findChildByText("X-YANDEX-FIMP") != null) {
                    auth.setAttribute("mechanism", "X-YANDEX-FIMP");
                    RequestQueue.enqueue(stream, auth, false);
                    text = "Вход...";
                    callback.onNameChanged(text);
                    saslState = METHOD_DIGEST;
                    return 1;
                }

                // old school auth
                if (saslMechanisms.findChildByText("PLAIN") != null) {
                    auth.setAttribute("mechanism", "PLAIN");
                    StringBuffer sb = new StringBuffer();
                    // The PLAIN message is the bare JID, a NUL byte, the login name, a NUL byte
                    // and the password, all base64-encoded.
                    sb.append(WapTextUtils.toUtf8String(account.getBareJid()))
                            .append('\0')
                            .append(WapTextUtils.toUtf8String(account.getLoginName(false)))
                            .append('\0')
                            .append(WapTextUtils.toUtf8String(account.getPassword()));

                    auth.text = WapTextUtils.base64Encode(sb.toString());
                    RequestQueue.enqueue(stream, auth, true);
                    text = "Вход...";
                    callback.onNameChanged(text);
                    saslState = METHOD_BASIC;
                    return 1;
                }

                // No usable mechanism: records error stage 10, reports result code 4, and returns
                // 2 to drop this handler.
                LoginStats.setErrorStage(10, 0);
                callback.onResult("Внутренняя ошибка сервиса.", 4);
                return 2;
            }

            // The bind feature follows successful authentication. The iq id "bind" is what the
            // result check at the end matches.
            XmlElement bind = stanza.getChild("bind");
            if (bind != null) {
                IqPacket iq = new IqPacket(null, 0, "bind");
                XmlElement resource = iq.createNamespacedChild("bind", "urn:ietf:params:xml:ns:xmpp-bind");
                resource.createChild("resource", account.getClientId());
                RequestQueue.enqueue(stream, iq, true);
                return 1;
            }
        } else if (stanza.name.equals("challenge")) {
            try {
                // The challenge decodes to two hex numbers separated by '#': the nonce first and
                // the realm second. Without a '#', substring throws and the catch below reports
                // it.
                String response = WapTextUtils.base64DecodeString(stanza.getText());
                int separator = response.indexOf('#');
                BigNumber nonce = new BigNumber(response.substring(0, separator), 16);
                BigNumber realm = new BigNumber(response.substring(separator + 1, response.length()), 16);

                XmlElement replyTo = new XmlElement("response", null, null);
                replyTo.setNamespace("urn:ietf:params:xml:ns:xmpp-sasl");

                // The digest response is the login name, NUL, the password, NUL and the hex form
                // of a new 16-byte key, passed with realm and nonce to Crypto.digestResponse.
                if (saslState == METHOD_DIGEST) {
                    ByteArrayOutputStream userPassword = new ByteArrayOutputStream();
                    userPassword.write(account.getLoginName(false).getBytes("UTF-8"));
                    userPassword.write(0);
                    userPassword.write(account.getPassword().getBytes("UTF-8"));
                    userPassword.write(0);

                    Sha1Seeder seeder;
                    byte[] fastToken;

                    fastToken = new byte[16];
                    seeder = new Sha1Seeder();
                    if (seeder.seeded) {
                        throw new RuntimeException();
                    }
                    // The first 16 bytes of the SHA-1 state's digest become the key kept in token.
                    seeder.state.process();
                    System.arraycopy(seeder.state.digest, 0, fastToken, 0, fastToken.length);
                    seeder.seeded = true;

                    token = fastToken;
                    userPassword.write(WapTextUtils.bytesToHex(token).getBytes("UTF-8"));

                    byte[] digest = Crypto.digestResponse(userPassword.toByteArray(), realm, nonce);
                    replyTo.text = WapTextUtils.base64EncodeBytes(digest, digest.length);
                } else if (saslState == METHOD_FAST) {
                    ByteArrayOutputStream tokenResponse = new ByteArrayOutputStream();
                    tokenResponse.write(account.getLoginName(false).getBytes("UTF-8"));
                    tokenResponse.write(0);
                    tokenResponse.write(account.getToken());

                    byte[] digest = Crypto.digestResponse(tokenResponse.toByteArray(), realm, nonce);
                    replyTo.text = WapTextUtils.base64EncodeBytes(digest, digest.length);
                }
                RequestQueue.enqueue(stream, replyTo, false);

            } catch (Exception ex) {
                // Any failure while answering is logged with the account address and reported with
                // code 15; the method still returns 1.
                LoginStats.setErrorData(1, account.getLoginName(true) + "@" + account.getDomain());
                LoginStats.setErrorStage(1, 15);
                callback.onResult(ex.getMessage(), 15);
            }
            return 1;
        } else if (stanza.name.equals("response")) {
            // nothing to do here; falls through to the result check below
        } else if (stanza.name.equals("compressed")) {
            // switch the stream reader to compressed input, waiting briefly if it is not attached yet
            XmppStream target = stream;
            // If the socket reader is already attached it switches to compressed input straight
            // away.
            StreamPipe reader = target.socket;
            if (reader != null) {
                reader.wrapStreams();
            } else {
                // If the socket is still missing after 50 ms, compressionPending stays set.
                target.compressionPending = true;
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                StreamPipe pending = target.socket;
                if (target.compressionPending && pending != null) {
                    target.compressionPending = false;
                    pending.wrapStreams();
                }
            }
            try {
                // The stream header is sent again on the compressed stream, and the tick thread
                // starts.
                stream.sendStreamHeader();
                running = true;
                new Thread(this).start();
            } catch (IOException e) {
            }
            return 1;
        } else if (stanza.name.equals("failure")) {
            XmlElement element = stanza;
            if (!element.name.equals("failure")) {
                throw new IllegalArgumentException();
            }
            ErrorFormatter formatter = ErrorFormatter.parse(element, "urn:ietf:params:xml:ns:xmpp-sasl");
            int progress = 4;
            // Failure code 11 maps to result 1, code 28 to result 2, and anything else to 4.
            switch (formatter.code) {
                case 11:
                    progress = 1;
                    break;
                case 28:
                    progress = 2;
                    break;
                default:
                    break;
            }
            LoginStats.setErrorData(1, account.getLoginName(true) + "@" + account.getDomain());
            LoginStats.setErrorStage(1, progress);
            callback.onResult(formatter.toString(), progress);
        } else if (stanza.name.equals("success")) {
            // A digest login whose success carries text gets a new token, decrypted with the key
            // made in the challenge step and stored on the account for later token logins.
            if (saslState == METHOD_DIGEST && stanza.getText().length() > 0 && token != null) {
                byte[] decoded = XteaCipher.decode(WapTextUtils.base64DecodeBytes(stanza.getText()), token);
                StringBuffer tokenBuf = new StringBuffer();
                tokenBuf.append("token = ").append(WapTextUtils.bytesToHex(decoded))
                        .append(" / ").append(new String(decoded));

                this.account.setToken(decoded);
            }
            try {
                // The stream header is sent again after authentication; an IOException here is
                // ignored.
                stream.sendStreamHeader();
            } catch (IOException e) {
            }
            return 2;
        }
        // IQ results carry the id set when the request was sent: "bind" or "sess".
        if (stanza instanceof IqPacket && stanza.getType().equals("result")) {
            if (stanza.getAttribute("id").equals("bind")) {
                String jid = stanza.getChild("bind").getChildText("jid");
                this.callback.onPathChanged(jid);

                // The full JID from the bind result goes to onPathChanged before the session is
                // requested.
                IqPacket iq = new IqPacket(null, 0, "sess");
                iq.createNamespacedChild("session", "urn:ietf:params:xml:ns:xmpp-session");
                RequestQueue.enqueue(stream, iq, false);
                return 1;
            } else if (stanza.getAttribute("id").equals("sess")) {
                // The session result completes the login; returning 2 removes this handler.
                running = false;
                this.callback.onCancel(); // login successful
                return 2;
            }
        }
        return 0;
    }
}
