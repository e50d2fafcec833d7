package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import ru.yandex.mobile.mail.App;

/**
 * The home screen. It is not on the ScreenStack: ScreenStack.removeOrFind shows it by
 * deactivating and activating it. Its rows are the toolbar (status and avatar), the mail row
 * followed by the unread mails, the chat row, and, while there are feeds, the feed row followed
 * by the unread feed items.
 */
public final class MainScreen extends ListScreen implements Screen, CommandListener, ResponseHandler, Runnable {
    /**
     * Set only by getInstance. The static refresh methods do nothing while it is still null.
     */
    public static MainScreen instance;
    /** Size of a frame of displayConfig, the icon column of the rows. */
    public static int iconWidth;
    public static int iconHeight;
    public static Image avatarImage;
    /** Row icons: frame 0 mail, 1 chats, 2 feeds. */
    public SpriteSheet displayConfig;

    // Own vCard request; its lastStanza is the base of an avatar change.
    private static VCardScreen avatarLoader;
    // Hash of the photo the full vCard request is fetching; null while only the hash is asked.
    private static String loadingHash;
    // Image sent with the last avatar change, kept until the server confirms it.
    private static byte[] pendingAvatar;

    private final ToolbarBar toolbar;
    private final MailItem mailItem;
    private final InboxStatusItem chatItem;
    private final SubscriptionItem feedItem;
    private Vector rows = new Vector();
    private Command openCommand = new Command("Открыть", Command.OK, 1);
    private Command selectCommand = new Command("Выбрать", Command.OK, 1);
    private Command backCommand = new Command("Назад", Command.BACK, 100);

    /**
     * Synchronized, so two threads cannot each create an instance.
     */
    public static synchronized MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    private MainScreen() {
        displayConfig = SpriteSheet.getTabIcons();
        iconWidth = displayConfig.frameWidth;
        iconHeight = displayConfig.frameHeight;
        setWrap(false);
        toolbar = new ToolbarBar();
        mailItem = new MailItem();
        chatItem = new InboxStatusItem();
        feedItem = new SubscriptionItem();
        rebuild();
        // rebuild runs first so the rows exist. Index 0 is the toolbar, so the mail row starts
        // selected.
        selected = 1;
        updateCommands();
    }

    protected final int getItemCount() {
        return rows.size();
    }

    protected final View getItem(int index) {
        return (View) rows.elementAt(index);
    }

    /**
     * Rebuilds the rows from the unread lists of the mail and feed screens; a list not loaded yet
     * leaves its row showing "Загрузка...".
     */
    private void rebuild() {
        Vector list = new Vector();
        list.addElement(toolbar);
        Vector mails = MailListScreen.unreadItems;
        // -1 marks a list not loaded yet, and refresh(false) then shows the loading text.
        mailItem.unreadCount = mails == null ? -1 : mails.size();
        mailItem.refresh(mails != null);
        list.addElement(mailItem);
        // The null check sits in the loop condition, so an unloaded list adds no mail rows.
        for (int i = 0; mails != null && i < mails.size(); i++) {
            list.addElement(new MessageItem((MailMessage) mails.elementAt(i)));
        }
        chatItem.layout();
        list.addElement(chatItem);
        // The feed row and its items appear only while a feed screen exists.
        if (FeedScreen.current != null) {
            Vector feeds = FeedScreen.getUnreadItems(true);
            feedItem.unreadCount = FeedScreen.unreadCount;
            feedItem.refresh(feeds != null);
            list.addElement(feedItem);
            for (int i = 0; feeds != null && i < feeds.size(); i++) {
                list.addElement(new MessageItem((MailThread) feeds.elementAt(i)));
            }
        }
        // The new list is filled on the side and swapped in with one assignment. getItemCount and
        // getItem are never handed a list still being filled.
        rows = list;
    }

    /**
     * The rows are rebuilt on a thread of their own: the caller may be the stanza dispatcher, which
     * holds its handler list, while the feed row's refresh may send a request and so wait for it.
     */
    public static void refreshList() {
        MainScreen screen;
        if ((screen = instance) != null) {
            // Every call starts a new thread, so several rebuilds may overlap. Each builds its own
            // list, and the last assignment wins.
            new Thread(screen).start();
        }
    }

    public final void run() {
        rebuild();
        refreshScreen();
    }

    /**
     * Called when the mail folders or a new-mail notice arrive; with request true the unread
     * mails are asked for again, otherwise the stored list is shown.
     */
    public static void refreshUnreadMail(boolean request) {
        if (request) {
            MailListScreen.getInstance().getUnreadLabels(false);
        }
        refreshList();
    }

    /**
     * Asks for the unread feed items; the reply calls refreshList.
     */
    public static void loadUnreadFeedItems() {
        FeedScreen.getUnreadItems(false);
    }

    /**
     * Takes a read feed item off the unread feed items.
     */
    public static void removeFromRecent(String id) {
        Vector feeds;
        if ((feeds = FeedScreen.getUnreadItems(true)) != null && id != null) {
            // The loop walks backwards so a removal does not skip the next element. Every item
            // with that id is removed.
            for (int i = feeds.size() - 1; i >= 0; i--) {
                if (id.equals(((MailThread) feeds.elementAt(i)).id)) {
                    feeds.removeElementAt(i);
                }
            }
        }
        refreshList();
    }

    /**
     * Takes a mail opened from this screen off the unread mails and marks it read.
     */
    public static void removeUnreadMail(MailMessage mail) {
        Vector mails;
        if ((mails = MailListScreen.unreadItems) != null) {
            // removeElement takes off only the first equal element.
            mails.removeElement(mail);
        }
        MailListScreen.getInstance().discardItem(mail);
        refreshList();
    }

    /**
     * The chat counters changed.
     */
    public static void refreshValues() {
        MainScreen screen;
        if ((screen = instance) != null) {
            screen.chatItem.layout();
            screen.recalcOffsets();
            refreshScreen();
        }
    }

    /**
     * The presence status changed; the toolbar shows its icon.
     */
    public static void refreshStatus() {
        if (instance != null) {
            refreshScreen();
        }
    }

    /**
     * The account's profile text changed; the toolbar wraps the status text again.
     */
    public static void refreshStatusText() {
        MainScreen screen;
        if ((screen = instance) != null) {
            screen.toolbar.updateLines();
            refreshScreen();
        }
    }

    /**
     * Shows the avatar stored with the account, then asks for the user's own vCard without the
     * photo; VCardScreen calls finishAvatarChange with the answer.
     */
    public static void startAvatarLoad() {
        XmppAccount account;
        if ((account = App.settings) != null && account.getBareJid() != null) {
            showAvatar(account.avatar);
            // A null loadingHash marks the first, photo-less stage of the two-stage load handled
            // by finishAvatarChange.
            loadingHash = null;
            loadOwnVCard(account, true);
        }
    }

    private static void loadOwnVCard(XmppAccount account, boolean withoutPhoto) {
        // The previous request's handler is dropped; its lastStanza stays readable.
        if (avatarLoader != null) {
            StanzaDispatcher.getInstance().removeHandler(avatarLoader);
        }
        avatarLoader = new VCardScreen(new ChatContact(null, account.getBareJid(), 5, null), false, withoutPhoto);
    }

    /**
     * The own vCard arrived. Without the photo it gives the photo hash: a hash other than the
     * stored avatarName fetches the vCard with the photo, which is then stored with the account.
     */
    public static void finishAvatarChange(boolean loaded) {
        VCardScreen loader;
        XmppAccount account;
        if (!loaded || (loader = avatarLoader) == null || (account = App.settings) == null) {
            return;
        }
        // First stage: this answer is the vCard without the photo, and only its hash is read.
        if (loadingHash == null) {
            String hash = loader.photoHash;
            // A missing or empty hash means the account has no photo, so the stored avatar is
            // dropped.
            if (hash == null || hash.length() == 0) {
                account.avatar = null;
                account.avatarName = "";
                account.save();
                showAvatar(null);
            } else if (account.avatar == null || !hash.equals(account.avatarName)) {
                loadingHash = hash;
                loadOwnVCard(account, false);
            }
        } else if (loader.photo != null) {
            account.avatar = loader.photo;
            account.avatarName = loadingHash;
            account.save();
            showAvatar(loader.photo);
        }
    }

    private static void showAvatar(byte[] data) {
        Image image = null;
        if (data != null) {
            try {
                // Any failure, including running out of memory while decoding, leaves no avatar
                // image shown.
                image = scaleAvatar(Image.createImage(data, 0, data.length));
            } catch (Throwable e) {
            }
        }
        avatarImage = image;
        refreshScreen();
    }

    /**
     * The server accepted the avatar change: the new picture is shown and put first in the
     * "avacache" store of recent pictures (marker 0xAA, a count, then key, size and data of up to
     * three pictures), which ToolbarBar offers in image mode.
     */
    public static void saveAvatarCache() {
        byte[] data = pendingAvatar;
        // Cleared at once, so a repeated confirmation finds nothing to save. The hint is hidden in
        // either case.
        pendingAvatar = null;
        showHint(null, 1);
        if (data == null) {
            return;
        }
        XmppAccount account;
        if ((account = App.settings) != null) {
            // The hash of the new photo is not known here, so the next start fetches it again.
            account.avatar = data;
            account.avatarName = "";
            account.save();
        }
        showAvatar(data);
        try {
            // The key is the length and checksum. For example, the bytes {1, 2, 3} give checksum
            // 1026 and the key "3.1026".
            String key = data.length + "." + checksum(data);
            // The new picture goes first, and older ones follow in their stored order. An entry
            // with the same key is skipped, so a picture is never kept twice.
            Vector keys = new Vector();
            Vector images = new Vector();
            keys.addElement(key);
            images.addElement(data);
            byte[] record;
            if ((record = RecordStoreHelper.readRecord("avacache", 0)) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                // A record with any other first byte is ignored and overwritten with the new
                // picture alone.
                if ((in.readByte() & 0xFF) == 0xAA) {
                    int count = in.readByte() & 0xFF;
                    // Reading stops once three pictures are kept, and any further old entries are
                    // dropped.
                    for (int i = 0; i < count && keys.size() < 3; i++) {
                        String oldKey = in.readUTF();
                        byte[] oldData = new byte[in.readInt()];
                        in.readFully(oldData);
                        if (!oldKey.equals(key)) {
                            keys.addElement(oldKey);
                            images.addElement(oldData);
                        }
                    }
                }
                in.close();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0xAA);
            // The count fits in one byte because at most three entries are written.
            out.writeByte(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                byte[] image = (byte[]) images.elementAt(i);
                out.writeUTF((String) keys.elementAt(i));
                out.writeInt(image.length);
                out.write(image);
            }
            out.close();
            RecordStoreHelper.writeRecord(bytes.toByteArray(), "avacache", 0, true);
        } catch (Throwable e) {
        }
        MainScreen screen;
        if ((screen = instance) != null) {
            screen.toolbar.setImageMode(false);
            screen.updateCommands();
        }
        refreshScreen();
    }

    /**
     * Forgets the avatar on logout.
     */
    public static void resetAvatarState() {
        avatarImage = null;
        avatarLoader = null;
        loadingHash = null;
        pendingAvatar = null;
        XmppAccount account;
        if ((account = App.settings) != null) {
            account.avatar = null;
            account.avatarName = "";
            account.save();
        }
        MainScreen screen;
        if ((screen = instance) != null) {
            screen.toolbar.setImageMode(false);
            screen.toolbar.clear();
            screen.updateCommands();
        }
    }

    private static Image scaleAvatar(Image image) {
        // Example: with itemSize 46 the cell is 40, so a 200x100 picture becomes 40x20.
        int size = ToolbarBar.itemSize - 6;
        int w = image.getWidth();
        int h = image.getHeight();
        // The longer side becomes the cell size; the other keeps the proportion.
        if (w >= h) {
            // Math.max keeps a very wide or very tall picture at least one pixel on its short
            // side.
            return WapTextUtils.scaleImage(image, size, Math.max(1, h * size / w));
        }
        return WapTextUtils.scaleImage(image, Math.max(1, w * size / h), size);
    }

    private static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            // Bytes are signed, so values above 127 subtract. The sum may overflow and wrap, which
            // only changes the key.
            sum = sum * 31 + data[i];
        }
        return sum;
    }

    /**
     * Sends the picture as the PHOTO of the user's vCard; the other fields are taken from the
     * vCard loaded by startAvatarLoad. MailListScreen receives the "set-avatar" answer and calls
     * saveAvatarCache.
     */
    private void changeAvatar(byte[] data) {
        if (data == null) {
            return;
        }
        // Kept until saveAvatarCache. A second change sent before the answer replaces it.
        pendingAvatar = data;
        IqPacket iq = new IqPacket(null, 0, "set-avatar." + XmppStream.nextId());
        XmlElement vCard = iq.createNamespacedChild("vCard", "vcard-temp");
        XmlElement stanza;
        XmlElement old;
        // Fields of the loaded vCard are copied so the set does not lose them. Without a loaded
        // vCard, only the photo is sent.
        if (avatarLoader != null && (stanza = avatarLoader.lastStanza) != null
                && (old = stanza.getChild("vCard")) != null && old.children != null) {
            for (int i = 0; i < old.children.size(); i++) {
                Object child = old.children.elementAt(i);
                // Every element whose name starts with PHOTO is left out, so the new photo is the
                // only one.
                if (child instanceof XmlElement && !((XmlElement) child).name.startsWith("PHOTO")) {
                    vCard.addChild(child);
                }
            }
        }
        XmlElement photo = vCard.createChild("PHOTO", null);
        // PNG files start with 0x89 'P'; other pictures are sent as JPEG.
        photo.createChild("TYPE", data.length > 1 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png" : "image/jpeg");
        photo.createChild("BINVAL", WapTextUtils.base64EncodeBytes(data, data.length));
        showHint("Сохранение аватара...", 1);
        StanzaDispatcher.getInstance().send(iq);
    }

    private static byte[] readFile(String path) throws Exception {
        FileAccess file = FileAccess.open(path);
        try {
            file.openConnection(true);
            file.refreshInfo();
            byte[] data = new byte[(int) file.size];
            InputStream in = file.openInputStream();
            WapTextUtils.readFully(in, data, data.length);
            in.close();
            return data;
        } finally {
            // The file is closed even when reading fails. The exception reaches handle, which
            // shows the error dialog.
            file.close();
        }
    }

    /**
     * Answers of the dialogs started from the toolbar: 10 the status text, 2 a camera picture,
     * 1 the path of a picture chosen in the file browser.
     */
    public final int handle(int code, Object data) {
        // Any failure here, including an unreadable picture file, shows the error dialog and
        // returns normally.
        try {
            if (code == 10) {
                XmppAccount account;
                if ((account = App.settings) != null) {
                    // The status text is the account's signature; setSignature saves it and calls
                    // refreshStatusText, and the presence sent next carries it.
                    account.setSignature((String) data);
                    // Reconnecting with the current presence mode sends a presence carrying the
                    // new text.
                    MainController.getInstance().reconnectWithMode(MainController.presenceMode, true);
                }
            } else if (code == 2) {
                changeAvatar((byte[]) data);
            } else if (code == 1) {
                changeAvatar(readFile((String) data));
            }
        } catch (Throwable e) {
            new ConfirmScreen("Не удалось загрузить изображение", this, null);
        }
        refreshScreen();
        return 0;
    }

    public final void updateCommands() {
        clearCommands();
        if (toolbar.isImageMode()) {
            addCommand(selectCommand);
            addCommand(backCommand);
        } else {
            addCommand(openCommand);
            MenuCommands.addMenuCommands(this);
        }
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Every command goes to MenuCommands first, including open, select and back.
        MenuCommands.getInstance().commandAction(command, displayable);
        if (command == openCommand || command == selectCommand) {
            resetAndActivate();
        } else if (command == backCommand) {
            toolbar.setImageMode(false);
            updateCommands();
            refreshScreen();
        }
    }

    public final void activateSelected() {
        Object item = currentItem();
        if (item == toolbar) {
            // touchX picks the toolbar action under the touch point.
            onToolbarAction(toolbar.getActionAt(touchX));
        } else if (item == mailItem) {
            ScreenStack.removeOrFind(MailListScreen.getInstance());
        } else if (item == chatItem) {
            ScreenStack.removeOrFind(MainController.getInstance());
        } else if (item == feedItem) {
            if (FeedScreen.current != null) {
                ScreenStack.removeOrFind(FeedScreen.current);
            }
        } else if (item instanceof MessageItem) {
            Object source = ((MessageItem) item).source;
            if (source instanceof MailMessage) {
                MailComposeScreen.createView((MailMessage) source, this);
            } else if (source instanceof MailThread) {
                // The feed screen is shown before the item is opened on it.
                ScreenStack.removeOrFind(FeedScreen.current);
                FeedScreen.openItem((MailThread) source);
            }
        }
    }

    /**
     * Actions of ToolbarBar.getActionAt: 10 status menu, 0 status text, 1 avatar (image mode),
     * 2 camera, 3 file browser, 4 to 6 a recent picture.
     */
    private void onToolbarAction(int action) {
        switch (action) {
            case 10:
                new StatusMenu(this, DeviceInfo.touchScreen);
                break;
            case 0:
                XmppAccount account = App.settings;
                new TextBoxDialog("Статус", account == null ? "" : account.getSignature(), 256, this, 0);
                break;
            case 1:
                toolbar.setImageMode(true);
                updateCommands();
                break;
            case 2:
                CameraCanvas.show(this);
                break;
            case 3:
                new FileBrowser(this, false, -1L, null, 0);
                break;
            case 4:
            case 5:
            case 6:
                changeAvatar(toolbar.getImageData(action));
                break;
            default:
                break;
        }
        refreshScreen();
    }

    /**
     * Left and right move within the toolbar while it is selected.
     */
    public final void pageUp() {
        if (currentItem() == toolbar) {
            toolbar.selectPrevious();
        } else {
            super.pageUp();
        }
    }

    public final void pageDown() {
        if (currentItem() == toolbar) {
            toolbar.selectNext();
        } else {
            super.pageDown();
        }
    }

    /**
     * Leaving the toolbar row leaves its image mode.
     */
    public final void onSelectionChanged(int index) {
        // Index 0 is the toolbar row.
        if (index != 0 && toolbar.isImageMode()) {
            toolbar.setImageMode(false);
            updateCommands();
        }
    }

    public final void onActivate() {
        GameCanvas.getInstance().setScreen(this);
        updateCommands();
        refreshList();
    }

    public final void onDeactivate() {
        menu.closeMenu();
    }

    /**
     * The skin changed.
     */
    public final void onUpdate() {
        toolbar.updateColor();
        refreshScreen();
    }

    /**
     * No tab: the screen is not on the ScreenStack.
     */
    public final View getItem() {
        return null;
    }

    public final View getFocusItem() {
        return null;
    }
}
