/*
 * Builds a list screen of View items with an OK and a Back command and registers itself as their
 * listener. Items are kept in its own vector, and text items are bound back to this form whenever
 * they are added or replaced. Back calls fireListener, and OK activates the selected item in a way
 * chosen by its type.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandForm extends ListScreen implements CommandListener {
    protected Vector items;
    protected Command backCommand;
    protected Command okCommand;

    /**
     * Back gets priority 100 and OK priority 1; in MIDP a lower value ranks higher. The title goes
     * to a new ItemPanel, which is set as the parent form.
     */
    public CommandForm(String title, String okLabel, String backLabel) {
        backCommand = new Command(backLabel, Command.BACK, 100);
        okCommand = new Command(okLabel, Command.OK, 1);
        setParentForm(new ItemPanel(title));
        items = new Vector();
        addCommand(backCommand);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public CommandForm(String title) {
        this(title, "ОК", "Назад");
    }

    public final View getItem(int index) {
        return (View) items.elementAt(index);
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Text items go to the overload that also binds them to this form. Either way the result is
     * the new item's index, for example 0 for the first item.
     */
    public final int addItem(View item) {
        if (item instanceof TextItemBase) {
            return addItem((TextItemBase) item);
        } else {
            items.addElement(item);
            return items.size() - 1;
        }
    }

    public final int addItem(TextItemBase item) {
        items.addElement(item);
        item.setForm(this);
        return items.size() - 1;
    }

    public final void addLabel(String label, int scrollFlag) {
        addItem(new LabelItem(label, scrollFlag));
    }

    /**
     * The index must already exist, or setElementAt throws. A null item is stored without any
     * binding.
     */
    public final void setItem(int index, View item) {
        if (item != null && item instanceof TextItemBase) {
            ((TextItemBase) item).setForm(this);
        }

        items.setElementAt(item, index);
    }

    public void commandAction(Command command, Displayable display) {
        if (command == backCommand) {
            fireListener();
        } else if (command == okCommand) {
            activateSelected();
        }

    }

    /**
     * Does nothing when no item is selected. Item types not listed here fall back to the
     * ListScreen behaviour.
     */
    public void activateSelected() {
        View item;
        if ((item = (View) getSelectedItem()) != null) {
            if (item instanceof InputTextItem) {
                ((InputTextItem) item).showTextBox();
            } else if (item instanceof ChoiceItem) {
                ((ChoiceItem) item).activate();
            } else if (item instanceof ToggleItem) {
                ((ToggleItem) item).onSelect();
            } else {
                super.activateSelected();
            }
        }
    }

    /**
     * Selection moves to the first item each time the screen is shown.
     */
    public final void showThis() {
        super.showThis();
        selectFirst();
    }
}
