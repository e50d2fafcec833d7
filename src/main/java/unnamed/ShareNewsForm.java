/*
 * Posts a link with a subject and a comment as an XMPP IQ stanza and reports the reply. The
 * constructor lays out an HTML page showing the escaped URL with editable "subj" and "msg"
 * textareas. Send reads both fields, builds an IQ addressed to mail.ya.ru whose id starts with
 * "yaru_post_link_", registers this form with StanzaDispatcher and sends the IQ. rank then picks
 * out the matching result or error reply and shows a ConfirmScreen. Closing that screen calls
 * handle, which leaves the form only after a success.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ShareNewsForm extends ListScreen implements ResponseHandler, RankFunction,
        CommandListener {
    private Command closeCommand = new Command("Закрыть", Command.BACK, 100);
    private Command sendCommand = new Command("Отправить", Command.OK, 2);
    private ScrollCanvas contentView;
    private String url;
    /**
     * Set by rank from the reply type and read by handle once the confirmation screen closes.
     */
    private boolean sendSucceeded = false;

    public ShareNewsForm(String url, String title) {
        this.showThis();
        ItemPanel header = new ItemPanel(3, new Integer(67),
                "Поделиться на Я.ру");
        this.setParentForm(header);
        // A null URL becomes an empty string and a null title becomes "Новость", so escapeXml and
        // the textarea always receive text.
        if (url == null) {
            url = "";
        }

        if (title == null) {
            title = "Новость";
        }

        this.addCommand(this.closeCommand);
        this.addCommand(this.sendCommand);
        StringBuffer html;
        (html = new StringBuffer()).append("<html>");
        html.append("<h1>Поделиться ссылкой</h1>");
        // url and title are escaped, so markup in them shows as text.
        html.append(HtmlDocument.escapeXml(url));
        html.append("<br/>");
        html.append("<textarea id=\"subj\">");
        html.append(HtmlDocument.escapeXml(title));
        html.append("</textarea><br/>и сказать:<br/>");
        html.append("<textarea id=\"msg\">");
        html.append("</textarea>");
        html.append("</html>");
        this.url = url;
        int screenWidth = DeviceInfo.getScreenWidth();
        // Three pixels narrower than the screen, matching the white strip paintItems draws before
        // placing the page at x = 3. The page is laid out at this same narrower width.
        int viewWidth = screenWidth - 3;
        int screenHeight = DeviceInfo.getScreenHeight();
        int heightBelowToolbar = screenHeight - RendererFactory.getInstance().getBarHeight();
        int viewHeight = heightBelowToolbar - CommandMenu.getBarHeight();
        HtmlDocument document = (new HtmlParser()).parse(html.toString());
        HtmlDocument layout = (new LayoutEngine()).layoutPage(document, viewWidth);
        this.contentView = new ScrollCanvas(layout, 0, null, viewWidth, viewHeight);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.closeCommand) {
            // Closing drops the sending hint only if it is the one currently shown.
            this.showHintIfMatch("Отправка...", 1);
            this.fireListener();
        } else if (command == this.sendCommand) {
            this.showHint("Отправка...", 1);
            HtmlDocument page = this.contentView.page;
            String subject = page.findElement("subj").text;
            String message = page.findElement("msg").text;
            // Empty fields are replaced with a single space, so the subject and body elements
            // always carry text.
            if (subject == null || subject.length() == 0) {
                subject = " ";
            }

            if (message == null || message.length() == 0) {
                message = " ";
            }

            IqMessage post;
            (post = new IqMessage("mail.ya.ru")).setAttribute("id",
                    (new StringBuffer()).append("yaru_post_link_").append(XmppStream.nextId())
                            .toString());
            post.createChild("subject", HtmlDocument.escapeWithBreaks(subject));
            post.setBody(HtmlDocument.escapeWithBreaks(message));
            XmlElement link;
            (link = new XmlElement("x", post, null)).setNamespace("yandex:yaru:post#link");
            link.createChild("url", HtmlDocument.escapeWithBreaks(this.url));
            link.createChild("access", "public");
            post.addChild(link);
            // The form is registered before sending so that the reply can reach rank.
            StanzaDispatcher.getInstance().addHandler(this);
            StanzaDispatcher.getInstance().send(post);
        }

    }

    public final void paintItems(Graphics g, int top, int height) {
        if (this.contentView != null) {
            g.setColor(16777215);
            g.fillRect(0, top, 3, height);
            this.contentView.paintAt(g, 3, top);
        }

    }

    public final void keyPressed(int keyCode) {
        int flags = WapTextUtils.getFlagsForCode(keyCode);
        if (this.contentView != null) {
            if (!this.contentView.applyKeyMask(flags)) {
                super.keyPressed(keyCode);
            }
        }

        GameCanvas.getInstance().repaint();
    }

    public final void keyRepeated(int keyCode) {
        int flags = WapTextUtils.getFlagsForCode(keyCode);
        // Unlike keyPressed, contentView is not checked for null here.
        this.contentView.applyKeyMask(flags);
        GameCanvas.getInstance().repaint();
    }

    public final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if (this.contentView != null) {
            this.contentView.pointerDragged(x, y);
        }

    }

    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        if (this.contentView != null) {
            this.contentView.pointerPressed(x, y);
        }

    }

    public final void pointerReleased(int x, int y, boolean inside) {
        super.pointerReleased(x, y, inside);
        if (this.contentView != null) {
            this.contentView.pointerReleased(x, y, inside);
        }

    }

    /**
     * Returns 1 when the stanza is this post's result or error reply. It returns 0 for anything
     * else, including a non-IQ stanza, another id prefix or a reply type other than result or
     * error.
     */
    public final int rank(XmlElement stanza) {
        int result = 0;
        if (!(stanza instanceof IqPacket)) {
            return result;
        } else if (!stanza.getAttribute("id").startsWith("yaru_post_link_")) {
            return result;
        } else {
            String type;
            if ((type = stanza.getAttribute("type")).equals("result")) {
                this.showHintIfMatch("Отправка...", 1);
                this.sendSucceeded = true;
                // The ConfirmScreen gets this form as its handler, so dismissing it calls handle.
                new ConfirmScreen("Новость отправлена", this);
                result = 1;
            } else if (type.equals("error")) {
                this.showHintIfMatch("Отправка...", 1);
                this.sendSucceeded = false;
                new ConfirmScreen("Новость отправить не удалось", this);
                result = 1;
            }

            return result;
        }
    }

    public final int handle(int event, Object data) {
        if (this.sendSucceeded) {
            this.fireListener();
        }

        return 0;
    }
}
