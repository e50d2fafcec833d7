/*
 * Presents one shared multi-select list of email contacts for choosing recipients. getInstance()
 * creates it once, seeds it from a cached address-book reply, registers it with the stanza
 * dispatcher and sends an address-book request. Replies reach rank() and are stored as flat
 * address/name pairs. open() merges those pairs with the main controller's contacts that have
 * valid emails, removes duplicate addresses, sorts and filters the result, and shows the screen.
 * On non-touch devices typed digits filter the list live, and OK hands the chosen addresses to the
 * callback and closes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

public final class ContactPickerScreen
extends ListScreen
implements RankFunction, CommandListener {

    /**
     * Every unique contact gathered by open(), sorted; OK reads check marks from here, so contacts
     * hidden by the filter still count.
     */
    private Vector items;

    /**
     * The subset of items that is shown and indexed by getItem(); applyFilter() rebuilds it and
     * fireListener() empties it.
     */
    private Vector visibleItems;

    /**
     * Replaced as a whole by each parsed reply, so open() never sees a half-built vector.
     */
    private Vector pendingPairs; // flatten <address, name>

    private Command clearCommand = new Command("Очистить", Command.SCREEN, 101);

    private Command backCommand =
        new Command("Назад", Command.BACK, DeviceInfo.touchScreen ? 100 : 2);

    private Command okCommand = new Command("ОК", Command.SCREEN, 1);

    private ResponseHandler callback;

    /**
     * Shared screen; reset() drops it together with the stored digest, so the next getInstance()
     * builds a new screen and sends a new request.
     */
    private static ContactPickerScreen instance;

    /** MD5 hash sum for contact sync */
    private static String syncMd5;

    /** True when the list is filtered by typed digits */
    private final boolean searchMode;

    /**
     * Last match text painted in the search bar, kept so the bar can still show it once no visible
     * item matches.
     */
    private String firstMatch;

    /**
     * Typed digits; this is null rather than empty when nothing is typed, and getHint(),
     * updateCommands() and the back key rely on that.
     */
    private String searchText;

    public static ContactPickerScreen getInstance() {
        if (instance == null) {
            instance = new ContactPickerScreen();

            IqPacket iq = new IqPacket("mail.ya.ru", 1, "mail-address-book");
            XmlElement query = iq.createNamespacedChild("query", "yandex:mail:addrbook");
            XmlElement rsm = query.createNamespacedChild("set", "yandex:mail:rsm");
            XmlElement md5 = rsm.createChild("md5", null);

            XmppAccount acc = App.settings;
            String jid = (acc == null ? null : acc.getBareJid());

            // Check out cache: get a last sync md5 from saved iq stanza
            if (jid != null) {
                // Without an account JID there is no cache key, so nothing is loaded and the
                // request goes out without a digest.
                String key = MailListScreen.buildRequestId(jid, iq, 0, "#items");
                XmlElement cached = ObjectCache.getInstance().load(key);
                if (cached != null) {
                    // Parsing the cached reply fills syncMd5 and pendingPairs, so the list can be
                    // shown before the network answers; the digest is then copied into the
                    // request.
                    instance.parseResponse(cached, true);
                    if (md5 != null)
                        md5.text = syncMd5;
                }
            }

            query.createChild("sort", "name_asc");
            query.createChild("allpages", null);

            StanzaDispatcher disp = StanzaDispatcher.getInstance();
            // Registered before sending, so rank() is in place when the reply arrives.
            disp.register(instance);
            disp.send(iq);
        }

        return instance;
    }

    public static void reset() {
        instance = null;
        syncMd5 = null;
    }

    private ContactPickerScreen() {
        this.visibleItems = new Vector();
        // Live digit search is used only on non-touch devices.
        this.searchMode = !DeviceInfo.touchScreen;
    }

    /**
     * Activation of this form.
     * 
     * @param callback listener for this form
     */
    public final synchronized void open(ResponseHandler callback) {
        // Each call rebuilds the list from scratch and resets search, selection and scrolling, so
        // earlier check marks are lost.
        this.callback = callback;

        // Clear the list
        this.items = new Vector();
        this.visibleItems.removeAllElements();
        this.searchText = null;

        // Fill the list with last results
        if (this.pendingPairs != null) {
            // Pairs are read two at a time; an empty name counts as missing, so the address is
            // shown instead.
            for (int i = 0; i < this.pendingPairs.size();) {
                String address = (String) this.pendingPairs.elementAt(i++);
                String name = (String) this.pendingPairs.elementAt(i++);
                if (name != null && name.length() == 0)
                    name = null;

                ContactItem item = new ContactItem(address, name);
                addUnique(this.items, item);
            }
        }

        // Collect contact list
        Enumeration en = MainController.getInstance().getContacts().elements();
        while (en.hasMoreElements()) {
            ChatContact contact = (ChatContact) en.nextElement();
            // Contacts whose altName is not a valid email are skipped. Server pairs were added
            // first, so when an address appears twice the server entry is kept.
            if (!WapTextUtils.isValidEmail(contact.altName))
                continue;

            ContactItem item = new ContactItem(contact);
            addUnique(this.items, item);
        }

        this.selected = 0;
        this.scrollOffset = 0;

        // Sort and filter
        WapTextUtils.sortVector(this.items);
        // Filtering must follow sorting because visibleItems keeps the order of items.
        this.applyFilter();

        ItemPanel title = new ItemPanel(3, new Integer(0x40), " ");
        title.addItem("Выбор адресов");
        this.setParentForm(title);
        // The commands depend on searchText, which was just cleared.
        updateCommands();

        setCommandListener(this);
        showThis();
    }

    protected final String getHint() {
        // The not-found text appears only while digits are typed in search mode.
        if (this.searchText != null && this.searchMode)
            return "Контакты не найдены";
        return "Нет контактов";
    }

    /**
     * In search mode the list is painted one bar higher and a search bar is drawn over it. The
     * bar's height is the larger of the small font height and the small icon height, so both fit.
     */
    protected final synchronized void paintItems(final Graphics g, int ofx, int ofy) {
        if (!this.searchMode) {
            super.paintItems(g, ofx, ofy);
            return;
        }

        // Live-search screen type

        int w = DeviceInfo.getScreenWidth();
        int ih = SpriteSheet.getSmallIcons().frameHeight;
        Font sf = FontCache.getSmallPlainFont();
        int bar = Math.max(sf.getHeight(), ih);

        super.paintItems(g, ofx, ofy - bar);

        // Search panel
        g.setFont(sf);

        translateTo(g, 0, ofx + ofy - bar);

        g.setClip(0, 0, w, bar);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, bar);

        String line = "";
        String match = null;
        // Shows the match text of the first visible contact that has one and remembers it; any
        // exception while reading the list just leaves the line empty.
        try {
            int count = this.visibleItems == null ? 0 : this.visibleItems.size();
            for (int i = 0; i < count; i++) {
                Object object = this.visibleItems.elementAt(i);
                if (object instanceof ChatContact) {
                    match = ((ChatContact) object).matchText;
                    if (match != null) {
                        line = match;
                        this.firstMatch = match;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // With no match on screen but digits typed, the line is the last remembered match extended
        // by the extra digits, e.g. firstMatch "ann" and searchText "2664" give "ann" + "4" =
        // "ann4"; otherwise the raw digits are shown.
        if (line.length() == 0 && this.searchText != null && this.searchText.length() > 0) {
            match = this.firstMatch;
            String search = this.searchText;
            if (match != null && search != null && search.length() > match.length())
                line = match + search.substring(match.length());
            else
                line = (search == null ? "" : search);
        }

        // Icon from the small icons sheet
        g.setColor(0x0);
        // The icon is centred vertically in the bar, and the text starts after the icon's box, 3 +
        // ih + 4 pixels from the left edge.
        SpriteSheet.getSmallIcons().draw(g, 100, 3, (bar - ih) >> 1);
        g.drawRect(0, 0, ih + 3 + 2, bar - 1);
        g.drawString(line, 3 + (ih + 4), (bar - sf.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

        // Borders
        g.drawRect(0, 0, w - 1, bar - 1);
    }

    public final void keyPressed(int key) {
        boolean handled = false;
        if (this.searchMode) {
            // Each digit extends the search and queues an action for this screen before
            // repainting.
            if (key >= '0' && key <= '9') {
                // Append the digit to the search text
                String base = (this.searchText == null ? "" : this.searchText);
                this.searchText = base + ((char) key);
                handled = true;
                ActionDispatcher.enqueue(11, this);
                refreshScreen();
            } else if (this.searchText != null && key == CommandMenu.keyBack) {
                // Delete last character from search input
                int newLength = this.searchText.length() - 1;
                // Removing the only digit sets searchText to null, not "", so the clear command
                // and the not-found hint go away.
                this.searchText = newLength == 0 ? null : this.searchText.substring(0, newLength);
                handled = true;
                ActionDispatcher.enqueue(11, this);
                refreshScreen();
            }
        }
        // Back with nothing typed, and every other key, go to the base list handling.
        if (!handled)
            super.keyPressed(key);
    }

    /**
     * Linear scan using ContactItem.equals, so duplicates are found by address and the first item
     * added is kept.
     */
    private static void addUnique(Vector vector, ContactItem candidate) {
        boolean unique = true;
        for (int i = 0, count = vector.size(); i < count; i++) {
            if (((ContactItem) vector.elementAt(i)).equals(candidate)) {
                unique = false;
                break;
            }
        }
        if (unique)
            vector.addElement(candidate);
    }

    protected final int getItemCount() {
        if (this.visibleItems == null)
            return 0;

        return this.visibleItems.size();
    }

    protected final View getItem(int index) {
        // A negative index yields null instead of an element.
        return (index >= 0 ? (View) this.visibleItems.elementAt(index) : null);
    }

    public final void activateSelected() {
        // Toggles the highlighted contact's check mark; several contacts can be checked at once.
        ContactItem current = (ContactItem) currentItem();
        current.selected = !current.selected;
        refreshScreen();
    }

    public final void commandAction(Command command, Displayable operator) {
        if (command == this.clearCommand) {
            // Clear reuses the back-key path, so each press deletes one typed digit.
            keyPressed(CommandMenu.keyBack);
            return;
        }

        if (command == this.backCommand) {
            fireListener();
            return;
        }

        if (command == this.okCommand) {
            // Collects checked contacts from all items, not only the visible ones; if none are
            // checked, the highlighted contact is sent alone.
            Vector collected = new Vector();
            for (int i = 0; i < this.items.size(); i++) {
                ContactItem item = (ContactItem) this.items.elementAt(i);
                if (item.selected)
                    collected.addElement(getDisplayName(item));
            }
            if (collected.isEmpty())
                collected.addElement(getDisplayName((ContactItem) currentItem()));

            // The callback set by open() must still be present here.
            this.callback.handle(9, collected);
            fireListener();
            return;
        }
    }

    /**
     * Besides the base behaviour, this drops the shown list and the callback; items and
     * pendingPairs stay for the next open().
     */
    public final void fireListener() {
        super.fireListener();

        // Do not need it anymore
        this.visibleItems.removeAllElements();
        this.callback = null;
        this.visibleItems.removeAllElements();
    }

    /**
     * Handles an address book response.
     */
    public final int rank(final XmlElement node) {
        return parseResponse(node, false);
    }

    /**
     * Handles only IQ packets whose id is mail-address-book; anything else returns 0.
     */
    private int parseResponse(final XmlElement node, final boolean storedInCache) {
        if (node instanceof IqPacket) {
            String id = node.getAttribute("id");
            if (id != null && id.equals("mail-address-book")) {
                // An error reply shows a hint and leaves the earlier pairs in place.
                if (node.getAttribute("type").equals("error")) {
                    showHint(null, 1);
                    return 2;
                }

                return parseContacts(node, storedInCache);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private int parseContacts(final XmlElement packet, boolean fromCache) {
        XmlElement query = packet.getChild("query");

        // Check md5 sum: an unchanged list is not parsed again
        try {
            // Any exception while reading the digest is swallowed, and parsing continues.
            XmlElement set = query.findChild("set", "yandex:mail:rsm");
            if (set != null) {
                String digest = set.getChildText("md5");
                if (digest == null || digest.length() == 0)
                    digest = set.getChildText("MD5");

                // A digest equal to the last one returns early and leaves pendingPairs and the
                // cache untouched; the digest is looked up as md5 first, then as MD5.
                if (digest != null && digest.length() > 0 && digest.equals(syncMd5))
                    return 1;

                // Remember the new sync md5 for comparison
                syncMd5 = digest;
            }
        } catch (Exception error) {
            // no sync info, ignore
        }

        Vector children = query.children;
        // A reply without children stores nothing and keeps the earlier pairs.
        if (children == null)
            return 2;

        // Save to cache unless parsed from it
        if (!fromCache) {
            XmppAccount acc = App.settings;
            String jid = (acc == null ? null : acc.getBareJid());
            if (jid != null) {
                // Uses the same key builder as the lookup in getInstance().
                String key = MailListScreen.buildRequestId(jid, packet, 0, "#items");
                ObjectCache.getInstance().save(key, packet, true);
            }
        }

        Vector pendingItems = new Vector();

        // Collect address and name of each <item>
        Enumeration en = children.elements();
        while (en.hasMoreElements()) {
            XmlElement child = (XmlElement) en.nextElement();
            // Both texts are read before either is added, so an item that lacks email or name is
            // skipped whole and the vector keeps strict address, name pairs.
            try {
                if (child.name.equals("item")) { // <item>
                    String addr = child.getChild("email").getText();
                    String name = child.getChild("name").getText();
                    pendingItems.addElement(addr);
                    pendingItems.addElement(name);
                }
            } catch (Throwable ouch) { // many errors are possible here :)
                continue;
            }
        }
        pendingItems.trimToSize();

        // Picked up by the next open()
        this.pendingPairs = pendingItems;
        return 2;
    }
    
    /**
     * Outside search mode every item is shown; the new vector replaces the old one instead of
     * being edited in place.
     */
    public final synchronized void applyFilter() {
        Vector filtered = new Vector();
        ChatContact item;

        for (int i = 0; i < this.items.size(); i++) {
            item = (ChatContact) this.items.elementAt(i);
            if (!this.searchMode || item.matchSearch(this.searchText))
                filtered.addElement(item);
        }

        this.visibleItems = filtered;

        updateCommands();
    }

    /**
     * OK and back are always present; clear appears only in search mode once a digit is typed.
     */
    private void updateCommands() {
        clearCommands();
        addCommand(this.okCommand);
        addCommand(this.backCommand);

        if (!this.searchMode)
            return;

        if (this.searchText == null)
            removeCommand(this.clearCommand);
        else
            addCommand(this.clearCommand);
    }

    private static String getDisplayName(ChatContact contact) {
        String value = contact.fullLabel;
        try {
            EmailAddress address =
                (EmailAddress) WapTextUtils.parseAddressList(contact.fullLabel).firstElement();
            value = address.format(false);
        } catch (Exception ouch) {
            // ignore
        }
        return value;
    }
}
