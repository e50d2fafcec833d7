/*
 * Downloads inline images in chunks over MainController.xmppSession on one background worker
 * thread, one image at a time in queue order. enqueue adds images; the worker in run takes the
 * head without removing it, sends a partial-attach request and sleeps on lock until
 * handleResponse, reached through rank on the dispatcher's thread, appends the chunk or records a
 * failure and sets responded. The worker keeps requesting the same image until it has an image or
 * has failed, then drops it from the queue. current, responded and the queue are shared by both
 * threads, and the queue's monitor also wakes the idle worker.
 */
package unnamed;

import java.util.Vector;

public final class AttachmentUploader implements RankFunction, Runnable {

    /**
     * Pending images in arrival order; the head is the one being fetched and stays queued until
     * finished, so enqueue's duplicate check covers it too.
     */
    private final Vector queue = new Vector();
    private InlineImage current;

    private static final Object lock = new Object();
    /**
     * Cleared before each request and set by wakeWaiter or by the 20-second timeout; because it is
     * checked in a loop, a reply that arrives before the worker starts waiting is not lost.
     */
    private volatile boolean responded;

    private static AttachmentUploader instance;

    private AttachmentUploader() {}

    /**
     * The first call registers the instance with StanzaDispatcher so rank sees incoming stanzas,
     * and starts the single worker thread.
     */
    public static synchronized AttachmentUploader getInstance() {
        if (instance == null) {
            instance = new AttachmentUploader();
            StanzaDispatcher.getInstance().register(instance);
            new Thread(instance).start();
        }
        return instance;
    }

    public final void enqueue(InlineImage image) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                InlineImage existing = (InlineImage) queue.elementAt(i);
                // Images are deduplicated by source, so enqueueing the same source twice keeps
                // only the first entry.
                if (existing.getSource().equals(image.getSource())) {
                    return;
                }
            }
            queue.addElement(image);
            // Wakes the worker from its idle wait on the queue.
            queue.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            try {
                AppSettings settings = AppSettings.getInstance();

                current = null;
                if (settings.loadImages) {
                    synchronized (queue) {
                        if (!queue.isEmpty()) {
                            try {
                                current = (InlineImage) queue.elementAt(0);
                            } catch (Throwable t) {
                            }
                        }
                    }
                }

                if (current != null) {
                    ListScreen.showIfClear("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0439...", 1);

                    while (true) {
                        responded = false;

                        long start = System.currentTimeMillis();

                        InlineImage img = current;
                        // The offset is read from img.getSize() on every round rather than counted
                        // here, while the requested size stays fixed at 5000.
                        int offset = img.getSize();

                        IqPacket iq = new IqPacket("mail.ya.ru", 1, "attach-partial");
                        XmlElement query = iq.createNamespacedChild("query", "yandex:mail:attach");

                        // The url is used, or the id when there is no url; handleResponse matches
                        // replies against these same two values.
                        query.setAttribute("attach", img.url == null ? img.id : img.url);

                        if (img.url != null) {
                            query.createChild("url", img.url);
                        } else if (img.name != null) {
                            query.createChild("name", img.name);
                        }

                        XmlElement inband = query.createChild("inband", null);
                        inband.setAttribute("offset", Integer.toString(offset));
                        inband.setAttribute("size", Integer.toString(5000));

                        XmlElement resize = query.createChild("resize", null);
                        resize.setAttribute("type", "image/jpeg");
                        resize.setAttribute("width", Integer.toString(img.getWidth()));
                        resize.setAttribute("height", Integer.toString(img.getHeight()));

                        RequestQueue.enqueue(MainController.xmppSession, iq, true);

                        // give up waiting for the chunk after 20 seconds
                        while (!responded) {
                            if (System.currentTimeMillis() - start > 20000L) {
                                current.timedOut = true;
                                responded = true;
                            } else {
                                synchronized (lock) {
                                    // Waiting in 2-second slices lets the 20-second deadline be
                                    // rechecked even when no notify arrives.
                                    lock.wait(2000L);
                                }
                            }
                        }

                        if (current != null) {
                            // A failed image gets the placeholder cached under its source key, and
                            // its holder is told true only when the queue held just this image.
                            if (current.isFailed()) {
                                StateListener listener = current.getHolder();
                                if (listener != null) {
                                    try {
                                        ImageCache.putCached(current.getSource(), ImageCache.getImage("_injar113"), 3);
                                        boolean hasMore;
                                        synchronized (queue) {
                                            hasMore = queue.size() > 1;
                                        }
                                        listener.onStateChanged(!hasMore);
                                    } catch (Throwable t) {
                                    }
                                }
                            } else if (current.getImage() != null) {
                                // complete
                            } else {
                                // Neither failed nor complete, so the loop requests the next chunk
                                // for the same image.
                                continue;
                            }
                        }

                        synchronized (queue) {
                            // Removal is a no-op if clearQueue has already emptied the queue.
                            queue.removeElement(current);
                            current = null;
                            break;
                        }
                    }
                }

                synchronized (queue) {
                    // With loadImages off, queued images wait too instead of spinning the loop.
                    if (queue.isEmpty() || !settings.loadImages) {
                        ListScreen.showHintIfMatch("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0439...", 1);
                        queue.wait(4000L);
                    }
                }
            } catch (Exception e) {
                // A fetch that throws ends that image, so the worker neither spins on it nor holds
                // up the images behind it.
                synchronized (queue) {
                    queue.removeElement(current);
                }
            }
        }
    }

    /**
     * Claims only responses whose id is attach-partial, the same string passed to every request,
     * and returns 0 for anything else; for matching replies it returns handleResponse's result.
     */
    public final int rank(XmlElement response) {
        if ("attach-partial".equals(response.getAttribute("id"))) {
            return handleResponse(response);
        }
        return 0;
    }

    /**
     * Since every request shares one id, a reply is tied to an image only by comparing its attach
     * attribute with current's url or id; a reply for another image is ignored but still returns
     * 1. Each failure path calls recordFailure and wakeWaiter so the worker stops waiting at once.
     */
    private int handleResponse(XmlElement response) {
        InlineImage img = current;
        if (img == null) {
            return 0;
        }

        try {
            String type = response.getAttribute("type");
            if (type.equals("error")) {
                img.recordFailure();
                wakeWaiter();
                return 0;
            }

            XmlElement query = response.findChild("query", "yandex:mail:attach");
            String attachName = query.getAttribute("attach");

            XmlElement dataChild = query.getChild("data");
            if (dataChild == null || attachName == null) {
                img.recordFailure();
                wakeWaiter();
                return 0;
            }

            // The presence of last_data_chunk marks the final piece and is passed on to
            // appendChunk.
            boolean isLast = query.getChild("last_data_chunk") != null;
            String chunk = dataChild.getText();
            if (chunk == null || chunk.length() == 0) {
                img.recordFailure();
                wakeWaiter();
                return 0;
            }

            synchronized (queue) {
                // An image that already has its picture takes no further chunks, so a late
                // duplicate reply is not appended again.
                if (img.getImage() == null && (attachName.equals(img.url) || attachName.equals(img.id))) {
                    img.appendChunk(chunk, isLast);
                    if (isLast) {
                        try {
                            StateListener listener = img.getHolder();
                            if (listener != null) {
                                // True when this image is the only one left in the queue, the same
                                // flag sent on failure.
                                listener.onStateChanged(queue.size() <= 1);
                            }
                        } catch (Throwable t) {
                            ImageCache.evictCache();
                        }
                    }
                    wakeWaiter();
                }
            }
            return 1;
        } catch (Throwable t) {
            ImageCache.evictCache();
            img.recordFailure();
            wakeWaiter();
            return 0;
        }
    }

    /**
     * Only queued entries are removed; an image the worker is fetching still has its reply
     * awaited, and its final removal then finds nothing.
     */
    public final void clearQueue() {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }

    /**
     * The flag is set under lock before notifying, so the worker sees it whether it is already
     * waiting or about to check.
     */
    private void wakeWaiter() {
        synchronized (lock) {
            responded = true;
            lock.notifyAll();
        }
    }
}
