/*
 * Requests a contact's vCard over XMPP and either shows it as a scrollable HTML card or, when
 * showCard is false, only keeps data from the reply in its public fields. The constructor builds
 * an iq whose id starts with vcard-pull., registers this object with StanzaDispatcher and sends
 * it. rank then picks out the matching reply by its id and sender. A result fills photo, plus
 * photoHash and mood when withoutPhoto is set. It then either builds the card into vcardView from
 * the /vcard resource table or, with no card, calls MainScreen.finishAvatarChange(true). An error
 * reply calls finishAvatarChange(false). Once the card exists, key and pointer events go to
 * vcardView.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VCardScreen extends ListScreen implements ResponseHandler, RankFunction, CommandListener {
  private Command backCommand;
  private ChatContact account;
  private static int photoCounter = 0;
  private ScrollCanvas vcardView;
  public byte[] photo;
  private Image photoImage;
  public String photoHash;
  /**
   * True builds and shows the card. False only fetches data, with no hint and no commands.
   */
  private final boolean showCard;
  private final boolean withoutPhoto;
  public String mood;
  public XmlElement lastStanza;
  /**
   * Id of the one request this screen answers to.
   */
  private String requestId = "";

  public VCardScreen(ChatContact account, boolean showCard, boolean withoutPhoto) {
    this.account = account;
    if (showCard) {
      setParentForm(new ItemPanel(account));
      this.backCommand = new Command("Назад", Command.BACK, 100);
      addCommand(backCommand);
      setCommandListener(this);
      showThis();
    }
    this.showCard = showCard;
    this.withoutPhoto = withoutPhoto;

    XmlElement iq;
    // Id generation and packet creation lock on the class, so screens built at the same time take
    // their ids one at a time.
    synchronized (VCardScreen.class) {
      requestId = "vcard-pull." + XmppStream.nextId();
      iq = new IqPacket(this.account.jid, 1, requestId);
    }
    XmlElement vCard = iq.createNamespacedChild("vCard", "vcard-temp");
    if (this.withoutPhoto) {
      // Marks the request with without-photo="true". In this mode the reply is also read for
      // PHOTO-HASH and MOOD.
      vCard.setAttribute("without-photo", "true");
    }
    if (this.showCard && !this.withoutPhoto) {
      showHint("Получение информации...", 1);
    }
    // Registers before sending, so even a quick reply reaches rank.
    StanzaDispatcher.getInstance().addHandler(this);
    StanzaDispatcher.getInstance().send(iq);
  }

  /**
   * Returns 1 when the stanza is the reply to this request and has been used, and 0 to leave it
   * for other handlers. Only an iq carrying exactly requestId and sent from the contact's address
   * matches.
   */
  public final int rank(XmlElement stanza) {
    if (!(stanza instanceof IqPacket))
      return 0;
    String stanzaId = stanza.getAttribute("id");
    if (!stanzaId.startsWith("vcard-pull.") || !stanzaId.equals(requestId))
      return 0;
    MailAddress fromAddress = new MailAddress(stanza.getAttribute("from"));
    if (!this.account.contact.equalsAddress(fromAddress, false))
      return 0;
    if (!this.showCard)
      lastStanza = stanza;
    String type = stanza.getAttribute("type");
    // Falls back to a vCard child in any namespace.
    XmlElement vCard = stanza.findChild("vCard", "vcard-temp");
    if (vCard == null)
      vCard = stanza.getChild("vCard");
    if (type.equals("result") && vCard != null) {
      try {
        StringBuffer card = null;
        Vector tags = null;
        Vector attrs = null;
        Vector names = null;
        int width = DeviceInfo.getScreenWidth() - 2;
        int viewWidth = 0;
        int viewHeight = 0;
        // The card page is built only when it will be shown. Its height is what remains below the
        // header's content and above the command bar.
        if (this.showCard) {
          card = new StringBuffer();
          viewWidth = width;
          viewHeight = DeviceInfo.getScreenHeight() - content.getHeight() - CommandMenu.getBarHeight();
          card.append("<html>");
          card.append("<b>").append("JID: ").append("</b>")
                  .append(escapeHtml(this.account.altName)).append("<br/>");
          ResourceReader reader = new ResourceReader();
          // Three parallel columns, read row by row: the vCard tag, an optional sub-element name,
          // and the label shown.
          Vector[] tables = reader.loadTable("/vcard", 3);
          tags = tables[0];
          attrs = tables[1];
          names = tables[2];
        }
        XmlElement vcard = vCard;

        try {
          if (this.withoutPhoto) {
            this.photoHash = vcard.getChildText("PHOTO-HASH");
            this.mood = vcard.getChildText("MOOD");
          }
          XmlElement photoChild;
          XmlElement binvalChild;
          Vector binvalData;
          byte[] data;
          // The photo bytes are the last entry under PHOTO/BINVAL, cast to a byte array. Any
          // failure, a bad image included, is caught, so the card is built without the photo.
          if ((photoChild = vcard.getChild("PHOTO")) != null &&
                  (binvalChild = photoChild.getChild("BINVAL")) != null &&
                  (binvalData = binvalChild.children) != null &&
                  (data = (byte[]) binvalData.lastElement()) != null) {
            this.photo = data;
            if (this.showCard) {
              this.photoImage = Image.createImage(data, 0, data.length);
              // Each decoded photo is cached under a new key, vc0, vc1 and so on, which the img
              // tag below refers to.
              ImageCache.putCached("vc" + photoCounter, this.photoImage, 2);
              card.append("<table border=\"0\"><tr><td></td><td>").
                  append("<img src=\"").append("vc").append(photoCounter).
                  append("\" /><br/></td><td></td></tr></table>");
              ++photoCounter;
            }
          }
        } catch (Throwable ignored) {
        }
        if (!this.showCard) {
          MainScreen.finishAvatarChange(true);
        } else {
          card.append("<table border=\"1\" width=\"100%\">");
          // The row count comes from the sub-element column, and tags and labels are read at the
          // same index.
          for (int row = 0; row < attrs.size(); ++row) {
            // A failure in one row drops only that row.
            try {
              String tag = (String) tags.elementAt(row);
              String attr = (String) attrs.elementAt(row);
              XmlElement field = vcard.getChild(tag);
              // A row with a sub-element name reads that child of the tag's element. A missing
              // element or empty text skips the row.
              if (attr != null && field != null) {
                field = field.getChild(attr);
              }
              String value = field == null ? null : field.getText();
              if (value != null && value.length() > 0) {
                String label = (String) names.elementAt(row);
                // The values m and f are shown as words and set account.gender to 1 or 2. Any
                // other value skips the row through continue.
                if (tag.equals("GENDER")) {
                  if (value.equals("m")) {
                    value = "мужской";
                    this.account.gender = 1;
                  } else {
                    if (value.equals("f")) {
                      value = "женский";
                      this.account.gender = 2;
                    } else
                      continue;
                  }
                }
                // Phone numbers, e-mail addresses and http or https URLs become links. A phone
                // link keeps only digits, and an e-mail link gets mailto: in front.
                boolean isPhone = tag.equals("TEL") && WapTextUtils.isPhoneNumberAt(value, 0, value.length());
                boolean isEmail = tag.equals("EMAIL");
                boolean isUrl = tag.equals("URL") &&
                        (value.startsWith("http://") || value.startsWith("https://"));
                card.append("<tr>");
                if (isPhone || isEmail || isUrl) {
                  String link = value;
                  if (isPhone) {
                    link = WapTextUtils.keepDigits(value);
                  } else if (isEmail) {
                    link = "mailto:" + value;
                  }
                  card.append("<td><b>").append(label).append("</b></td><td>");
                  card.append("<a href=\"").append(escapeHtml(link)).
                      append("\">").append(escapeHtml(value)).append("</a><br/></td>");
                } else {
                  card.append("<td><b>").append(label).append("</b></td><td>");
                  card.append(escapeHtml(value)).append("<br/></td>");
                }
                card.append("</tr>");
              }
            } catch (Exception ignored) {
            }
          }
          card.append("</table>");
          XmlElement descChild;
          if ((descChild = vcard.getChild("DESC")) != null) {
            try {
              String desc = null;
              // A DESC with no child elements gives its text. Otherwise only the first child's
              // string form is used.
              if (descChild.children == null || descChild.children.isEmpty())
                desc = descChild.text;
              else {
                XmlElement firstChild = (XmlElement) descChild.children.firstElement();
                desc = firstChild.toString();
              }
              StringBuffer descCard = new StringBuffer();
              descCard.append("<br/>");
              // DESC goes in unescaped, so any markup in it reaches the parser, with the text
              // inside its angle brackets lowercased.
              appendLowercaseText(descCard, desc);
              card.append(descCard.toString());
            } catch (Throwable ignored) {
            }
          }
          card.append("</html>");
          HtmlParser parser = new HtmlParser();
          HtmlDocument result = parser.parse(card.toString());
          HtmlDocument layout = new LayoutEngine().layoutPage(result, width);
          // This screen is passed to the view, and its handle method opens a URL for event 6.
          this.vcardView = new ScrollCanvas(layout, 0, this, viewWidth, viewHeight);
          refreshScreen();
        }
      } catch (Throwable ignored) {
      }
      // Clears the progress hint even when building the card failed.
      if (this.showCard) {
        showHint(null, 1);
      }
      return 1;
    }
    if (type.equals("error")) {
      if (this.showCard) {
        showHint(null, 1);
      }
      // An error reply ends the avatar change as failed, whether or not a card is shown.
      MainScreen.finishAvatarChange(false);
      return 1;
    }
    return 0;
  }

  public void commandAction(Command command, Displayable source) {
    if (command == this.backCommand) {
      // Stops listening for the reply before the screen closes.
      StanzaDispatcher.getInstance().removeHandler(this);
      showHint(null, 1);
      fireListener();
    }
  }

  public final void paintItems(Graphics g, int y, int height) {
    if (vcardView != null) {
      g.setColor(16777215);
      // Paints a 2 px white strip at the left edge, and the card is drawn from x 1.
      g.fillRect(0, y, 2, height);
      vcardView.paintAt(g, 1, y);
    } else {
      super.paintItems(g, y, height);
    }
  }

  public final void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
    if (vcardView != null) {
      // Turns the key into flags for the view. Keys the view does not use go to the list handling.
      int flags = WapTextUtils.getFlagsForCode(keyCode);
      if (!vcardView.applyKeyMask(flags))
        super.keyPressed(keyCode);
      GameCanvas.getInstance().repaint();
    }
  }

  public final void keyRepeated(int keyCode) {
    if (vcardView != null) {
      int flags = WapTextUtils.getFlagsForCode(keyCode);
      vcardView.applyKeyMask(flags);
      GameCanvas.getInstance().repaint();
    }
  }

  public final int handle(int eventType, Object data) {
    // Event 6 carries a URL string to open.
    if (eventType == 6) {
      DeviceInfo.openUrl((String) data);
    }
    return 0;
  }

  /**
   * Escapes &, <, > and " for text placed in the card's HTML, and null stays null. Example: a<b &
   * "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(ch);
      }
    }
    return out.toString();
  }

  // copies the text, lowercasing everything inside tags
  private static void appendLowercaseText(StringBuffer buffer, String text) {
    // Example: <B>Hi</B> becomes <b>Hi</b>, while text outside angle brackets keeps its case.
    if (text != null) {
      int length = text.length();
      boolean inTag = false;
      for (int i = 0; i < length; i++) {
        char ch = text.charAt(i);
        // The < counts as inside the tag and the > does not, and neither is changed by
        // lowercasing.
        if (ch == '<')
          inTag = true;
        else if (ch == '>')
          inTag = false;
        if (inTag)
          ch = Character.toLowerCase(ch);
        buffer.append(ch);
      }
    }
  }

  /**
   * Drags and presses go to the card view once it exists, and to the list before that.
   */
  public final void pointerDragged(int x, int y) {
    ScrollCanvas scrollCanvas;
    if ((scrollCanvas = vcardView) != null) {
      scrollCanvas.pointerDragged(x, y);
    } else {
      super.pointerDragged(x, y);
    }
  }

  public final void pointerPressed(int x, int y) {
    ScrollCanvas canvas;
    if ((canvas = vcardView) != null) {
      canvas.pointerPressed(x, y);
    } else {
      super.pointerPressed(x, y);
    }
  }

  public final void pointerReleased(int x, int y, boolean inside) {
    // The list always sees the release, but the view sees it only when it ended inside.
    super.pointerReleased(x, y, inside);
    ScrollCanvas scrollCanvas;
    if ((scrollCanvas = vcardView) != null && inside) {
      scrollCanvas.pointerReleased(x, y, inside);
    }
  }
}
