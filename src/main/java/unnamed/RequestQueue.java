/*
 * Sends XML stanzas through one static FIFO that a single worker thread drains at a time. enqueue
 * appends an element and its flush flag, records the target stream, starts a worker if none is
 * running and wakes it. The worker serializes each element into the stream's buffer and writes it
 * to the stream's socket. It exits after eight idle one-second waits, unless items arrived
 * meanwhile. cancelById marks queued elements dirty so the worker skips them.
 */
package unnamed;

import java.util.Vector;

public final class RequestQueue implements Runnable {
  private static final Vector queue = new Vector();
  private static final Vector queueFlags = new Vector();
  private static boolean running = false;
  /**
   * Each enqueue overwrites the target, so everything still queued goes to the most recently given
   * stream.
   */
  private static XmppStream target;
  private static StanzaDispatcher errorListener;

  RequestQueue() {
  }

  static void setErrorListener(StanzaDispatcher listener) {
    errorListener = listener;
  }

  public static void enqueue(XmppStream stream, XmlElement element, boolean flushAfter) {
    synchronized (queue) {
      try {
        target = stream;
        queue.addElement(element);
        // The flags sit in a parallel vector. Both vectors are added to and removed from together
        // under the queue lock, so index i in one matches index i in the other.
        queueFlags.addElement(new Byte(flushAfter ? (byte) 1 : (byte) 0));
        if (!running) {
          running = true;
          new Thread(new RequestQueue()).start();
        }
        queue.notifyAll();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Elements dirty when taken are dropped. One marked after it is taken but before it is written
   * is serialized and not sent.
   */
  static void cancelById(String requestId) {
    synchronized (queue) {
      for (int i = 0; i < queue.size(); i++) {
        XmlElement xmlElement = (XmlElement) queue.elementAt(i);
        if (requestId.equals(xmlElement.getAttribute("id"))) {
          xmlElement.dirty = true;
        }
      }
    }
  }

  public final void run() {
    int consecutiveEmpty;
    synchronized (queue) {
      if (!running)
        return;
      consecutiveEmpty = 0;
    }
    // The worker leaves after 8 empty polls in a row, about 8 s of idleness, since each empty poll
    // waits up to 1000 ms.
    while (consecutiveEmpty < 8) {
      byte flush = 1;
      XmlElement element = null;
      synchronized (queue) {
        if (queue.isEmpty()) {
          consecutiveEmpty++;
          try {
            queue.wait(1000L);
          } catch (Exception ignored) {
          }
        } else {
          consecutiveEmpty = 0;
          element = (XmlElement) queue.firstElement();
          if (element.dirty)
            element = null;
          // The flag is removed even for a dropped element, so the two vectors stay aligned.
          flush = ((Byte) queueFlags.firstElement()).byteValue();
          queue.removeElementAt(0);
          queueFlags.removeElementAt(0);
        }
      }
      if (element != null) {
        try {
          XmppStream stream = target;
          boolean flushNow = flush == 1;
          // The buffer is shared per stream and cleared before each element, so it holds exactly
          // one serialized stanza.
          stream.buffer.setLength(0);
          XmlElement.writeTo(element, stream.buffer);
          // cancelled elements are serialized but not sent
          StreamPipe transport;
          if (!element.dirty && (transport = stream.socket) != null) {
            transport.writeText(stream.buffer, flushNow);
          }
        } catch (OutOfMemoryError e) {
        } catch (Throwable e) {
          final StanzaDispatcher listener = errorListener;
          if (listener != null) {
            // Errors reach the listener only while it reports running; an OutOfMemoryError is
            // never forwarded.
            if (listener.isRunning()) {
              listener.onError(e);
            }
          }
        }
      }
    }
    synchronized (queue) {
      // An item can arrive after the loop's last empty check while running is still true, in which
      // case enqueue started no thread, so a new worker is started here.
      if (!queue.isEmpty()) {
        running = true;
        new Thread(new RequestQueue()).start();
      } else running = false;
    }
  }
}
