/*
 * Shows the "/help" resource as a scrollable, laid-out HTML page inside a list screen that has a
 * single close command. The constructor installs a placeholder page and queues action 8. Later,
 * loadHelp parses the resource, lays it out and swaps it into contentView, or swaps in an error
 * page if anything throws. Painting, keys and pointer events all go through contentView while it
 * is non-null, so once closing clears it the page receives nothing more.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends ListScreen implements CommandListener {
    private Command closeCommand = new Command("Закрыть", Command.BACK, 100);
    /**
     * The parsed, laid-out page currently shown. loadHelp replaces it, and closing sets it to
     * null.
     */
    private View contentView;

    public HelpScreen() {
        showThis();
        setParentForm(new ItemPanel(3, new Integer(67), "Справка"));
        addCommand(this.closeCommand);
        setCommandListener(this);

        canvasWidth = DeviceInfo.getScreenWidth();

        // Height left for the page is the full screen minus the renderer's top bar and the command
        // menu bar. For example, a 320-pixel screen with bars of 20 and 24 pixels leaves 276.
        canvasHeight = DeviceInfo.getScreenHeight() - RendererFactory.getInstance().getBarHeight() - CommandMenu
                .getBarHeight();

        HtmlDocument document = (new HtmlParser()).parse("<html>Подождите, пожалуйста...</html>");
        HtmlDocument layout = (new LayoutEngine()).layoutPage(document, canvasWidth);
        this.contentView = new ScrollCanvas(layout, 1, null, canvasWidth, canvasHeight);
        // The help text itself is loaded later through loadHelp()
        ActionDispatcher.enqueue(8, this);
    }

    /**
     * Dropping contentView before fireListener() makes later paint and input calls skip the page.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.closeCommand) {
            this.contentView = null;
            this.fireListener();
        }

    }

    /**
     * Runs after the queued action 8. It catches every Throwable, so a missing resource or a
     * failure while parsing or laying out replaces the placeholder with an error page instead of
     * propagating.
     */
    public final void loadHelp() {
        try {
            String text = ResourceReader.readResourceText("/help");
            int screenWidth = DeviceInfo.getScreenWidth();
            // The view is one pixel narrower than the screen because paintItems draws it at x = 1,
            // while the page itself is laid out at the full screen width.
            int viewWidth = screenWidth - 1;
            int screenHeight = DeviceInfo.getScreenHeight();
            int heightBelowToolbar = screenHeight - RendererFactory.getInstance().getBarHeight();
            int viewHeight = heightBelowToolbar - CommandMenu.getBarHeight();
            HtmlDocument document = (new HtmlParser()).parse(text);
            HtmlDocument layout = (new LayoutEngine()).layoutPage(document, screenWidth);
            this.contentView = new ScrollCanvas(layout, 0, null, viewWidth, viewHeight);
            this.refreshScreen();
        } catch (Throwable e) {
            canvasWidth = DeviceInfo.getScreenWidth();
            canvasHeight = DeviceInfo.getScreenHeight() - RendererFactory.getInstance().getBarHeight()
                    - CommandMenu.getBarHeight();
            HtmlDocument document = (new HtmlParser())
                    .parse("<html>Не удалось показать помощь</html>");
            HtmlDocument layout = (new LayoutEngine()).layoutPage(document, canvasWidth);
            this.contentView = new ScrollCanvas(layout, 1, null, canvasWidth, canvasHeight);
        }

    }

    /**
     * Fills a 2-pixel white strip at the left edge, then draws the page at x = 1 from the list's
     * top offset (top).
     */
    public final void paintItems(Graphics g, int top, int h) {
        g.setColor(16777215);
        g.fillRect(0, top, 2, h);
        if (this.contentView != null) {
            this.contentView.paintAt(g, 1, top);
        }

    }

    /**
     * The page gets the key first, as flags from getFlagsForCode. Only when applyKeyMask reports
     * the key unused does the list base class handle it, and with no view the key goes nowhere.
     * The canvas is repainted in every case.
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

    /**
     * Repeated keys only act on the page and never reach the base class.
     */
    public final void keyRepeated(int keyCode) {
        int flags = WapTextUtils.getFlagsForCode(keyCode);
        if (this.contentView != null) {
            this.contentView.applyKeyMask(flags);
        }

        GameCanvas.getInstance().repaint();
    }

    /**
     * Pointer events reach the base class first and then the page, so both follow the same
     * gesture.
     */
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
}
