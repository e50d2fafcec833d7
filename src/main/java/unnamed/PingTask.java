package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import ru.yandex.mobile.mail.App;

/**
 * Keep-alive timer for an XMPP stream; mode 1 sends whitespace, mode 2 an empty iq, mode 3 a ping
 * iq that expects a reply.
 */
public final class PingTask extends TimerTask {
    Timer timer;
    private int mode;
    private final XmppStream connection;

    public PingTask(XmppStream xmppStream, int i, int i2) {
        this.connection = xmppStream;
        this.timer = new Timer();
        this.mode = i2;
        // i is in seconds, used both for the first delay and the period; 30 gives 30000 ms.
        long j = (long) (i * 1000);
        this.timer.schedule(this, j, j);
    }

    public final void run() {
        try {
            XmppStream xmppStream = this.connection;
            int i = this.mode;
            XmppStream xmppStream2 = xmppStream;
            switch (i) {
                case 1:
                    xmppStream2.send(" ");
                    break;
                case 2:
                    xmppStream2.send("<iq/>");
                    return;
                case 3:
                    // A ping from the previous tick still unanswered is reported as a timeout
                    // error instead of sending another.
                    if (xmppStream2.pingPending) {
                        StanzaDispatcher.getInstance().onError(new Exception("Ping Timeout"));
                        return;
                    }
                    XmppStream xmppStream3 = xmppStream2;
                    IqPacket iqPacket = new IqPacket(App.settings.getDomain(), 1, "ping");
                    iqPacket.createNamespacedChild("ping", "urn:xmpp:ping");
                    // Marked before queuing so the next tick can tell whether the reply arrived.
                    xmppStream3.pingPending = true;
                    RequestQueue.enqueue(xmppStream3, iqPacket, false);
                    return;
                default:
                    break;
            }
        } catch (Throwable th) {
            // Errors go to the dispatcher; the timer keeps running.
            StanzaDispatcher.getInstance().onError(th);
        }
    }
}
