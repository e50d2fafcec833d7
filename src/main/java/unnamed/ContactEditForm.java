/*
 * Builds a form for adding a contact or, given an existing one, for renaming it or moving it to
 * another group. On OK it normalizes the address and passes it to MainController.addContact. The
 * constructor fills the group chooser from the contact list and picks the fields to show from
 * mode, isRegister and whether the contact exists. The address length listener toggles OK, and the
 * item listener swaps the chooser for a text field when a new group is chosen. commandAction reads
 * the fields through readText, which turns blank input into null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ContactEditForm extends CommandForm implements LengthListener,
        ItemStateListener {

    private MainController app;

    private InputTextItem addressField;
    private InputTextItem nameField;
    private InputTextItem groupField;
    private ChoiceItem groupList;
    private ToggleItem authCheckBox;
    /**
     * True for a new contact: the address field and auth checkbox are shown and duplicates are
     * checked on save.
     */
    private boolean editable;
    /**
     * Position of the group chooser, where itemStateChanged puts the new-group text field.
     */
    private int groupIndex;

    public ContactEditForm(ChatContact what, int mode, boolean isRegister) {
        super("Добавить контакт");
        editable = true;
        app = MainController.getInstance();
        ContactGroupList chatList = MainController.getInstance().chatList;
        Vector groupNames = new Vector();
        int k = 0;
        do {
            if (k >= chatList.groups.size()) break;
            int kind;
            ContactGroup group = (ContactGroup) chatList.groups.elementAt(k);
            // Only groups of kind 2 to 4 are offered; kind 2 is inserted at the front, so it
            // becomes the default at index 0.
            if ((kind = group.kind) >= 2 && kind <= 4)
                if (group.kind == 2) groupNames.insertElementAt(group.name, 0);
                else groupNames.addElement(group.name);
            k++;
        } while (true);
        addressField = new InputTextItem("Адрес (e-mail или jid)", null, TextField.EMAILADDR, 2);
        addressField.setLengthListener(this);
        nameField = new InputTextItem(mode != 1 ? "Имя" : "Новое имя", null, 0, 0);
        groupField = new InputTextItem("Группа", null, 0, 0);
        groupField.setHint("введите имя группы");
        groupList = new ChoiceItem("Группа");
        authCheckBox = new ToggleItem("Запросить авторизацию", true);
        try {
            // A null what throws here; the catch treats the form as new and removes OK until the
            // address has text.
            String address = what.altName;
            addressField.setText(address);
            String name;
            if ((name = what.nickname) == null && mode == 1) name = address;
            nameField.setText(name);
            // An existing contact whose group type is not 5 switches to edit mode: the title
            // changes, OK becomes Save and editable is cleared; type 5 counts as new.
            if (what.getGroupType() != 5) {
                RichText label = getParentForm();
                label.setItem(mode != 1 ? "Перенести в группу" : "Переименовать", 1);
                removeCommand(okCommand);
                okCommand = new Command("Сохранить", Command.OK, 1);
                addCommand(okCommand);
                editable = false;
            } else what = null;
        } catch (Exception e) {
            what = null;
            removeCommand(okCommand);
        }
        int newGroupIndex = -1;
        String contactGroup = "";
        if (what != null) contactGroup = what.group.name;
        int size = groupNames.size();
        for (int l = 0; l < size; l++) {
            String groupName = (String) groupNames.elementAt(l);
            groupList.addOption(l, groupName);
            if (groupName.equals(contactGroup)) newGroupIndex = l;
        }

        // When no group matches the contact's group, the first option is selected.
        if (newGroupIndex < 0) newGroupIndex = 0;
        if (editable) {
            addItem(addressField);
            // Inside this branch editable is true, so the address is read-only only when
            // isRegister is set.
            addressField.setReadOnly(!editable || isRegister);
        }
        // Mode 2 hides the name field, and mode 1 leaves out the group chooser below.
        if (mode != 2) addItem(nameField);
        // The negative value -100 marks the new-group option; itemStateChanged and commandAction
        // test for a negative value.
        groupList.addOption(-100, "<Новая группа>");
        groupList.selectValue(newGroupIndex);
        groupList.stateListener = this;
        if (mode != 1) groupIndex = addItem(groupList);
        if (editable && !isRegister) addItem(authCheckBox);
        showThis();
        Object item;
        if ((item = currentItem()) != null && (item instanceof InputTextItem))
            ((InputTextItem) item).showModeLabel();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String addressText;
            if ((addressText = readText(addressField)) == null) {
                new ConfirmScreen("Введенный адрес содержит недопустимые символы", this, null);
            } else {
                String name = readText(nameField);
                // A name equal to the address is sent as null.
                if (addressText.equals(name)) name = null;
                int groupValue = groupList.selectedValue;
                String group = null;
                // A negative value takes the typed group name, a positive one the option text, and
                // 0 leaves group null.
                if (groupValue < 0) {
                    group = readText(groupField);
                } else if (groupValue > 0) {
                    group = groupValue != 0 ? groupList.getText() : null;
                }
                // An address without @ gets the fixed domain suffix added; with @, a domain that
                // WapTextUtils accepts is replaced by that same suffix, keeping the local part.
                if (addressText.indexOf('@') == -1) addressText = new StringBuffer().append(addressText).append("@ya.ru").toString();
                else {
                    String domain = addressText.substring(addressText.indexOf('@') + 1);
                    if (WapTextUtils.isYandexDomain(domain)) {
                        addressText = addressText.substring(0, addressText.indexOf('@'));
                        addressText = new StringBuffer().append(addressText).append("@ya.ru").toString();
                    }
                }
                if (WapTextUtils.isValidEmailWithPath(addressText)) {
                    String jid = MainController.addTransportDomain(addressText);
                    if (editable) {
                        // Only when adding: a contact already present whose group type is not 5 is
                        // refused as a duplicate.
                        ChatContact chatContact = app.getOrCreateChat(jid, false);
                        if (chatContact != null && chatContact.getGroupType() != 5) {
                            new ConfirmScreen("Пользователь уже в вашем списке", this, null);

                            return;
                        }
                    }
                    MainController.addContact(jid, name, group, authCheckBox.checked);
                    app.updateStatusLine();
                    fireListener();
                } else {
                    new ConfirmScreen("Введенный адрес содержит недопустимые символы", this, null);
                }
            }
        } else if (command == backCommand) fireListener();
    }

    private static String readText(TextItemBase item) {
        String text;
        // Null or whitespace-only text gives null, so callers treat blank input as absent.
        if ((text = item.getText()) == null) return null;
        if ((text = text.trim()).length() == 0) return null;

        return text;
    }

    public final void itemStateChanged(Item item) {
        // Choosing the negative new-group option replaces the chooser at groupIndex with the group
        // name field.
        if (groupList.selectedValue < 0) setItem(groupIndex, groupField);
    }

    public final void onLengthChanged(int length) {
        // OK is offered only while the address is non-empty.
        if (length == 0) removeCommand(okCommand);
        else addCommand(okCommand);
    }
}
