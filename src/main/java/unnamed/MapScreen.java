/*
 * Singleton list screen showing the views held in items, which StaticMapLoader replaces with a
 * freshly built Vector after fetching a map. The constructor builds the title ribbon, adding an
 * icon entry only when memory is not low, and attaches an OK command.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MapScreen extends ListScreen implements CommandListener {

    private static MapScreen instance;
    /**
     * Package-visible because StaticMapLoader assigns it directly.
     */
    Vector items;
    private Command okCommand = new Command("\u041E\u041A", Command.OK, 1);

    public static synchronized MapScreen getInstance() {
        if (instance == null) {
            instance = new MapScreen();
        }
        return instance;
    }

    private MapScreen() {
        this.setWrap(false);
        this.items = new Vector();
        ItemPanel ribbon = new ItemPanel(SpriteSheet.getRibbonIcons());
        ribbon.content = RendererFactory.getInstance();
        if (!DeviceInfo.lowMemory) {
            ribbon.addItem(new Integer(31));
        }
        ribbon.addItem("\u041A\u0430\u0440\u0442\u0430");
        this.setParentForm(ribbon);
        this.addCommand(this.okCommand);
        this.setCommandListener((CommandListener) this);
    }

    /**
     * OK dismisses the map. Clearing the loader's screen makes a fetch that finishes later leave
     * this screen alone, and a new empty Vector drops the shown items.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.okCommand) {
            showHint(null, 1);
            StaticMapLoader loader = StaticMapLoader.getInstance();
            loader.message = null;
            loader.url = null;
            loader.screen = null;
            this.items = new Vector();
            GameCanvas.getInstance().clearOverlay();
        }
    }

    protected final int getItemCount() {
        return this.items.size();
    }

    protected final View getItem(int index) {
        return (View) this.items.elementAt(index);
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }
}
