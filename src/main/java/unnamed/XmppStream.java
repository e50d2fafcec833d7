/*
 * Handles an XMPP client stream over a StreamPipe. It writes the opening stream header, and its
 * run loop polls the pipe and feeds the bytes to an HtmlTokenizer, which calls back onTag and
 * onEndTag. Each completed element is passed to the StanzaDispatcher queue. The stream end tag or
 * a top-level stream:error stops the dispatcher, releases the pipe and throws ProtocolException.
 * close cancels the keep-alive timer, sends the closing tag and releases the pipe.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import ru.yandex.mobile.mail.App;

public final class XmppStream extends CacheBase implements ResponseHandler, Runnable {
   public final XmppAccount account;
   public StreamPipe socket;
   public String host;
   public boolean connected = false;
   public String from;
   public boolean compressionPending;
   public boolean pingPending;
   CharBuilder buffer = new CharBuilder(500);
   public PingTask keepAliveTimer;
   private static int idCounter;

   public XmppStream(XmppAccount account) {
      this.account = account;
   }

   /**
    * Codes other than 8 are ignored, and 0 is returned in every case; run passes this object as
    * the handler of its out-of-memory ConfirmScreen.
    */
   public final int handle(int code, Object data) {
      if (code == 8) {
         App.instance.exit();
      }

      return 0;
   }

   /**
    * The header addresses host and fixes the language to "ru"; like every write, it is skipped
    * when no pipe is set.
    */
   public final void sendStreamHeader() throws IOException {
      StringBuffer header;
      (header = new StringBuffer()).append("<stream:stream to='");
      header.append(this.host);
      header.append("' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0' xml:lang='");
      header.append("ru");
      header.append("'>");
      this.send(header.toString());
   }

   public final boolean onTag(String tag, Vector attributes) {
      if (tag.equals("stream:stream")) {
         // The opening stream tag is checked for an id before the dispatcher's listener is
         // notified.
         HtmlTokenizer.requireAttribute("id", attributes);
         StanzaDispatcher.getInstance().notifyListener();
         return false;
      } else {
         return super.onTag(tag, attributes);
      }
   }

   public final void onEndTag(String tag) throws ProtocolException {
      XmlElement element;
      StanzaDispatcher dispatcher;
      // With no element under construction, the end tag is at stream level; only stream:stream
      // acts there, and any other tag is ignored.
      if ((element = this.currentElement) == null) {
         if (tag.equals("stream:stream")) {
            dispatcher = StanzaDispatcher.getInstance();
            dispatcher.stop();
            if (this.socket != null) {
               this.socket.startAsync();
            }

            this.socket = null;
            throw new ProtocolException("Normal stream shutdown");
         }

         return;
      } else if (element.parent == null && this.currentElement.name.equals("stream:error")) {
         element = this.currentElement;
         if (!element.name.equals("stream:error")) {
            throw new IllegalArgumentException();
         }

         // The error is parsed against the XMPP streams namespace, and its text follows "Stream
         // error: " in the exception message.
         ErrorFormatter error = ErrorFormatter.parse(element, "urn:ietf:params:xml:ns:xmpp-streams");
         StringBuffer message = new StringBuffer();
         message.append("Stream error: ");
         message.append(error.toString());
         dispatcher = StanzaDispatcher.getInstance();
         dispatcher.stop();
         if (this.socket != null) {
            this.socket.startAsync();
         }

         this.socket = null;
         throw new ProtocolException(message.toString());
      }

      super.onEndTag(tag);
   }

   protected final void onElement(XmlElement element) {
      StanzaDispatcher.getInstance().enqueue(element);
   }

   public final void run() {
      try {
         // One 512-byte buffer is reused for every read; the reader's limit and position are reset
         // so the tokenizer sees only the bytes just read.
         HtmlTokenizer tokenizer = new HtmlTokenizer(this, 33792);
         byte[] data = new byte[512];
         ByteArrayCharReader reader = new ByteArrayCharReader(data);
         // Sets the last check to 7 seconds short of one hour ago: now − 3,600,000 + 7,000 ms.
         StanzaDispatcher.lastCheckTime = System.currentTimeMillis() - 3600000L + 7000L;

         while(true) {
            StreamPipe pipe;
            int count;
            // With no pipe or an empty read, the loop sleeps 60 ms and polls again; only a thrown
            // Throwable ends it.
            if ((count = (pipe = this.socket) == null ? 0 : pipe.readBytes(data)) == 0) {
               try {
                  Thread.sleep(60L);
               } catch (Exception e) {
               }
            } else {
               ByteArrayCharReader target;
               (target = reader).limit = count;
               target.position = 0;
               tokenizer.feed(reader, true);
            }
         }
      } catch (OutOfMemoryError e) {
         // Memory exhaustion shows a ConfirmScreen with this stream as handler; any other failure
         // goes to the dispatcher's onError.
         new ConfirmScreen("Недостаточно памяти", this);
      } catch (Throwable e) {
         StanzaDispatcher.getInstance().onError(e);
      }
   }

   /**
    * The listener is detached before the closing tag is sent. If that send throws, dispatcher.stop
    * is skipped, but the finally block still calls startAsync and drops the pipe.
    */
   public final void close() {
      PingTask pingTask;
      if (this.keepAliveTimer != null && (pingTask = this.keepAliveTimer).timer != null) {
         pingTask.cancel();
         pingTask.timer.cancel();
         pingTask.timer = null;
      }

      StanzaDispatcher dispatcher;
      (dispatcher = StanzaDispatcher.getInstance()).setListener((XmlHandler)null);

      try {
         if (this.socket != null) {
            try {
               Thread.sleep(300L);
            } catch (Exception e) {
            }

            this.send("</stream:stream>");
         }

         dispatcher.stop();
      } catch (IOException e) {
      } finally {
         if (this.socket != null) {
            this.socket.startAsync();
            this.socket = null;
         }

      }

   }

   /**
    * Copies text into a CharBuilder sized to it and writes it to the pipe; with no pipe it does
    * nothing.
    */
   final void send(String text) throws IOException {
      StreamPipe pipe;
      if ((pipe = this.socket) != null) {
         CharBuilder chars = new CharBuilder(text.length());
         chars.appendString(text);
         pipe.writeText(chars, false);
      }
   }

   /**
    * The counter is shared by every stream; the first call returns 0.
    */
   public static int nextId() {
      return idCounter++;
   }
}
