/*
 * Singleton FIFO that runs ResultCallback.accept calls on one background thread started by the
 * first getInstance. post appends the callback and payload to parallel vectors under the instance
 * lock and notifies; run drains them through takeNext, then waits up to a second at a time while
 * the queue is empty. A Throwable from a callback is swallowed and the loop continues, so the
 * thread never ends.
 */
package unnamed;

import java.util.Vector;

public final class CallbackQueue implements Runnable {
    private Vector callbacks;
    private Vector payloads;
    private static CallbackQueue instance;

    private CallbackQueue() {
        this.callbacks = new Vector();
        this.payloads = new Vector();
    }

    /**
     * Static synchronized, so concurrent first calls create exactly one instance and one thread.
     */
    public static synchronized CallbackQueue getInstance() {
        if (instance == null) {
            instance = new CallbackQueue();
            new Thread(instance).start();
        }
        return instance;
    }

    public final synchronized void post(ResultCallback callback, Object result) {
        this.callbacks.addElement(callback);
        this.payloads.addElement(result);
        this.notifyAll();
    }

    public final void run() {
        while (true) {
            try {
                Object[] entry;
                // takeNext holds the lock only while removing, so callbacks run without it and
                // post is not blocked by a slow callback.
                while ((entry = this.takeNext()) != null) {
                    ((ResultCallback) entry[0]).accept(entry[1]);
                }
                // instance is this object, so this.wait is legal; the one-second timeout re-checks
                // even if a notify came before the wait.
                synchronized (instance) {
                    while (true) {
                        if (this.callbacks.isEmpty()) {
                            this.wait(1000L);
                        } else {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                continue;
            }
        }
    }

    private synchronized Object[] takeNext() {
        Object[] entry = null;
        if (!this.callbacks.isEmpty()) {
            entry = new Object[2];
            ResultCallback callback = (ResultCallback) this.callbacks.elementAt(0);
            Object payload = this.payloads.elementAt(0);
            entry[0] = callback;
            entry[1] = payload;
            this.callbacks.removeElementAt(0);
            this.payloads.removeElementAt(0);
        }
        return entry;
    }
}
