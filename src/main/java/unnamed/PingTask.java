/*
 * Keep-alive task that owns its Timer and schedules itself when constructed. Each tick acts on the
 * XMPP stream according to mode: a single space, a bare iq element, or an urn:xmpp:ping request
 * whose pending flag turns a still unanswered ping into a "Ping Timeout" error on the next tick.
 * Any other mode does nothing.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import ru.yandex.mobile.mail.App;

public final class PingTask extends TimerTask {
    Timer timer;
    /**
     * Chooses the keep-alive kind: 1, 2 or 3; other values leave each tick idle.
     */
    private int mode;
    private final XmppStream connection;

    public PingTask(XmppStream xmppStream, int intervalSeconds, int mode) {
        this.connection = xmppStream;
        this.timer = new Timer();
        this.mode = mode;
        // intervalSeconds is used both for the first delay and the period; 30 gives 30000 ms.
        long period = (long) (intervalSeconds * 1000);
        this.timer.schedule(this, period, period);
    }

    public final void run() {
        try {
            XmppStream xmppStream = this.connection;
            switch (this.mode) {
                case 1:
                    xmppStream.send(" ");
                    break;
                case 2:
                    xmppStream.send("<iq/>");
                    return;
                case 3:
                    // A flag still set from the previous tick means no answer arrived within one
                    // period, so an error is reported instead of sending again.
                    if (xmppStream.pingPending) {
                        StanzaDispatcher.getInstance().onError(new Exception("Ping Timeout"));
                        return;
                    }
                    IqPacket iqPacket = new IqPacket(App.settings.getDomain(), 1, "ping");
                    iqPacket.createNamespacedChild("ping", "urn:xmpp:ping");
                    // Set before enqueueing, so the next tick sees an outstanding ping even if the
                    // request is still queued.
                    xmppStream.pingPending = true;
                    RequestQueue.enqueue(xmppStream, iqPacket, false);
                    return;
                default:
                    break;
            }
        } catch (Throwable th) {
            StanzaDispatcher.getInstance().onError(th);
        }
    }
}
