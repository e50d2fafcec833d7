/*
 * Turns a text field into a drop-down selector. Option ids and labels are kept in two parallel
 * vectors. activate opens a menu from ListScreen with this item as the handler and response code
 * 3. handle then reads the chosen id back from the Command priority, shows that option's label
 * through selectValue, and notifies stateListener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemStateListener;

public final class ChoiceItem
extends TextItemBase
implements ResponseHandler
{
    /**
     * Stays -1 until the first addOption, which selects that option's id. So the first option
     * added is the default.
     */
    public int selectedValue = -1;
    /**
     * Index i in labels pairs with index i in ids; addOption appends to both so the pairing holds.
     */
    private Vector labels = new Vector();
    private Vector ids = new Vector();
    private int translateY;
    public ItemStateListener stateListener;

    public ChoiceItem(String label) {
        super(label, null, 0);
    }

    public final void addOption(int id, String name) {
        this.labels.addElement(name);
        this.ids.addElement(new Integer(id));
        if (this.selectedValue < 0) {
            this.selectValue(id);
        }
    }

    /**
     * Searches ids in order and stops at the first match, so with duplicate ids the earlier label
     * wins. An id that is not present leaves both selectedValue and the text unchanged.
     */
    public final void selectValue(int value) {
        for (int i = 0; i < this.ids.size(); ++i) {
            if (((Integer)this.ids.elementAt(i)).intValue() != value) continue;
            this.selectedValue = value;
            this.setText((String)this.labels.elementAt(i));
            return;
        }
    }

    public final void paint(Graphics g, int height, boolean isCursorSelected) {
        int w = g.getClipWidth();
        SpriteSheet icons = SpriteSheet.getSmallIcons();
        // The arrow icon (frame 35) sits in the bottom-right corner. Narrowing the clip afterwards
        // keeps the inherited text painting from drawing over it.
        icons.draw(g, 35, w - icons.frameWidth, this.getHeight() - icons.frameHeight);
        g.clipRect(0, 0, w - icons.frameWidth, this.getHeight());
        // The translation at paint time is this item's screen offset; activate adds the item
        // height to it to open the menu just below the field.
        this.translateY = g.getTranslateY();
        super.paint(g, height, isCursorSelected);
    }

    public final void activate() {
        int selectedItem = 0;
        Vector choices = new Vector();
        int i = 0;
        while (i < this.ids.size()) {
            int id = (Integer)this.ids.elementAt(i);
            String label = (String)this.labels.elementAt(i);
            // The option id travels as the Command priority and is recovered by handle.
            choices.addElement(new Command(label, Command.ITEM, id));
            if (id == this.selectedValue) {
                selectedItem = i;
            }
            ++i;
        }
        GameCanvas.getInstance();
        ((ListScreen) GameCanvas.getScreen()).showMenu(choices, selectedItem, 8, this.translateY + this.getHeight(), this, 3, Graphics.BOTTOM);
    }

    public final int handle(int code, Object event) {
        super.handle(code, event);
        if (code == 3) {
            // Code 3 is the response code activate passed to showMenu, so the event here is the
            // chosen Command.
            this.selectValue(((Command)event).getPriority());
            if (this.stateListener != null) {
                this.stateListener.itemStateChanged(null);
            }
        }
        return 0;
    }
}
