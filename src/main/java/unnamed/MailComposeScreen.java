/*
 * Shows one mail message on a canvas screen, either read-only (modes 0 and 4) or as an editable
 * form for a new mail, reply, forward or draft, by building an HTML page from the message header
 * and body and laying it out. The constructor builds and shows a first page at once. Unless the
 * body is already local, it also registers with the stanza dispatcher, feeds any cached server
 * response to rank, and sends a request. rank passes a matching reply to onMailLoaded, which
 * stores the body, carbon copies, reply-to and attachments and queues a background layout. The
 * finished canvas comes back through handle under codes 0 or 7, which copies user edits over from
 * the old page and registers inline images. Key, pointer and command handlers all act on the
 * current editor canvas, and cleanup returns to the parent screen and nulls the shared references.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import ru.yandex.mobile.mail.App;

public final class MailComposeScreen extends ListScreen implements ResponseHandler, RankFunction, StateListener, LocationCallback, CommandListener {
    // Запрос на перестройку содержимого при следующей отрисовке
    static boolean rebuildPending = false;
    /**
     * The message being shown or composed. onMailLoaded changes it in place (carbon copies,
     * reply-to, preview, unread flag), and cleanup sets it to null.
     */
    private MailMessage message;

    // Команды
    private Command selectAddresses = new Command("Выбор адресов", Command.ITEM, 1);
    /**
     * updateCommands picks which of these commands are shown. send, saveDraft, selectAddresses,
     * addToCopy, sendLocation and attachmentsCommand appear only on compose forms whose body has
     * loaded. The reply-to-delete-to-mark group appears only on viewers outside mode 4. handle
     * adds attachmentList separately when there is something to save.
     */
    private Command addToCopy = new Command("Добавить в копию", Command.ITEM, 2);
    private Command saveDraft = new Command("Сохранить в черновиках", Command.SCREEN, 3);
    private Command sendLocation = new Command("Отправить, где я", Command.SCREEN, 4);
    private Command attachmentsCommand = new Command("Вложения", Command.HELP, 5);
    private Command attachmentList = new Command("Список вложений", Command.SCREEN, 1);
    private Command replyToYaRu = new Command("Ответить в Я.ру", Command.SCREEN, 2);
    private Command reply = new Command("Ответить", Command.SCREEN, 3);
    private Command replyAll = new Command("Ответить всем", Command.SCREEN, 4);
    private Command forward = new Command("Переслать", Command.SCREEN, 5);
    private Command delete = new Command("Удалить", Command.SCREEN, 6);
    private Command moveToFolder = new Command("Переместить в папку", Command.HELP, 7);
    private Command mark = new Command("Пометить", Command.HELP, 8);
    /**
     * Both close commands run the same branch in commandAction. closeCommand is used on compose
     * forms and closeAlt on viewers, so the two are never shown together.
     */
    private Command closeCommand = new Command("Закрыть", Command.BACK, 10);
    private Command closeAlt = new Command("Закрыть", Command.BACK, 102);
    private Command send = new Command("Отправить", Command.OK, 101);
    /**
     * Starts as the factory argument, but onMailLoaded sets it again from mode alone, so every
     * mode except 0 and 4 becomes a compose form once the body arrives.
     */
    private boolean composeForm;
    /**
     * Position and total stay at -1 until setCounter is called, and updateHeader shows an empty
     * counter while either one is negative.
     */
    private int currentPosition = -1;
    private int totalCount = -1;
    /**
     * The header titles show the mode codes: 5 is a new mail, 1 a forward, 2 and 6 a reply, and 3
     * a draft. Modes 0 and 4 are read-only. Mode 4 is built from the stored preview and sends no
     * request.
     */
    private final int mode;

    // Списки медиа-частей
    private final Vector images = new Vector();
    private final Vector attachments = new Vector();
    /**
     * Holds the Attachment objects sent along by queueMessage. Kind 0 is a local file path, kind 1
     * is raw bytes, and kind 2 is an original attachment carried over by a forward or draft.
     * cleanup sets it to null, so it cannot be final.
     */
    private Vector pendingAttachments = new Vector();

    // Состояние редактора / холста (данные страницы хранятся в холсте)
    private ScrollCanvas editor;
    /**
     * Holds the screen width; it is passed as the layout width to the layout engine and the
     * background workers.
     */
    private int layoutWidth = DeviceInfo.getScreenWidth();
    /**
     * Width and height of the editor canvas, computed once in the constructor. The width is two
     * pixels less than layoutWidth. The height is the screen height minus the header content and
     * the command bar.
     */
    private int editorWidth = 0;
    private int editorHeight = 0;
    /**
     * Set to 6 for viewers and 0 for forms, then passed to the HtmlParser constructor.
     */
    private int bodyTop = 0;
    /**
     * The loaded body after any plain-text escaping. rebuildPage reuses it for viewers, so a
     * rebuild needs no new request.
     */
    private String plainBody = "";
    /**
     * The layout type sent with each layout job: 0 for compose forms, 1 for an HTML viewer and 7
     * for a plain-text viewer.
     */
    private int bodyType = 0;
    private boolean bodyLoaded;
    /**
     * Key and pointer input sets this flag. Once it is set, handle no longer moves focus to the to
     * or body field after a relayout.
     */
    private boolean editorDirty = false;

    // Состояние ответа/цитирования
    private MailMessage sourceMessage;
    /**
     * Set from the source message in onMailLoaded: its node id after the first slash, and its
     * status. If both are present, sending adds a mark element for the original message.
     */
    private String parentMessageId = null;
    private int parentMessageNo;

    // Навигация по стрелкам
    private int arrowImageHeight;
    /**
     * Pressing sets the flag for that arrow and releasing checks it, so navigation needs a press
     * and a release on the same arrow. pointerOnEditor records whether the current press went to
     * the editor.
     */
    private boolean leftArrowPressed;
    private boolean rightArrowPressed;
    private boolean pointerOnEditor;
    /**
     * These icons are static and created lazily in updateHeader, so all screens share one pair.
     */
    private static ImageItem arrowUpIcon;
    private static ImageItem arrowDownIcon;
    /**
     * True only for screens from createView. It turns off arrow navigation and makes reading
     * update the main screen's unread rows instead of the mail list.
     */
    private boolean fromCache;
    private boolean isPhishing = false;
    /**
     * Set by the selectAddresses and addToCopy commands. handle reads it under code 9 to choose
     * the field that receives the picked contacts.
     */
    private int addressTarget = 0; // 0=To, 1=CC
    // The screen shown again when this one closes
    private ItemContainer parentScreen;

    /**
     * Builds the screen and makes it current, since the constructor calls setScreen. fromCache is
     * false, so viewers opened this way get arrow and 1/3 key navigation.
     */
    public static MailComposeScreen createCompose(MailMessage item, MailMessage sourceItem, boolean composeForm,
                                                  ItemContainer container, int mode) {
        return new MailComposeScreen(item, sourceItem, composeForm, container, mode, false);
    }

    /**
     * Builds a viewer opened outside the mail list; fromCache true disables arrows and makes
     * reading take the mail off the home screen's unread rows.
     */
    public static MailComposeScreen createView(MailMessage item, ItemContainer container) {
        // Mode 0 with no source message, so the body is always taken from the cache or requested
        // from the server.
        return new MailComposeScreen(item, null, false, container, 0, true);
    }

    /**
     * Order matters here. The screen is made current first. The header is set by updateHeader
     * before editorHeight is computed from the content height. The first page is parsed and laid
     * out on this thread, and only afterwards is the network request sent.
     */
    private MailComposeScreen(MailMessage item, MailMessage sourceItem, boolean composeForm,
                              ItemContainer container, int mode, boolean fromCache) {
        parentScreen = container;
        this.composeForm = composeForm;
        this.message = item;
        this.sourceMessage = sourceItem;
        this.mode = mode;
        this.fromCache = fromCache;
        this.showHint(null, 1);
        GameCanvas.getInstance().setScreen(this);

        if (sourceItem != null) {
            FolderManager.removeSubscription(sourceItem.getFolder(), sourceItem.getLocalId());
        }
        if (item != null) {
            FolderManager.removeSubscription(item.getFolder(), item.getLocalId());
        }
        refreshScreen();

        // Loaders are cleared here and in cleanup. handle registers the loaders for this screen's
        // own images again once a layout arrives.
        ImageCache.clearLoaders();
        // Modes 4 and 5 already have everything they show, the preview or an empty new mail, so
        // neither sends a request.
        this.bodyLoaded = this.mode == 5 || this.mode == 4;
        updateHeader();
        this.setCommandListener(this);
        updateCommands();
        this.editorWidth = this.layoutWidth - 2;
        this.editorHeight = DeviceInfo.getScreenHeight() - this.content.getHeight() - CommandMenu.getBarHeight();

        String body;
        if (this.mode == 4) {
            // Mode 4 builds a viewer header (composeForm false) and uses the message preview as
            // the body, with a null preview becoming an empty string.
            String sigText = this.message.getPreview();
            if (sigText == null) sigText = "";
            String header = buildHtml(this.message, false, this.pendingAttachments, false, false);
            StringBuffer buf = new StringBuffer(header.length() + sigText.length() + 20);
            buf.append("<html>");
            buf.append(header);
            buf.append("<br/>");
            buf.append(sigText);
            buf.append("</html>");
            body = buf.toString();
        } else {
            // Compose forms get the full editable template, with the signature added only for mode
            // 5. Viewers get the header plus a loading placeholder that onMailLoaded's layout
            // later replaces.
            if (this.composeForm) {
                body = buildHtml(this.message, this.composeForm, this.pendingAttachments, this.mode == 5, false);
            } else {
                String header = buildHtml(this.message, this.composeForm, this.pendingAttachments, false, false);
                body = header + "Загрузка...";
            }
            this.bodyTop = 0;
            if (!this.composeForm) this.bodyTop = 6;
            StringBuffer buf = new StringBuffer(body.length() + 16);
            buf.append("<html>");
            buf.append(body);
            buf.append("</html>");
            body = buf.toString();
        }

        // The first page is parsed and laid out on this thread. Later layouts go through
        // ActionDispatcher jobs.
        HtmlDocument parsed = (new HtmlParser(this.bodyTop)).parse(body);
        LayoutEngine engine = new LayoutEngine();
        HtmlDocument page = engine.layoutPage(parsed, this.layoutWidth);
        this.editor = new ScrollCanvas(page, 0, this, this.editorWidth, this.editorHeight);
        if (this.composeForm) {
            HtmlElement toField = page.findElement("to");
            this.editor.focusItem(toField);
        }
        refreshScreen();

        if (!this.bodyLoaded) {
            // Registering comes before the request is sent, so the response cannot arrive unseen.
            // A cached response is passed straight to rank, but only for viewers; compose forms
            // wait for the fresh reply.
            StanzaDispatcher.getInstance().register(this);
            XmppAccount account = App.settings;
            String jid = account != null ? account.getBareJid() : null;
            if (jid != null) {
                // The key is the bare JID, then "mailbody", then the node id. For example, "a@b"
                // and node "n1" give "a@bmailbodyn1". onMailLoaded saves under the same key.
                String cacheKey = jid + "mailbody" + this.message.nodeId;
                XmlElement cached = ObjectCache.getInstance().load(cacheKey);
                if (cached != null && !this.composeForm) {
                    this.rank(cached);
                }
            }
            // This inner check always passes, since the outer block already ensures !bodyLoaded.
            if (!this.bodyLoaded) {
                // Runs only when the cache gave no usable body, because a successful onMailLoaded
                // from the cache sets bodyLoaded. rank recognises the reply by the id "mailrq".
                // onMailLoaded checks the reply's node attribute against this message's node id.
                IqPacket request = new IqPacket("mail.example", 1, "mailrq");
                XmlElement query = request.createNamespacedChild("query", "yandex:mail");
                query.setAttribute("node", this.message.nodeId);
                query.createChild("bodylimit", Integer.toString(30720));
                query.createChild("nohtmlfilter", null);
                this.showHint("Загрузка письма...", 1);
                StanzaDispatcher.getInstance().send(request);
            }
        }
    }

    /**
     * With composeForm true the sender and date are dropped and the editable template is
     * built; otherwise the read-only message header is built, with labels and priority taken from
     * the folder items.
     */
    private static String buildHtml(MailMessage item, boolean composeForm, Vector vector,
                                    boolean addSignature, boolean isPhishingFlag) {
        String html;
        String subject = item.subject;
        String date = WapTextUtils.formatDetailedDate(item.getDate());
        EmailAddress sender = item.getSender();
        String senderStr = null;
        if (sender != null) {
            senderStr = sender.format(false);
        }
        Vector toList = item.getTo();
        Vector ccList = item.getCc();
        Vector labels = new Vector();
        boolean isPriority = false;
        // Each label name is looked up as a folder item. A type 3 item with symbol priority_high
        // marks the mail as priority, type 1 items become labels, and names with no folder item
        // are skipped.
        Vector folderNames = item.getLabels();
        if (folderNames != null && folderNames.size() > 0) {
            for (int i = 0; i < folderNames.size(); ++i) {
                FolderItem fi = FolderManager.findFolderItem((String) folderNames.elementAt(i));
                if (fi != null) {
                    if (fi.type == 3 && "priority_high".equals(fi.symbol)) {
                        isPriority = true;
                    } else if (fi.type == 1) {
                        labels.addElement(fi);
                    }
                }
            }
        }
        if (composeForm) {
            senderStr = null;
            date = null;
        }
        if (composeForm) {
            // The signature is added only when addSignature is set and the escaped signature is
            // non-blank. It follows the preview after a "\n\n--\n" separator, so preview "Hi" and
            // signature "Bob" give "Hi\n\n--\nBob".
            if (addSignature) {
                String sig = HtmlDocument.escapeXml(App.settings.signatureText);
                if (sig == null || sig.trim().length() == 0) {
                    html = BlobStore.buildComposeHtml(subject, toList, ccList, item.getPreview(), vector);
                } else {
                    html = BlobStore.buildComposeHtml(subject, toList, ccList,
                            item.getPreview() + "\n\n--\n" + sig, vector);
                }
            } else {
                html = BlobStore.buildComposeHtml(subject, toList, ccList, item.getPreview(), vector);
            }
        } else {
            html = BlobStore.buildMessageHtml(subject, date, senderStr, toList, ccList,
                    labels, isPriority, isPhishingFlag);
        }
        return html;
    }

    /**
     * Commands are compared by reference with this screen's fields. Every branch returns, so
     * exactly one action runs, and the close branch is last.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.replyToYaRu) {
            MailMessage item = this.message;
            // The dialog title uses the trimmed normalized subject in guillemets, so " Hi " gives
            // «Hi». A null or blank subject gives the fixed fallback title.
            String rawSubject = item != null ? item.getNormalizedSubject() : "";
            String subj;
            if (rawSubject != null) {
                subj = rawSubject.trim();
            } else {
                subj = "";
            }

            String title;
            if (subj.length() > 0) {
                title = "Ответ на «" + subj + '»';
            } else {
                title = "Ответ в Я.ру";
            }

            new TextBoxDialog(title, "", -1, this, 0);
            return;
        }
        if (cmd == this.reply) {
            MailListScreen mailList = MailListScreen.getInstance();
            FolderManager.replyToMessage(this.message, mailList);
            return;
        }
        if (cmd == this.replyAll) {
            MailListScreen mailList = MailListScreen.getInstance();
            FolderManager.replyAllToMessage(this.message, mailList);
            return;
        }
        if (cmd == this.forward) {
            MailListScreen mailList = MailListScreen.getInstance();
            FolderManager.forwardMessage(this.message, mailList);
            return;
        }
        if (cmd == this.delete) {
            this.confirmDelete();
            return;
        }
        if (cmd == this.attachmentList) {
            // Only parts with no localFile yet, from both attachments and images, are offered for
            // saving.
            Vector saveList = new Vector();
            collectNewAttachments(saveList, this.attachments);
            collectNewAttachments(saveList, this.images);
            new AttachmentSaveScreen(saveList);
            return;
        }
        if (cmd == this.attachmentsCommand) {
            new AttachmentMenu(this, this.pendingAttachments);
            return;
        }
        if (cmd == this.selectAddresses) {
            // The chosen field is stored before the picker opens. Any error from opening the
            // picker is swallowed.
            this.addressTarget = 0;
            try {
                ContactPickerScreen.getInstance().open((ResponseHandler) this);
            } catch (Throwable ignored) {
            }
            return;
        }
        if (cmd == this.addToCopy) {
            this.addressTarget = 1;
            try {
                ContactPickerScreen.getInstance().open((ResponseHandler) this);
            } catch (Throwable ignored) {
            }
            return;
        }
        if (cmd == this.sendLocation) {
            // requestLocation calls back onSuccess or onError on this screen, and both clear the
            // hint shown here.
            SessionLog.getInstance().report(4, "MAIL_SHOW_LOCATION");
            CellLocator.getInstance().requestLocation(this);
            this.showHint("Определение...", 1);
            return;
        }

        if (cmd == this.send || cmd == this.saveDraft) {
            try {
                HtmlDocument page = this.editor.page;
                String toAddresses = page.findElement("to").text;
                // Saving a draft skips all address checks. Sending needs a to list that parses to
                // at least one address, and a cc list that parses without error (it may be empty).
                // Any failure shows a dialog and nothing is queued.
                boolean toValid = cmd == this.saveDraft;
                if (!toValid) {
                    // парсим адреса "To"
                    try {
                        toValid = !WapTextUtils.parseAddressList(toAddresses).isEmpty();
                        if (!toValid) {
                            new ConfirmScreen("Список получателей пуст", null);
                        }
                    } catch (Exception e) {
                        new ConfirmScreen("В списке получателей ошибка", null);
                    }
                }

                if (toValid) {
                    String ccAddresses = page.findElement("cc").text;
                    boolean ccValid = cmd == this.saveDraft;

                    if (!ccValid) {
                        // парсим адреса "Cc"
                        try {
                            WapTextUtils.parseAddressList(ccAddresses);
                            ccValid = true;
                        } catch (Exception e) {
                            new ConfirmScreen("В списке получателей копии ошибка", null);
                        }
                    }

                    if (ccValid) {
                        String subject = page.findElement("subj").text;
                        String body = page.findElement("body").text;
                        String replyTo = this.message.getReplyTo();
                        // isDraft tells whether the edited message is itself a draft (mode 3). The
                        // saveDraft argument tells whether to store it as a draft.
                        boolean isDraft = this.mode == 3;
                        // Отметка "ответил/переслал" для исходного сообщения
                        XmlElement replyTag = null;
                        if (this.parentMessageId != null) {
                            int currentMode = this.mode;
                            String nodeId = this.parentMessageId;
                            int parentStatus = this.parentMessageNo;
                            String replyValue = null;
                            String forwardValue;

                            // Two mark values are combined. forwardValue comes from this screen's
                            // mode. replyValue comes from the parent's status, unless it equals
                            // forwardValue. Replying (mode 2) to a parent with status 3 gives
                            // "forwarded | replied". Replying to a parent with status 2 gives just
                            // "replied".
                            if (currentMode == 2 || currentMode == 6) {
                                forwardValue = "replied";
                            } else if (currentMode == 1) {
                                forwardValue = "forwarded";
                            } else {
                                forwardValue = null;
                            }

                            if (parentStatus == 2) {
                                if (!"replied".equals(forwardValue)) {
                                    replyValue = "replied";
                                }
                            } else if (parentStatus == 3 && !"forwarded".equals(forwardValue)) {
                                replyValue = "forwarded";
                            }

                            if (forwardValue != null || replyValue != null) {
                                String resultValue;
                                if (forwardValue == null) {
                                    resultValue = replyValue;
                                } else if (replyValue == null) {
                                    resultValue = forwardValue;
                                } else {
                                    resultValue = replyValue + " | " + forwardValue;
                                }
                                // The mark element carries the combined type and the parent's
                                // short message id, and is handed to queueMessage with the mail.
                                XmlElement markNode = new XmlElement("mark", null, null);
                                markNode.setAttribute("type", resultValue);
                                markNode.createChild("message_id", nodeId);
                                replyTag = markNode;
                            }
                        }
                        FolderManager.queueMessage(
                                this.message.index, toAddresses, ccAddresses,
                                subject, body, cmd == this.saveDraft,
                                this.message.nodeId, replyTo,
                                this.pendingAttachments, isDraft, replyTag);
                        ActionDispatcher.enqueue(12, this);
                    }
                }
            } catch (Throwable t) {
                new ConfirmScreen("Не удалось отправить письмо", null);
            }
            return;
        }

        if (cmd == this.mark) {
            // Both menus receive the current screen cast to ListScreen, plus the message and this
            // screen.
            new MessageActionMenu((ListScreen) GameCanvas.getScreen(), this.message, this);
            return;
        }

        if (cmd == this.moveToFolder) {
            new FolderMoveMenu((ListScreen) GameCanvas.getScreen(), this.message, this);
            return;
        }

        if (cmd == this.closeCommand || cmd == this.closeAlt) {
            this.showHint(null, 1);
            MailListScreen listScreen = MailListScreen.getInstance();
            FolderItem currentFolder;
            // Before closing, the list is asked to check mail only when it is in mode 1 and the
            // selected folder's symbol is "unread".
            if (listScreen != null && listScreen.getMode() == 1
                    && (currentFolder = FolderManager.getSelectedFolderItem()) != null
                    && "unread".equals(currentFolder.symbol)) {
                listScreen.checkMail();
            }
            this.cleanup();
        }
    }

    /**
     * Switches back to the parent screen before dropping state. The handler removal is by class,
     * so it drops the handlers of every instance of this class. Afterwards message, editor,
     * pendingAttachments and parentScreen are null, and the handlers check editor before using it.
     */
    private void cleanup() {
        GameCanvas.getInstance().setScreen(this.parentScreen);
        StanzaDispatcher.getInstance().removeHandlersOfClass(this.getClass());
        AttachmentUploader.getInstance().clearQueue();
        this.message = null;
        this.attachments.removeAllElements();
        this.images.removeAllElements();
        this.pendingAttachments = null;
        this.editor.listener = null;
        this.setCommandListener(null);
        this.editor = null;
        this.parentScreen = null;
        ImageCache.clearLoaders();
    }

    public final void onDeactivate() {
        this.cleanup();
    }

    /**
     * Copies into target only the parts whose localFile is still null, keeping the source order.
     */
    private static void collectNewAttachments(Vector target, Vector source) {
        Enumeration enumeration = source.elements();
        while (enumeration.hasMoreElements()) {
            MimePart part = (MimePart) enumeration.nextElement();
            if (part.localFile == null) {
                target.addElement(part);
            }
        }
    }

    /**
     * With the menu closed and an editor present, viewer screens not opened from cache use key 1
     * and key 3 to open the previous or next message in the list. Other keys are turned into
     * editor flags, and go to the base class only if the editor does not use them. A repaint
     * always follows.
     */
    public final void keyPressed(int keyCode) {
        if (!this.menu.isMenuOpen() && this.editor != null) {
            boolean isNavigationMode = this.mode == 0 || this.mode == 4;
            if (isNavigationMode && !this.fromCache && keyCode == Canvas.KEY_NUM1) { // 1
                MailListScreen.getInstance().selectPrevious(this.message.nodeId);
            } else if (isNavigationMode && !this.fromCache && keyCode == Canvas.KEY_NUM3) { // 3
                MailListScreen.getInstance().selectNext(this.message.nodeId);
            } else {
                int flags = WapTextUtils.getFlagsForCode(keyCode);
                this.editorDirty = true;
                if (!this.editor.applyKeyMask(flags)) {
                    super.keyPressed(keyCode);
                }
            }
            GameCanvas.getInstance().repaint();
            return;
        }
        super.keyPressed(keyCode);
    }

    /**
     * Unlike keyPressed, repeats do no message navigation, never fall back to the base class and
     * do not set editorDirty.
     */
    public final void keyRepeated(int keyCode) {
        if (this.editor != null) {
            int flags = WapTextUtils.getFlagsForCode(keyCode);
            this.editor.applyKeyMask(flags);
            GameCanvas.getInstance().repaint();
        }
    }

    /**
     * The back key asks to delete the message rather than closing the screen.
     */
    public final void onCustomKey(int keyCode) {
        if (keyCode == CommandMenu.keyBack) {
            this.confirmDelete();
            return;
        }
        super.onCustomKey(keyCode);
    }

    public final void paintItems(Graphics graphics, int width, int height) {
        // rebuildPending is static, so one flag serves whichever instance paints next. It is
        // cleared before the rebuild, so a failing rebuild is not retried on every frame.
        if (rebuildPending) {
            rebuildPending = false;
            try {
                this.rebuildPage();
            } catch (Throwable ignored) {
            }
        }

        ScrollCanvas canvas = this.editor;
        if (canvas == null) {
            super.paintItems(graphics, width, height);
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, width, 2, height);
        canvas.paintAt(graphics, 2, width);
        boolean isNavigationMode = this.mode == 0 || this.mode == 4;
        // Arrows are drawn only in viewer modes on touch screens for screens not opened from
        // cache, and each one only if the list has a neighbour on that side. The left arrow is a
        // mirrored copy of the right image, and the pressed image replaces it while held.
        if (isNavigationMode && DeviceInfo.touchScreen && !this.fromCache) {
            // The clip is reset to the whole screen before the arrows are drawn just above the
            // command bar.
            graphics.setClip(0, 0, DeviceInfo.screenWidth, DeviceInfo.screenHeight);
            try {
                Image arrow = ImageCache.getImage("_injar503");
                // The height is stored for hitTestArrow, which also uses it as the arrow width.
                // The margins are chosen here exactly as in hitTestArrow, so the drawn arrows and
                // the hit zones match.
                this.arrowImageHeight = arrow.getHeight();
                Image pressedArrow = null;
                int bottomMargin = canvas.canScrollX() ? 6 : 1;
                int sideMargin = canvas.canScrollY() ? 6 : 1;
                int arrowY = DeviceInfo.screenHeight - CommandMenu.getBarHeight() - bottomMargin;
                if (MailListScreen.getInstance().hasNeighbor(this.message.nodeId, false)) {
                    if (this.leftArrowPressed) {
                        pressedArrow = ImageCache.getImage("_injar504");
                    }
                    graphics.drawRegion(this.leftArrowPressed ? pressedArrow : arrow, 0, 0, arrow.getWidth(),
                            this.arrowImageHeight, Sprite.TRANS_MIRROR, sideMargin, arrowY, Graphics.BOTTOM | Graphics.LEFT);
                }

                if (MailListScreen.getInstance().hasNeighbor(this.message.nodeId, true)) {
                    if (this.rightArrowPressed) {
                        pressedArrow = ImageCache.getImage("_injar504");
                    }
                    graphics.drawImage(this.rightArrowPressed ? pressedArrow : arrow,
                            DeviceInfo.screenWidth - sideMargin, arrowY, Graphics.BOTTOM | Graphics.RIGHT);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * On activation a layout job with code 6 is queued with the current canvas, the layout width
     * and the fold states, so the page is laid out again with its folds kept.
     */
    public final void onStateChanged(boolean active) {
        if (active) {
            this.showHint(null, 1);
            if (this.editor != null) {
                ActionDispatcher.enqueue(6, new Object[]{this.editor, new Integer(this.layoutWidth), this.buildHeaders()});
            }
        }
    }

    /**
     * The answer comes back to handle under code 8, which matches these exact question texts by
     * prefix. Any change to the wording here must be made there too.
     */
    private void confirmDelete() {
        String question = FolderManager.isTrashFolder(FolderManager.getCurrentFolder())
                ? "Удалить письмо навсегда?"
                : "Переместить письмо в папку «Удаленные»?";
        new ConfirmScreen(question, null, this);
    }

    /**
     * Presence stanzas and stanzas without id "mailrq" give 0. An IqPacket of type error shows the
     * formatted error and gives 2, and any other IqPacket gives 1. An IqMessage is passed to
     * onMailLoaded.
     */
    public final int rank(XmlElement response) {
        if (response instanceof PresenceStanza) {
            return 0;
        }
        String respId = response.getAttribute("id");
        if (respId != null && respId.equals("mailrq")) {
            if (response instanceof IqPacket) {
                XmlElement errorResponse = response;
                if (response.getAttribute("type").equals("error")) {
                    this.showHint(null, 1);
                    ErrorFormatter formatter = ErrorFormatter.format(errorResponse);
                    new ConfirmScreen(formatter.toString(), null);
                    return 2;
                }
                return 1;
            }
            if (response instanceof IqMessage) {
                return this.onMailLoaded(response);
            }
        }
        return 0;
    }

    /**
     * A reply whose mail element names a different node gives 0 and is left for other handlers. A
     * matching reply always gives 2, even if building the page then fails.
     */
    private int onMailLoaded(XmlElement response) {
        if (response == null) {
            return 0;
        }
        XmlElement xElement = response.findChild("x", "yandex:mail");
        if (xElement == null) {
            return 0;
        }
        String nodeId = this.message.nodeId;
        if (!xElement.getAttribute("node").equals(nodeId)) {
            return 0;
        }
        try {
            XmppAccount account = App.settings;
            String jid = account != null ? account.getBareJid() : null;
            if (jid != null) {
                String cacheKey = jid + "mailbody" + this.message.nodeId;
                // The raw response is cached under the same key the constructor reads, so
                // reopening the message can show it before the server answers.
                ObjectCache.getInstance();
                ObjectCache.save(cacheKey, response, false);
            }

            XmlElement bodyElement = response.getChild("body");
            String bodyText = bodyElement.getText();
            this.showHint(null, 1);
            Vector xMailElements = response.findChildren("x", "yandex:mail");
            if (!xMailElements.isEmpty()) {
                // Carbon copies from the response are added for every mode except forward (1) and
                // reply (2). The sender is then removed from them unless the mode is 6.
                if (this.mode != 2 && this.mode != 1) {
                    XmlElement mailInfo = (XmlElement) xMailElements.elementAt(0);
                    this.isPhishing = mailInfo.getChild("phishing") != null;
                    Vector ccElements = mailInfo.findChildren("cc", null);
                    for (int j = 0; j < ccElements.size(); j++) {
                        XmlElement ccElement = (XmlElement) ccElements.elementAt(j);
                        String address = ccElement.getText();
                        String name = ccElement.getAttribute("title");
                        EmailAddress ccAddress = new EmailAddress(address, name);
                        this.message.addCc(ccAddress);
                    }
                    if (this.mode != 6) {
                        this.message.removeCc(this.message.getSender());
                    }
                }
                if (!xMailElements.isEmpty()) {
                    XmlElement mailInfo = (XmlElement) xMailElements.elementAt(0);
                    // The reply-to address is read from reply_to, with replyto as a fallback. The
                    // source node is stored when present, and updateCommands needs it to offer
                    // replyToYaRu.
                    String replyTo = mailInfo.getChildText("reply_to");
                    if (replyTo == null) {
                        replyTo = mailInfo.getChildText("replyto");
                    }
                    this.message.setReplyTo(replyTo);
                    XmlElement yaruReply = mailInfo.getChild("yaru-reply");
                    if (yaruReply != null) {
                        this.message.setSourceNode(yaruReply);
                    }
                }
            }
            // From here on composeForm is true for every mode except the viewers 0
            // and 4.
            this.composeForm = this.mode != 4 && this.mode != 0;
            boolean isPlainText = bodyElement.getAttribute("type").equals("text/plain");
            boolean isReplyMode = this.mode == 2 || this.mode == 6 || this.mode == 1;
            // A plain-text body is escaped with line breaks unless it is a compose form in reply
            // or forward mode. In that case the raw text is quoted line by line below instead.
            if (isPlainText && (!this.composeForm || !isReplyMode)) {
                bodyText = HtmlDocument.escapeWithBreaks(bodyText);
            }
            int type = 0;
            if (!this.composeForm) {
                type = 1;
                if (isPlainText) {
                    type = 7;
                }
            }
            this.bodyType = type;
            this.plainBody = bodyText;
            // For a reply or forward, the preview becomes the source header plus the quoted body
            // lines, with HTML bodies stripped of tags first. A forward is wrapped in begin and
            // end marker lines.
            if (isReplyMode) {
                boolean forward = this.mode == 1;
                StringBuffer quote;
                if (forward) {
                    String fwdHeader = "-------- Пересылаемое сообщение --------\n";
                    quote = new StringBuffer(fwdHeader);
                } else {
                    quote = new StringBuffer();
                }
                quote.append(BlobStore.buildReplyHeader(this.sourceMessage));
                String body = isPlainText ? bodyText : WapTextUtils.stripHtmlTags(bodyText);
                quote.append(WapTextUtils.quoteLines(body));
                if (forward) {
                    quote.append("\n-------- Завершение пересылаемого сообщения --------");
                }
                this.message.setPreview(quote.toString(), true);
            } else {
                this.message.setPreview(bodyText, false);
            }
            if (this.sourceMessage != null) {
                String srcNodeId = this.sourceMessage.nodeId;
                // The parent id is everything after the first slash. "folder/42" gives "42". An id
                // with no slash stays whole, because indexOf gives -1 and substring(0) returns it
                // all.
                this.parentMessageId = srcNodeId.substring(srcNodeId.indexOf('/') + 1);
                this.parentMessageNo = this.sourceMessage.status;
            }
            // The source message is used only by the first loaded response, so a later response
            // builds no reply header from it.
            this.sourceMessage = null;
            Vector attachElements = response.findChildren("x", "yandex:mail:attach");
            this.images.removeAllElements();
            this.attachments.removeAllElements();
            this.splitAttachments(attachElements, this.images, this.attachments);
            String header = buildHtml(this.message, this.composeForm, this.pendingAttachments, !this.composeForm, this.isPhishing);
            StringBuffer html = new StringBuffer(header.length() + bodyText.length() + 20);
            html.append("<html>");
            html.append(header);
            int headerLength = header.length();
            // Compose forms leave the html without a body or closing tag, because their body text
            // reaches the form through the message preview that buildHtml puts into the template.
            if (!this.composeForm) {
                html.append("<br/>");
                html.append(bodyText);
                html.append("</html>");
            }
            // Reading marks the message as read in every mode except 4. A screen opened from cache
            // removes it from the main screen's unread rows; otherwise the mail list discards it.
            if (this.mode != 4) {
                if (this.fromCache) {
                    MainScreen.getInstance();
                    MainScreen.removeUnreadMail(this.message);
                } else {
                    MailListScreen.getInstance().discardItem(this.message);
                }
                this.message.setUnread(false);
            }

            // Layout job 3 receives a positional array: screen, html, type, header length, layout
            // width, editor width, editor height and fold states. The order must stay as it is.
            ActionDispatcher.enqueue(3, new Object[]{
                    this, html.toString(), new Integer(type), new Integer(headerLength),
                    new Integer(this.layoutWidth), new Integer(this.editorWidth),
                    new Integer(this.editorHeight), this.buildHeaders()});

            // Reached only when nothing above threw. On a failure bodyLoaded stays false, so a
            // compose form keeps offering only close.
            this.bodyLoaded = true;
            this.updateCommands();
            this.updateHeader();
        } catch (OutOfMemoryError e) {
            new ConfirmScreen("Недостаточно памяти", this);
            this.showHint(null, 1);
        } catch (Throwable t) {
            new ConfirmScreen("Не удалось открыть письмо", this);
            this.showHint(null, 1);
        }

        return 2;
    }

    /**
     * Each attach element must have name, type, content_id and bytes children; a missing child
     * throws up to onMailLoaded's catch. Image types go to images and all other types to
     * mimeParts.
     */
    private void splitAttachments(Vector attachments, Vector images, Vector mimeParts) {
        if (attachments != null && !attachments.isEmpty()) {
            Enumeration e = attachments.elements();
            while (e.hasMoreElements()) {
                XmlElement attachElement = (XmlElement) e.nextElement();
                String attachId = attachElement.getAttribute("attach");
                String name = attachElement.getChild("name").getText();
                String contentType = attachElement.getChild("type").getText();
                String contentId = attachElement.getChild("content_id").getText();
                int size = HtmlDocument.parseInt(attachElement.getChild("bytes").getText());

                if (MimePart.isType(contentType, "image")) {
                    images.addElement(new InlineImage(attachId, name, contentType, contentId, size));
                } else {
                    mimeParts.addElement(new MimePart(attachId, name, contentType, contentId, size));
                }

                // При пересылке и в черновике исходные вложения прикрепляются к письму
                if ((this.mode == 1 || this.mode == 3) && attachId != null) {
                    try {
                        // Forwards and drafts also re-send each original attachment as a kind 2
                        // Attachment. It keeps the id after the first slash, the size, and -1 as
                        // the modified time.
                        String shortId = attachId.substring(attachId.indexOf('/') + 1);
                        Attachment attachment = new Attachment(2, name, size, -1L, shortId);
                        this.pendingAttachments.addElement(attachment);
                    } catch (Exception ignored) {
                    }
                }
            }
            images.trimToSize();
            mimeParts.trimToSize();
            this.updateCommands();
        }
    }

    /**
     * Stores the message's position among the total and redraws the header counter at once.
     */
    public final void setCounter(int position, int total) {
        this.currentPosition = position;
        this.totalCount = total;
        this.updateHeader();
    }

    private void updateHeader() {
        if (this.message != null) {
            if (arrowUpIcon == null) {
                arrowUpIcon = new ImageItem(ImageCache.getImage("_injar511"));
            }
            if (arrowDownIcon == null) {
                arrowDownIcon = new ImageItem(ImageCache.getImage("_injar513"));
            }
            // Up and down arrow icons are shown only on non-touch devices, for viewers not opened
            // from cache.
            boolean showArrows = !this.fromCache && !DeviceInfo.touchScreen && !this.composeForm;
            ItemPanel panel = new ItemPanel(showArrows ? 4 : 6, null, null);
            if (showArrows) {
                panel.addItem(arrowUpIcon);
                panel.addItem(arrowDownIcon);
            }

            panel.addCode(65);
            panel.addColorCode(0);
            if (!this.composeForm) {
                // Position 3 of 10 shows "3/10 " and position 12 of 10 shows just "12". A negative
                // value in either shows an empty label. Compose forms show a title by mode
                // instead, and modes without a title add no label.
                if (this.currentPosition >= 0 && this.totalCount >= 0) {
                    if (this.currentPosition > this.totalCount) {
                        panel.addItem(String.valueOf(this.currentPosition));
                    } else {
                        panel.addItem(String.valueOf(this.currentPosition) + "/" + String.valueOf(this.totalCount) + " ");
                    }
                } else {
                    panel.addItem("");
                }
            } else if (this.mode == 5) {
                panel.addItem("Новое письмо");
            } else if (this.mode == 1) {
                panel.addItem("Переслать");
            } else if (this.mode == 2 || this.mode == 6) {
                panel.addItem("Ответ");
            } else if (this.mode == 3) {
                panel.addItem("Черновик");
            }

            this.setParentForm(panel);
        }
    }

    public final void onSuccess() {
        this.showHint(null, 1);

        // The location line, the login name plus the URL from CellLocator, is put on its own line
        // above the current body text. For example, a body of "Hi" becomes the location line, a
        // newline, then "Hi". The page is then laid out again on this thread.
        String prefixText = "Отправлены координаты пользователя «" + App.settings.getLoginName(true) + "» ";
        String loginName = App.settings.getLoginName(true);
        String locationText = prefixText + CellLocator.getInstance().buildUrl(loginName);
        HtmlElement bodyElement = this.editor.page.findElement("body");
        String currentText = bodyElement.text;

        String updatedText = locationText + "\n" + currentText;
        bodyElement.setText(updatedText);
        // Body elements of type 60 also get their text set through LayoutEngine, as well as
        // through setText.
        if (bodyElement.type == 60) {
            LayoutEngine.setText(bodyElement, updatedText);
        }

        LayoutEngine layoutEngine = new LayoutEngine();
        this.editor.setPage(layoutEngine.layoutPage(this.editor.page, this.editorWidth));
    }

    /**
     * Clears the "Определение..." hint shown by the sendLocation command and reports the failure.
     */
    public final void onError() {
        this.showHint(null, 1);
        new ConfirmScreen("Местоположение не определено. Попробуйте еще раз позже.", null);
    }

    /**
     * Drags always reach the editor and mark it dirty, whatever the press started on.
     */
    public final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if (this.editor != null) {
            this.editor.pointerDragged(x, y);
            this.editorDirty = true;
        }
    }

    /**
     * An arrow hit comes before the editor. It returns 0 for left and 1 for right, and the press
     * only marks that arrow as held and repaints; moving to another message happens on release.
     * Any other press goes to the editor.
     */
    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        if (this.editor != null) {
            int arrowHit = this.hitTestArrow(x, y);
            if (arrowHit >= 0) {
                this.pointerOnEditor = false;
                if (arrowHit == 1) {
                    this.rightArrowPressed = true;
                    this.leftArrowPressed = false;
                    this.refreshScreen();
                    return;
                }
                if (arrowHit == 0) {
                    this.rightArrowPressed = false;
                    this.leftArrowPressed = true;
                    this.refreshScreen();
                    return;
                }
            } else {
                this.editor.pointerPressed(x, y);
                this.pointerOnEditor = true;
            }
        }
    }

    /**
     * The editor gets the release only if the press started on it. Otherwise the release navigates
     * only when it lands on the arrow that was pressed. pointerOnEditor is reset in both cases.
     */
    public final void pointerReleased(int x, int y, boolean sameItem) {
        super.pointerReleased(x, y, sameItem);
        if (this.editor != null && this.pointerOnEditor) {
            this.editor.pointerReleased(x, y, sameItem);
            this.editorDirty = true;
        } else {
            try {
                int arrowResult = this.hitTestArrow(x, y);
                if (this.rightArrowPressed && arrowResult == 1) {
                    MailListScreen.getInstance().selectNext(this.message.nodeId);
                } else if (this.leftArrowPressed && arrowResult == 0) {
                    MailListScreen.getInstance().selectPrevious(this.message.nodeId);
                }
            } catch (Exception ignored) {
            }
        }

        this.pointerOnEditor = false;
    }

    /**
     * With a 320 by 240 screen, a 30 pixel bar, 20 pixel arrows and margins of 1, the band runs
     * from y 269 to 289. Left hits need x of 21 or less and right hits need x of 219 or more. Each
     * zone counts only when the list has a neighbour there, and the screen was not opened from
     * cache. Before the first arrow paint the height is 0, so the band is a single row.
     */
    private int hitTestArrow(int x, int y) {
        if (this.mode == 0 || this.mode == 4) {
            try {
                ScrollCanvas editor = this.editor;
                if (editor == null) {
                    return -1;
                }
                String nodeId = this.message.nodeId;
                int bottomMargin = editor.canScrollX() ? 6 : 1;
                int sideMargin = editor.canScrollY() ? 6 : 1;
                int bottomY = DeviceInfo.screenHeight - CommandMenu.getBarHeight() - bottomMargin;
                int topY = bottomY - this.arrowImageHeight;
                if (y >= topY && y <= bottomY) {
                    if (x <= this.arrowImageHeight + sideMargin &&
                            !this.fromCache &&
                            MailListScreen.getInstance().hasNeighbor(nodeId, false)) {
                        return 0;
                    } else if (x >= DeviceInfo.screenWidth - this.arrowImageHeight - sideMargin &&
                            !this.fromCache &&
                            MailListScreen.getInstance().hasNeighbor(nodeId, true)) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } catch (Exception ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Every case returns 0. Codes 0 and 7 deliver a laid-out canvas, and the other codes carry
     * attachments, dialog answers, contacts or comment text.
     */
    public final int handle(int what, Object data) {
        switch (what) {
            case 0:
            case 7:
                if (data != null) {
                    // Обновляем холст
                    ScrollCanvas newCanvas = (ScrollCanvas) data;
                    HtmlDocument newPage = newCanvas.page;
                    HtmlDocument oldPage = this.editor == null ? null : this.editor.page;
                    // User input is copied from the old page to the new one. The to and subj
                    // fields always overwrite. The cc and body fields fill only empty fields, so
                    // text already in the new page is kept.
                    if (oldPage != null) {
                        try {
                            HtmlElement element;
                            String to = (element = oldPage.findElement("to")) != null ? element.text : null;
                            String cc = (element = oldPage.findElement("cc")) == null ? null : element.text;
                            String subj = (element = oldPage.findElement("subj")) == null ? null : element.text;
                            String body = (element = oldPage.findElement("body")) == null ? null : element.text;
                            if (to != null && (element = newPage.findElement("to")) != null) {
                                element.setText(to);
                            }
                            if (cc != null && (element = newPage.findElement("cc")) != null
                                    && (element.text == null || element.text.length() == 0)) {
                                element.setText(cc);
                            }
                            if (subj != null && (element = newPage.findElement("subj")) != null) {
                                element.setText(subj);
                            }
                            if (body != null && (element = newPage.findElement("body")) != null
                                    && (element.text == null || element.text.length() == 0)) {
                                element.setText(body);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Code 0 keeps the old scroll position, margins and cursor. Code 7 keeps the
                    // new canvas as it was laid out.
                    if (what == 0) {
                        ScrollCanvas oldCanvas = this.editor;
                        if (oldCanvas != null) {
                            newCanvas.scrollX = oldCanvas.scrollX;
                            newCanvas.scrollY = oldCanvas.scrollY;
                            newCanvas.marginRight = oldCanvas.marginRight;
                            newCanvas.marginBottom = oldCanvas.marginBottom;
                            newCanvas.clampCursor();
                            newCanvas.relayout();
                        }
                    }

                    newCanvas.listener = this;
                    this.editor = newCanvas;
                    this.refreshScreen();
                    // Focus moves to the to field for a forward and to the body otherwise. This
                    // happens only on code 0 for non-new compose forms, and only before any user
                    // input.
                    if (what == 0 && this.composeForm && this.mode != 5 && !this.editorDirty) {
                        newCanvas.focusItem(newPage.findElement(this.mode == 1 ? "to" : "body"));
                    }

                    Vector items = newPage.items;
                    for (int i = 0; i < items.size(); ++i) {
                        HtmlElement item = (HtmlElement) items.elementAt(i);
                        String src = HtmlElement.getStringAttr(item, 8, "");
                        int imgWidth = HtmlElement.getIntAttr(item, 3, DeviceInfo.getScreenWidth() - 7);
                        int imgHeight = HtmlElement.getIntAttr(item, 4, DeviceInfo.getScreenWidth() - 7);
                        boolean found = false;
                        if (src != null) {
                            for (int k = 0; k < this.images.size(); ++k) {
                                InlineImage img = (InlineImage) this.images.elementAt(k);
                                if (img.contentId != null && src.endsWith(img.contentId)) {
                                    found = true;
                                    img.setWidth(imgWidth);
                                    img.setHeight(imgHeight);
                                    break;
                                }
                            }
                            if (!found && src.startsWith("http://")) {
                                InlineImage remoteImage = new InlineImage(src);
                                remoteImage.setWidth(imgWidth);
                                remoteImage.setHeight(imgHeight);
                                this.images.addElement(remoteImage);
                            }
                        }
                    }

                    for (int i = 0; i < this.images.size(); ++i) {
                        InlineImage img = (InlineImage) this.images.elementAt(i);
                        img.setHolder(this);
                        ImageCache.addLoader(img);
                    }

                    // The attachment list command is added outside reply and forward modes when
                    // file access is available. There must also be an image without a local file,
                    // or at least one attachment.
                    boolean loadingImages = false;
                    if (this.images != null && this.images.size() > 0) {
                        for (int k = 0; k < this.images.size(); k++) {
                            InlineImage img = (InlineImage) this.images.elementAt(k);
                            if (img.localFile == null) {
                                loadingImages = true;
                                break;
                            }
                        }
                    }
                    if (this.mode != 2 && this.mode != 6 && this.mode != 1
                            && (loadingImages || this.attachments != null && this.attachments.size() > 0)
                            && FileAccess.isAvailable()) {
                        this.addCommand(this.attachmentList);
                    }
                    this.refreshScreen();
                    break;
                }
                new ConfirmScreen("Не удалось открыть письмо", this);
                break;
            case 1:
                if (data != null) {
                    // A path already attached by name is ignored. If reading the file info fails,
                    // the size and modified time stay -1, and the attachment is still added and
                    // the page rebuilt.
                    String filePath = (String) data;
                    for (int i = 0; i < this.pendingAttachments.size(); i++) {
                        Attachment att = (Attachment) this.pendingAttachments.elementAt(i);
                        if (att.name.equals(filePath)) {
                            return 0;
                        }
                    }
                    long fileSize = -1L;
                    long lastModified = -1L;
                    try {
                        FileAccess file = FileAccess.open(filePath);
                        file.refreshInfo();
                        fileSize = file.size;
                        lastModified = file.lastModified;
                    } catch (Throwable exception) {
                        // Игнорируем ошибки доступа к файлу
                    }

                    Attachment newAttachment = new Attachment(0, filePath, fileSize, lastModified, null);
                    this.pendingAttachments.addElement(newAttachment);
                    this.rebuildPage();
                }
                break;
            case 2:
                if (data != null) {
                    Attachment newAttachment = new Attachment(1, (byte[]) data);
                    this.pendingAttachments.addElement(newAttachment);
                    this.rebuildPage();
                }
                break;
            case 5:
                this.cleanup();
                break;
            case 6:
                DeviceInfo.openUrl((String) data);
                break;
            case 8:
                // The answer text is compared by prefix with the questions from confirmDelete and
                // with the cancel-sending question, leading to delete or removal from the outbox.
                // Any other answer just closes the screen.
                if (this.parentScreen != null && this.parentScreen instanceof MailListScreen || this.fromCache) {
                    this.showHint(null, 1);
                    if (data != null && data instanceof String) {
                        String answer = (String) data;
                        if (!answer.startsWith("Переместить письмо в папку «Удаленные»?")
                                && !answer.startsWith("Удалить письмо навсегда?")) {
                            if (answer.startsWith("Отменить отправку письма?")) {
                                FolderManager.removeFromOutbox(this.message);
                            }
                        } else {
                            MailListScreen.getInstance();
                            MailListScreen.deleteMessage(this.message);
                        }
                    }
                    this.cleanup();
                }
                break;
            case 9: {
                Vector contacts = (Vector) data;
                HtmlDocument document = this.editor.page;
                HtmlElement targetElement = null;
                if (this.addressTarget == 0) {
                    targetElement = document.findElement("to");
                } else if (this.addressTarget == 1) {
                    targetElement = document.findElement("cc");
                }

                // Picked contacts are appended with ", " separators, and any contact already
                // contained in the text is skipped. "a@x" with contacts "b@y" and "a@x" becomes
                // "a@x, b@y".
                String currentText = targetElement.text.trim();

                for (int i = 0; i < contacts.size(); i++) {
                    String contact = (String) contacts.elementAt(i);
                    if (currentText.indexOf(contact) == -1) {
                        if (currentText.length() > 0) {
                            currentText = currentText + ", ";
                        }
                        currentText = currentText + contact;
                        targetElement.setText(currentText);
                    }
                }
                break;
            }
            case 10:
                if (this.message != null && this.message.getSourceNode() != null) {
                    XmlElement sourceNode = this.message.getSourceNode();
                    String feedId = sourceNode.getAttribute("feed_id");
                    String itemNo = sourceNode.getAttribute("item_no");
                    String parentId = sourceNode.getAttribute("parent_id");

                    // A non-blank comment is queued as a reply to the feed item in the source
                    // node, and the screen closes. A blank one is passed back to the dispatcher by
                    // enqueueAfter with code 9.
                    String commentText = data == null ? "" : (String) data;
                    if (commentText.trim().length() > 0) {
                        FolderManager.queueCommentReply(this.message.index, feedId, itemNo, parentId, "", commentText);
                        this.cleanup();
                        if (FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())) {
                            MailListScreen.getInstance().refreshOutbox();
                        }
                        this.refreshScreen();
                        break;
                    }
                    ActionDispatcher.enqueueAfter(9, data, 300);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * For compose forms, the typed body is first moved into the message preview and the body
     * element emptied, so the rebuilt template carries the text. Viewers get plainBody appended.
     * The page is laid out by dispatcher job 4, errors are swallowed, and commands are refreshed
     * either way.
     */
    public final void rebuildPage() {
        try {
            ScrollCanvas layout;
            if (this.composeForm && (layout = this.editor) != null) {
                try {
                    HtmlElement bodyElement = layout.page.findElement("body");
                    String bodyContent = bodyElement.text;
                    bodyElement.children.removeAllElements();
                    bodyElement.text = "";
                    this.message.setPreview(bodyContent, false);
                } catch (Exception ignored) {
                }
            }

            String header = buildHtml(this.message, true, this.pendingAttachments, false, this.isPhishing);
            StringBuffer buffer = new StringBuffer(header.length() + this.plainBody.length() + 20);
            buffer.append("<html>");
            buffer.append(header);
            int headerLength = header.length();
            if (!this.composeForm) {
                buffer.append("<br/>");
                buffer.append(this.plainBody);
            }

            buffer.append("</html>");
            ActionDispatcher.enqueue(4, new Object[]{this, buffer.toString(),
                    new Integer(this.bodyType), new Integer(headerLength),
                    new Integer(this.layoutWidth), new Integer(this.editorWidth),
                    new Integer(this.editorHeight), this.buildHeaders()});
        } catch (Throwable ignored) {
        }

        this.updateCommands();
    }

    private void updateCommands() {
        this.clearCommands();
        // Compose forms get the editing commands only after loading finishes (bodyLoaded);
        // viewers get the reading commands unless in mode 4.
        if (this.composeForm) {
            // clearCommands comes first, so repeated calls never duplicate commands. sendLocation
            // needs a known location, and attachmentsCommand needs file access or camera
            // snapshots.
            if (this.bodyLoaded) {
                this.addCommand(this.send);
                this.addCommand(this.saveDraft);
                this.addCommand(this.selectAddresses);
                this.addCommand(this.addToCopy);
                CellLocator.getInstance();
                if (CellLocator.isLocated()) {
                    this.addCommand(this.sendLocation);
                }
                if (FileAccess.isAvailable() || CameraCanvas.isSnapshotSupported()) {
                    this.addCommand(this.attachmentsCommand);
                }
            }

            this.addCommand(this.closeCommand);
            return;
        }
        if (this.mode != 4) {
            if (this.message != null && this.message.getSourceNode() != null
                    && WapTextUtils.isYandexDomain(App.settings.getDomain())) {
                this.addCommand(this.replyToYaRu);
            }

            this.addCommand(this.reply);

            // replyAll appears only when the to and cc lists together hold more than one address.
            if (this.message != null && this.message.getCc().size() + this.message.getTo().size() > 1) {
                this.addCommand(this.replyAll);
            }

            this.addCommand(this.forward);
            this.addCommand(this.delete);
            this.addCommand(this.moveToFolder);
            this.addCommand(this.mark);
        }

        this.addCommand(this.closeAlt);
    }

    /**
     * Takes a possibly null screen. The outbox refresh is tried first. If it does not apply or
     * returns false, list mode 2 rebuilds the list, and otherwise a draft screen's message is
     * removed from the list. Errors are ignored, and cleanup runs for any non-null screen.
     */
    public static void onLeave(MailComposeScreen screen) {
        MailListScreen mailList = MailListScreen.getInstance();
        try {
            if (!FolderManager.isOutboxFolder(FolderManager.getCurrentFolder())
                    || mailList.getMode() != 0 || !mailList.refreshOutbox()) {
                if (mailList.getMode() == 2) {
                    mailList.buildList(false);
                } else if (screen != null && screen.mode == 3) {
                    mailList.removeDraft(screen.message);
                }
            }
        } catch (Exception ignored) {
        }

        if (screen != null) {
            screen.cleanup();
        }
    }

    /**
     * Returns an empty table when there is no canvas or page. Otherwise it records the fold state
     * for each of the three fold elements present on the page.
     */
    private Hashtable buildHeaders() {
        ScrollCanvas canvas = this.editor;
        Hashtable headers = new Hashtable();
        HtmlDocument page;
        if (canvas != null && (page = canvas.page) != null) {
            putFoldState(headers, "attaches_fold", page);
            putFoldState(headers, "to_fold", page);
            putFoldState(headers, "cc_fold", page);
        }
        return headers;
    }

    private static void putFoldState(Hashtable table, String id, HtmlDocument document) {
        HtmlElement element = document.findElement(id);
        if (element != null) {
            // The stored value is true when flag 2 is not set on the element. Elements missing
            // from the page are left out of the table.
            table.put(id, new Boolean(!element.hasFlag(2)));
        }
    }

    /**
     * Returns null once cleanup has run.
     */
    public final MailMessage getMessage() {
        return this.message;
    }

}
