/*
 * Lets the user send an SMS recommending the app from a laid-out HTML form with a phone field
 * ("telno") and a prefilled message textarea ("body"). Send reads both fields from the live page
 * and rejects a blank phone or message with a ConfirmScreen. Otherwise it stores them and queues
 * action 13, and handle then calls WapTextUtils.sendSms with the stored values and reports the
 * outcome. Close just leaves the screen. Painting, keys and pointers are passed to the scroll
 * view.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ShareAppForm extends ListScreen implements ResponseHandler, CommandListener {
    private Command closeCommand = new Command("Закрыть", Command.BACK, 100);
    private Command sendCommand = new Command("Отправить", Command.OK, 2);
    private ScrollCanvas contentView;
    /**
     * Captured by commandAction so that the queued handle(13) sends what was on screen when Send
     * was pressed.
     */
    private String phoneNumber;
    private String messageText;

    public ShareAppForm() {
        this.showThis();
        ItemPanel header = new ItemPanel(3, new Integer(67),
                "Поделиться приложением");
        this.setParentForm(header);
        this.addCommand(this.closeCommand);
        this.addCommand(this.sendCommand);
        // stripHtmlTags is applied to the default message before it is placed inside the textarea
        // markup.
        StringBuffer html;
        (html = new StringBuffer())
                .append("<html>")
                .append("<input type=\"text\" ")
                .append("id=\"telno\" ")
                .append("hint=\"")
                .append("телефон")
                .append("\"/>")
                .append("<textarea id=\"body\">")
                .append(WapTextUtils.stripHtmlTags("Установи бесплатную мобильную почту: http://m.ya.ru/ymail"))
                .append("</textarea>")
                .append("</html>");
        int screenWidth = DeviceInfo.getScreenWidth();
        int screenHeight = DeviceInfo.getScreenHeight();
        int heightBelowToolbar = screenHeight - RendererFactory.getInstance().getBarHeight();
        int viewHeight = heightBelowToolbar - CommandMenu.getBarHeight();
        HtmlDocument document = (new HtmlParser()).parse(html.toString());
        HtmlDocument layout = (new LayoutEngine()).layoutPage(document, screenWidth);
        // The view spans the full screen width and the height between the top bar and the command
        // menu bar.
        this.contentView = new ScrollCanvas(layout, 0, null, screenWidth, viewHeight);
        // The pointer starts in the phone field, as a new mail's starts in its To field.
        this.contentView.focusItem(layout.findElement("telno"));
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.closeCommand) {
            this.fireListener();
        } else if (command == this.sendCommand) {
            HtmlDocument page = this.contentView.page;
            this.phoneNumber = page.findElement("telno").text;
            this.messageText = page.findElement("body").text;
            // Input made only of spaces counts as empty, but the stored strings keep their spaces.
            if (this.phoneNumber == null || this.phoneNumber.trim().length() == 0) {
                new ConfirmScreen("Не введен номер телефона", null);
                return;
            }

            if (this.messageText == null || this.messageText.trim().length() == 0) {
                new ConfirmScreen("Нет текста сообщения", null);
                return;
            }

            // The SMS itself is sent later through handle(13, ...)
            ActionDispatcher.enqueue(13, this);
        }

    }

    public final void paintItems(Graphics g, int y, int height) {
        if (this.contentView != null) {
            this.contentView.paintAt(g, 0, y);
        }

    }

    /**
     * Key flags go to the page first, and the base class sees the key only when applyKeyMask
     * returns false.
     */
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
     * Only token 13 does anything. A sendSms result of 0, 1 or 2 picks the message to show, and
     * any other result shows none. The method always returns 0.
     */
    public final int handle(int token, Object param) {
        if (token == 13) {
            switch (WapTextUtils.sendSms(this.phoneNumber, this.messageText)) {
                case 0:
                    new ConfirmScreen("Sms отправлено",
                            null);
                    break;
                case 1:
                    new ConfirmScreen("Отправка sms была запрещена",
                            null);
                    break;
                case 2:
                    new ConfirmScreen("Sms отправить не удалось",
                            null);
                    break;
                default:
                    break;
            }
        }

        return 0;
    }
}
