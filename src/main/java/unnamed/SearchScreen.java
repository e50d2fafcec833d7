/*
 * A form for a mail search with a query field, a folder choice and a search button. The folder
 * choice offers an all-folders entry, then every folder that is not the outbox; folderIds and
 * folderNames stay index-aligned with the option values. Confirming builds an IQ that carries an
 * XMPP data form with the query text, the folder id and a page-1 request, then queues it on the
 * current session, records the query and closes the form. With no session, nothing is sent and the
 * form stays open.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SearchScreen extends CommandForm
{
    /**
     * Reset to 1 each time a search request is queued.
     */
    public static int searchState = 1;
    private static String lastQuery;
    private final InputTextItem queryField;
    private final ChoiceItem folderList;
    private final Vector folderIds;
    private final Vector folderNames;
    private final ButtonItem searchButton;
    
    public SearchScreen() {
        super("\u041d\u0430\u0439\u0442\u0438 \u043f\u0438\u0441\u044c\u043c\u043e");
        this.folderIds = new Vector();
        this.folderNames = new Vector();
        // Entry 0 is the all-folders choice, so option i maps straight to element i of folderIds.
        this.folderIds.addElement("all");
        this.folderNames.addElement("\u0412\u0441\u0435 \u043f\u0430\u043f\u043a\u0438");
        final Enumeration folders;
        if ((folders = FolderManager.getFolders()) != null) {
            while (folders.hasMoreElements()) {
                final MailFolder mailFolder;
                if (!FolderManager.isOutboxFolder(mailFolder = (MailFolder) folders.nextElement())) {
                    this.folderIds.addElement(mailFolder.sortKey);
                    this.folderNames.addElement(mailFolder.name);
                }
            }
        }
        this.queryField = new InputTextItem("\u0418\u0441\u043a\u0430\u0442\u044c", "", 0, 0);
        this.addItem(this.queryField);
        this.folderList = new ChoiceItem("\u041f\u0430\u043f\u043a\u0430 \u0434\u043b\u044f \u043f\u043e\u0438\u0441\u043a\u0430");
        for (int i = 0; i < this.folderIds.size(); ++i) {
            // The option value is the vector index, which commandAction uses to look up the folder
            // id.
            this.folderList.addOption(i, (String) this.folderNames.elementAt(i));
        }
        this.addItem(this.folderList);
        this.searchButton = new ButtonItem("\u041d\u0430\u0439\u0442\u0438");
        this.addItem(this.searchButton);
        // The inherited OK command is removed before it is replaced, so only the new one shows.
        this.removeCommand(this.okCommand);
        this.okCommand = new Command("\u041d\u0430\u0439\u0442\u0438", Command.OK, 1);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            this.fireListener();
            return;
        }
        if (command == this.okCommand) {
            final IqPacket iqPacket = new IqPacket("mail.ya.ru", 0, "discoRSearch");
            final XmlElement query = iqPacket.createNamespacedChild("query", "yandex:mail:search");
            final XmlElement form = query.createNamespacedChild("x", "jabber:x:data");
            form.setAttribute("type", "submit");
            final XmlElement requestField;
            (requestField = new XmlElement("field")).setAttribute("type", "text-single");
            requestField.setAttribute("var", "request");
            // The query text is escaped when the element is written out.
            requestField.createChild("value", this.queryField.getText());
            form.addChild(requestField);
            final XmlElement folderField;
            (folderField = new XmlElement("field")).setAttribute("type", "list-single");
            folderField.setAttribute("var", "fid");
            // selectedValue is the option value set in the constructor, which is the index into
            // folderIds.
            folderField.createChild("value", (String) this.folderIds.elementAt(this.folderList.selectedValue));
            form.addChild(folderField);
            // Requests the first page of results.
            query.createNamespacedChild("set", "yandex:mail:rsm").createChild("page", Integer.toString(1));
            boolean sent = false;
            final XmppStream session;
            if ((session = MailListScreen.getSession()) != null) {
                SearchScreen.searchState = 1;
                // Saved only when the request is actually queued; getLastQuery returns it.
                SearchScreen.lastQuery = this.queryField.getText();
                RequestQueue.enqueue(session, iqPacket, true);
                sent = true;
            }
            if (sent) {
                this.showHint("\u041f\u043e\u0438\u0441\u043a...", 1);
                this.fireListener();
            }
        }
    }
    
    public final void activateSelected() {
        if (this.getSelectedItem() == this.searchButton) {
            // The on-form button takes the same path as the OK command; commandAction does not use
            // the displayable.
            this.commandAction(this.okCommand, null);
            return;
        }
        super.activateSelected();
    }
    
    public static String getLastQuery() {
        return SearchScreen.lastQuery;
    }
}
