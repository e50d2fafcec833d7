/*
 * Update prompt shown as a list overlay on GameCanvas, holding a centered logo item and a centered
 * text item built from the versions and release notes. Mandatory updates offer OK and Exit,
 * optional ones Yes and No. Accepting enqueues ActionDispatcher code 15 with the download URL and
 * true, so the link is opened and the app shut down; Exit quits the app; No only removes the
 * overlay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

public final class UpdateAlert extends ListScreen implements CommandListener {
    /**
     * Views served by getItemCount and getItem: index 0 is the logo block, index 1 the update
     * text.
     */
    private Vector items;
    private Command yesCommand = new Command("Да", Command.OK, 1);
    private Command noCommand = new Command("Нет", Command.BACK, 100);
    private Command okCommand = new Command("ОК", Command.OK, 1);
    private Command exitCommand = new Command("Выход", Command.OK, 100);
    private String downloadUrl;

    UpdateAlert(String currentVersion, String latestVersion, String notes, String downloadUrl, boolean mandatory) {
        this.downloadUrl = downloadUrl;
        this.disableHint();
        // The constructor installs itself as the overlay, so creating an UpdateAlert is enough to
        // display it.
        GameCanvas.getInstance().setOverlay(this);
        this.setWrap(false);
        this.items = new Vector();
        this.setParentForm(new ItemPanel(3, new Integer(19), "Обновление"));
        if (mandatory) {
            this.addCommand(this.okCommand);
            this.addCommand(this.exitCommand);
        } else {
            this.addCommand(this.yesCommand);
            this.addCommand(this.noCommand);
        }
        RichText logo;
        (logo = new RichText(new SpriteSheet(ImageCache.getImage(ResourceLocator.getLogoImageName()), 1, 1)))
                .addCode(0);
        TextItem logoItem = new TextItem(null, "", this.getContentWidth());
        // logoBlock and logoItem are the same object; the two references only differ in type.
        TextBlock logoBlock = logoItem;
        logoItem.addLine(logo);
        logoBlock.centered = true;
        StringBuffer sb = new StringBuffer("Вышла новая версия приложения Яндекс Почта.").append("\n");
        if (mandatory) {
            sb.append("Для продолжения работы необходимо обновить версию приложения.").append("\n");
        } else {
            sb.append("Обновить?").append("\n");
        }
        sb.append("Ваша версия:").append(" ").append(currentVersion).append("\n");
        sb.append("Новая версия:").append(" ").append(latestVersion).append("\n");
        // Notes that are null or only whitespace are left out of the text.
        if (notes != null && !notes.trim().equals("")) {
            sb.append(notes).append("\n");
        }
        TextBlock updateText;
        (updateText = new TextItem(null, sb.toString(), this.getContentWidth())).centered = true;
        this.items.addElement(logoBlock);
        this.items.addElement(updateText);
        this.setCommandListener(this);
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Both accept commands send the same request; the Boolean true makes the dispatcher call
        // App.instance.shutdown after launching.
        if (command == this.okCommand || command == this.yesCommand) {
            ActionDispatcher.enqueue(15, new Object[] {
                    this.downloadUrl, new Boolean(true)
            });
        } else if (command == this.exitCommand) {
            App.instance.exit();
        } else if (command == this.noCommand) {
            GameCanvas.getInstance().clearOverlay();
        }
    }

    @Override
    protected final int getItemCount() {
        return this.items.size();
    }

    @Override
    protected final View getItem(int index) {
        return (View) this.items.elementAt(index);
    }

    @Override
    protected final void drawSelection(Graphics g, int itemWidth, int itemHeight, int spacing) {
        // The selection area is painted in the background colour, so the focused row looks the
        // same as the others.
        g.setColor(this.getBackColor());
        g.fillRect(0, 0, itemWidth, itemHeight);
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
    }
}
