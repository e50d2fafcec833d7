/*
 * Builds and handles the context menu for one contact-list entry. The public constructor runs the
 * private one, which creates the Command objects and records the owner only while MainController
 * reports a connection. It then picks commands from the contact's group type and subscription note
 * and passes itself to the parent ListScreen as the handler. handle later receives the chosen
 * Command as event 3 and compares it by identity against this instance's fields, so it only
 * recognises commands from its own menu. Delete and cancel-authorization first go through a
 * ConfirmScreen, whose answer comes back as event 8 carrying the confirmation text; handle tells
 * the two apart by prefix.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Context menu for an item in contact list
 */
public final class ContactMenu implements ResponseHandler {

    /**
     * Chat with this user
     */
    private Command chatCommand = new Command("\u041d\u0430\u0447\u0430\u0442\u044c \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440", Command.SCREEN, 103);

    /**
     * Add contact
     */
    private final Command addContactCommand = new Command("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a\u043e\u043d\u0442\u0430\u043a\u0442", Command.SCREEN, 7);


    // Transport management...
    private Command connectCommand, disconnectCommand;

    // For requesting subscription
    private Command requestAuthCommand;

    /**
     * Accept subscription request
     */
    private Command authorizeCommand;
    private Command cancelRequestCommand, deleteCommand;

    /**
     * Item the menu was opened for
     */
    private Object contact;
    private Command infoCommand, sendMailCommand, renameCommand, moveGroupCommand;
    /**
     * Singleton controller cached at construction; used to open chats, remove contacts and save
     * roster state after a confirmation.
     */
    private final MainController roster;

    /**
     * Fetches the controller before the connection check, so roster is set even when disconnected.
     * When disconnected, contact stays null, and the public constructor then finds no ChatContact
     * and builds an empty list.
     */
    private ContactMenu(Object owner) {
        this.connectCommand = new Command("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c", Command.SCREEN, 104);
        this.disconnectCommand = new Command("\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c", Command.SCREEN, 105);

        this.sendMailCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e", Command.SCREEN, 106);
        this.infoCommand = new Command("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", Command.SCREEN, 107);
        this.renameCommand = new Command("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c", Command.SCREEN, 108);
        this.moveGroupCommand = new Command("\u041f\u0435\u0440\u0435\u043d\u0435\u0441\u0442\u0438 \u0432 \u0433\u0440\u0443\u043f\u043f\u0443", Command.SCREEN, 109);
        this.deleteCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", Command.SCREEN, 111);
        this.requestAuthCommand = new Command("\u0417\u0430\u043f\u0440\u043e\u0441\u0438\u0442\u044c \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u044e", Command.SCREEN, 101);
        this.authorizeCommand = new Command("\u0410\u0432\u0442\u043e\u0440\u0438\u0437\u043e\u0432\u0430\u0442\u044c", Command.SCREEN, 102);
        this.cancelRequestCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u044e", Command.SCREEN, 110);

        roster = MainController.getInstance();
        if (!MainController.isConnected()) {
            return;
        }

        contact = owner;

        if (contact == null) {
            return;
        }
    }

    /**
     * Builds the command list for the selected item and shows it only if at least one command
     * applies; non-ChatContact owners get no menu, nor does any owner while not connected.
     */
    public ContactMenu(ListScreen parent, Object owner) {
        this(owner);

        boolean contactSelected = contact instanceof ChatContact;

        // Create menu
        Vector commands = new Vector();

        if (contactSelected) {
            // Casts owner rather than contact; they are the same object here, because
            // contactSelected can only be true after contact was assigned from owner.
            ChatContact c = (ChatContact) owner;
            // Group types: 6 - transports, 5 - subscription requests, 1 - system
            boolean transportSelected = c.getGroupType() == 6;
            boolean subscriptionSelected = c.getGroupType() == 5;
            boolean system = c.getGroupType() == 1;

            // Offer to request authorization while not subscribed to the contact
            if (c.note.equals("from") || c.note.equals("none")) {
                commands.addElement(requestAuthCommand);
            }
            // The chat entry appears only when the menu is opened from the main controller's own
            // list, since handling it just resets and activates that controller.
            if (parent instanceof MainController) {
                commands.addElement(chatCommand);
            }
            if (transportSelected) {
                // Connect
                commands.addElement(connectCommand);
                // Disconnect
                commands.addElement(disconnectCommand);
            }
            commands.addElement(sendMailCommand);
            commands.addElement(infoCommand);
            // System-group entries stop after mail and info: no rename, move, authorization or
            // delete.
            if (!system) {
                if (!transportSelected && !subscriptionSelected) {
                    commands.addElement(renameCommand);
                    commands.addElement(moveGroupCommand);
                }
                // Worked cases: note "from" gives request-auth and cancel but not authorize; "to"
                // gives only authorize; "both" gives only cancel; "none" gives request-auth, plus
                // authorize when the contact is hidden.
                if (c.note.equals("to") || c.hidden && !c.note.equals("from")) {
                    commands.addElement(authorizeCommand);
                }
                if (subscriptionSelected) {
                    commands.addElement(addContactCommand);
                }
                if (c.note.equals("both") || c.note.equals("from")) {
                    commands.addElement(cancelRequestCommand);
                }
                commands.addElement(deleteCommand);
            }
        }

        // If menu is nonempty, display
        if (!commands.isEmpty()) {
            // Registers this instance as the handler, so the selected Command comes back to handle
            // as event 3.
            parent.showMenu(commands, 0, -1, -1, this, 4, Graphics.BOTTOM);
        }
    }

    /**
     * Acts only on event 3 (a command was picked) and on event 8 with non-null data (a
     * confirmation was answered); every path returns 0.
     */
    public final int handle(int event, Object eventData) {

        if (event == 3) {
            Command cmd = (Command) eventData;
            // No menu is shown while disconnected, so c is the contact the menu was opened for.
            ChatContact c = (contact instanceof ChatContact) ? (ChatContact) contact : null;
            if (cmd == infoCommand) {
                // View contact info, launch VCardScreen
                SessionLog.getInstance().report(4, "SUB_VCARD");
                MainController.getInstance().clearFilter();
                new VCardScreen(c, true, false);

            } else if (cmd == addContactCommand) {
                SessionLog.getInstance().report(4, "SUB_ADD_CONTACT");
                // Both branches call the same static editContact, passing null when the owner is
                // not a ChatContact.
                if (c != null) {
                    MainController.getInstance();
                    MainController.editContact(c, true);
                } else {
                    MainController.getInstance();
                    MainController.editContact(null, true);
                }

            } else if (cmd == chatCommand) {
                SessionLog.getInstance().report(4, "SUB_OPEN_CHAT");
                roster.resetAndActivate();

            } else if (cmd == renameCommand) {
                SessionLog.getInstance().report(4, "SUB_CONTACT_RENAME");
                new ContactEditForm(c, 1, false);
            } else if (cmd == moveGroupCommand) {
                SessionLog.getInstance().report(4, "SUB_CONTACT_GROUP");
                new ContactEditForm(c, 2, false);
            } else if (cmd == deleteCommand) {
                SessionLog.getInstance().report(4, "SUB_CONTACT_DELETE");
                // The confirmation text starts with a fixed prefix, which the event 8 branch
                // matches to recognise a delete confirmation.
                String text = "\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u043A\u043E\u043D\u0442\u0430\u043A\u0442 " + ((ChatContact) contact).fullLabel + "?";
                new ConfirmScreen(text, null, this);

            } else if (cmd == sendMailCommand) {
                SessionLog.getInstance().report(4, "SUB_CONTACT_SEND_MAIL");
                MainController.getInstance().clearFilter();
                // The contact's altName is taken as the recipient mail address.
                EmailAddress ea = new EmailAddress(c.altName);
                FolderManager.composeTo(ea);

            } else if (cmd == disconnectCommand || cmd == connectCommand) {
                PresenceStanza presence;
                // Disconnect sends mode 5 with -1 as the third argument; connect reuses the
                // current MainController.presenceMode with 0.
                if (cmd == disconnectCommand) {
                    presence = new PresenceStanza(5, "", -1, null);
                } else {
                    presence = new PresenceStanza(MainController.presenceMode, "", 0, null);
                }
                // Addressed to the transport's URL rather than its jid, and queued on the shared
                // XMPP session.
                presence.setTo(c.contact.getUrl());
                RequestQueue.enqueue(MainController.xmppSession, presence, true);

            } else if (cmd == requestAuthCommand || cmd == authorizeCommand || cmd == cancelRequestCommand) {
                // strType stays null for cancel-authorization, so nothing is sent here; the
                // unsubscribed presence goes out only after the user confirms, in the event 8
                // branch.
                String strType = null;

                if (cmd == requestAuthCommand) {
                    SessionLog.getInstance().report(4, "SUB_SUBSCR_0");
                    strType = "subscribe";
                } else if (cmd == authorizeCommand) {
                    SessionLog.getInstance().report(4, "SUB_SUBSCR_1");
                    strType = "subscribed";
                    // resetIfFlagged runs before the subscribed presence is sent below.
                    c.resetIfFlagged();

                } else if (cmd == cancelRequestCommand) {
                    // Uses the prefix that the event 8 branch matches to recognise a
                    // cancel-authorization confirmation.
                    String text = "\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C \u0430\u0432\u0442\u043E\u0440\u0438\u0437\u0430\u0446\u0438\u044E " + ((ChatContact) contact).fullLabel + "?";
                    new ConfirmScreen(text, null, this);

                    SessionLog.getInstance().report(4, "SUB_SUBSCR_2");
                }

                if (strType != null) {
                    MainController.sendPresence(c.jid, strType);
                }
            }
        } else if (event == 8 && eventData != null) {
            // Handle delete & cancel auth
            String message = (String) eventData;
            // These prefixes are the starts of the texts built for the delete and
            // cancel-authorization confirmations; the confirm screen hands that text back as
            // eventData.
            if (message.startsWith("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u043A\u043E\u043D\u0442\u0430\u043A\u0442")) {
                // Delete contact
                roster.removeChat((ChatContact) contact);
            } else if (message.startsWith("\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C \u0430\u0432\u0442\u043E\u0440\u0438\u0437\u0430\u0446\u0438\u044E")) {
                // Cancel subscription
                ChatContact con = (ChatContact) contact;
                MainController.sendPresence(con.jid, "unsubscribed");
            }
            // Runs after either confirmation, and also for any other non-null event 8 text: it
            // brings back the roster screen and persists its state.
            ScreenStack.removeOrFind(roster);
            roster.saveRosterState();
        }
        return 0;
    }
}
