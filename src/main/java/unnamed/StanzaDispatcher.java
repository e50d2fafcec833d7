/*
 * A singleton that receives stanzas through enqueue and dispatches them on its own thread started
 * by start(). Each pass waits up to 2.5 s, runs an hourly startup check, and drains the incoming
 * queue. Each stanza goes to the registered RankFunctions, newest first, until one returns 1
 * (consumed) or 2 (consumed and removed). If none takes it, the XmlHandler listener gets it, and
 * an unhandled iq get or set is sent back as an error. Outgoing stanzas wait in their own queue;
 * flushOutgoing passes them to RequestQueue only while paused is set and a stream is known. The
 * outgoing monitor guards both queues.
 */
package unnamed;

import java.util.Vector;

public final class StanzaDispatcher implements Runnable {
    
    /**
     * Fallback for stanzas no handler consumes; also receives onException and onStart.
     */
    private XmlHandler listener = null;
    /**
     * Guarded by its own monitor; iterated from the end so the most recently added handler ranks
     * first.
     */
    private final Vector handlers = new Vector();
    /**
     * Filled by enqueue and drained by run, both under the outgoing monitor.
     */
    private final Vector incoming = new Vector();
    private final Vector outgoing = new Vector();
    private boolean running;
    /**
     * Gates flushOutgoing. start() clears it and pause() and stop() set it.
     */
    private boolean paused;
    private XmppStream stream;
    private static StanzaDispatcher instance;
    
    

    boolean isRunning() {
        return running;
    }

    public void pause() {
        this.paused = true;
    }

    public static synchronized StanzaDispatcher getInstance() {
        if (instance == null) {
            instance = new StanzaDispatcher();
        }
        return instance;
    }
    
    private StanzaDispatcher() {
        // Registers with RequestQueue as its error listener, for which onError is provided.
        RequestQueue.setErrorListener(this);
    }
    
    /**
     * Each call starts a new dispatch thread on the given stream.
     */
    public void start(XmppStream stream) {
        this.stream = stream;
        paused = false;
        new Thread(this).start();
    }
    
    public void setListener(XmlHandler listener) {
        this.listener = listener;
    }
    
    /**
     * Keeps at most one handler per class; for example, a new SaslNegotiator replaces the previous
     * one.
     */
    public void register(RankFunction handler) {
        removeHandlersOfClass(handler.getClass());
        addHandler(handler);
    }
    
    public void addHandler(RankFunction handler) {
        synchronized (handlers) {
            // Adding the same handler twice is ignored.
            if (handlers.indexOf(handler) >= 0) return;
            handlers.addElement(handler);
        }
    }
    
    public void removeHandler(RankFunction handler) {
        synchronized (handlers) {
            try {
                handlers.removeElement(handler);
            } catch (Exception e) {
            }
        }
    }
    
    public void removeHandlersOfClass(Class handlerClass) {
        synchronized (handlers) {
            int i = 0;
            // The index advances only when nothing was removed, because removal shifts the next
            // element into slot i.
            while (i < handlers.size()) {
                Object o = handlers.elementAt(i);
                if (o.getClass().equals(handlerClass)) {
                    handlers.removeElementAt(i);
                } else {
                    i++;
                }
            }
        }
    }
    
    public void enqueue(XmlElement xte) {
        // Locks the outgoing monitor, not incoming, because run waits on it; notifyAll ends that
        // wait early.
        synchronized (outgoing) {
            incoming.addElement(xte);
            outgoing.notifyAll();
        }
    }
    
    public void run() {
        try {
            running = true;

            while (running) {
                long now;
                int dispatchResult;

                synchronized (outgoing) {

                    
                    try {
                        // The 2.5 s timeout lets the hourly check run even when no stanzas arrive.
                        outgoing.wait(2500);

                    } catch (InterruptedException ex) {
                    }
                    try {
                        now = System.currentTimeMillis();
                        // 60 * 60 * 1000 = 3,600,000 ms. lastCheckTime moves only when
                        // sendStartupUuid returns true, so a failed send is retried on the next
                        // pass.
                        if (lastCheckTime + (60 * 60 * 1000) < now) {
                            if (MailListScreen.getInstance() != null) {
                                if (MailListScreen.getInstance().sendStartupUuid()) {
                                    lastCheckTime = now;
                                }
                            }
                        }
                    } catch (Throwable ex) {
                    }
                    while (!incoming.isEmpty()) {
                        try {
                            // Stanzas are taken in arrival order.
                            XmlElement element = (XmlElement) incoming.firstElement();
                            incoming.removeElement(element);
                            dispatchResult = 0;

                            synchronized (handlers) {
                                // Removing rf inside the loop is harmless because the loop breaks
                                // right after.
                                for (int i = handlers.size() - 1; i >= 0; --i) {
                                    try {
                                        RankFunction rf = (RankFunction) handlers.elementAt(i);
                                        dispatchResult = rf.rank(element);
                                        if (dispatchResult == 1) {
                                            break;
                                        } else if (dispatchResult == 2) {
                                            handlers.removeElement(rf);
                                            break;
                                        }
                                    } catch (Throwable ex) {
                                    }
                                }
                            }

                            // The listener is asked only when the last handler result is 0.
                            if (dispatchResult == 0) {
                                if (listener != null) {
                                    dispatchResult = listener.handleElement(element);
                                }
                                if (dispatchResult == 0) {
                                    if (element instanceof IqPacket) {
                                        String type = element.getAttribute("type");
                                        // An iq without a type attribute throws here, and the
                                        // outer catch drops it.
                                        if (type.equals("get") || type.equals("set")) {
                                            // bounce unhandled get/set requests back as errors
                                            element.setAttribute("to", element.getAttribute("from"));
                                            element.setAttribute("from", null);
                                            element.setAttribute("type", "error");
                                            ErrorFormatter formatter = new ErrorFormatter(3, null);
                                            XmlElement error;
                                            if (formatter.code == 0) {
                                                error = null;
                                            } else {
                                                error = new XmlElement("error", null, null);
                                                String errorType;
                                                // Maps the formatter's error type to its XMPP name;
                                                // unknown values become "cancel".
                                                switch (formatter.errorType) {
                                                    case 1:
                                                        errorType = "modify";
                                                        break;
                                                    case 2:
                                                        errorType = "cancel";
                                                        break;
                                                    case 3:
                                                        errorType = "auth";
                                                        break;
                                                    case 4:
                                                        errorType = "wait";
                                                        break;
                                                    default:
                                                        errorType = "cancel";
                                                        break;
                                                }
                                                error.setAttribute("type", errorType);
                                                error.createNamespacedChild(formatter.condition, "urn:ietf:params:xml:ns:xmpp-stanzas");
                                                if (formatter.text != null) {
                                                    XmlElement text = error.createNamespacedChild("text", "urn:ietf:params:xml:ns:xmpp-stanzas");
                                                    text.text = formatter.text;
                                                }
                                            }
                                            element.addChild(error);
                                            RequestQueue.enqueue(stream, element, true);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                        }
                    }
                    // Runs on every pass while the outgoing lock is still held.
                    flushOutgoing();

                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Starts at 0, so the first pass runs the hourly check.
     */
    public static long lastCheckTime = 0;

    /**
     * The loop exits at the end of its current pass. This lock is on the instance, not on the
     * queue monitor.
     */
    public void stop() {
        synchronized (this) {
            running = false;
            paused = true;
        }
    }
    
    /**
     * Stops dispatching before telling the listener, so no further stanzas are routed after the
     * error.
     */
    public void onError(Throwable ex) {
        stop();
        if (listener != null) {
            listener.onException(ex);
        }
    }
    
    public void notifyListener() {
        if (listener != null) {
            listener.onStart();
        }
    }
    
    public void send(XmlElement xte) {
        // The connection is refreshed before the stanza is queued; the stanza stays queued if
        // flushOutgoing does not send it now.
        MainController.getInstance().refreshConnection();
        synchronized (outgoing) {
            outgoing.addElement(xte);
            flushOutgoing();
        }
    }

    private void flushOutgoing() {
        XmppStream target;
        // Nothing is sent unless paused is set and a stream is known; queued stanzas otherwise
        // wait for a later flush.
        if (paused) {
            target = this.stream;
            if (target == null) return;
            while (!outgoing.isEmpty()) {
                XmlElement xte = (XmlElement) outgoing.firstElement();
                outgoing.removeElementAt(0);
                RequestQueue.enqueue(target, xte, true);
            }
        }
    }
    
    /**
     * Marks every queued stanza with this id as dirty; a null id throws on equals.
     */
    public void markAcknowledged(String id) { //add packet id marker
        synchronized (outgoing) {
            for (int i = 0; i < outgoing.size(); i++) {
                XmlElement xte = (XmlElement) outgoing.elementAt(i);
                if (id.equals(xte.getAttribute("id"))) {
                    xte.dirty = true;
                }
            }
        }
        
        // Also cancels the request with this id in RequestQueue.
        RequestQueue.cancelById(id);
    }
}
