/*
 * Rebuilds the contact roster on a background thread. schedule() counts a request and starts a
 * worker only if none is running. Each pass of run() sorts every contact into its own group or a
 * catch-all group, sets the visibility of two group kinds, flattens the groups into rows and
 * restores the selection. Requests that arrive during a pass are merged into one further pass,
 * because the counter is zeroed when each pass starts. Under the lock, the worker clears itself
 * and restarts if requests are still counted.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final class ContactsUpdater implements Runnable {
	/** Roster screen being updated */
	private final MainController owner;

	/** Single worker thread */
	private Thread worker;

	/**
	 * Number of rebuild requests not yet served. Any value above zero causes exactly one more
	 * pass, not one pass per request.
	 */
	private int pendingRequests;

	/**
	 * Item to keep selected after the next pass; when it is null, the item selected now is used.
	 * It is cleared as soon as a pass has read it.
	 */
	Object pendingSelection;

	public ContactsUpdater(MainController ui) {
		pendingRequests = 0;
		owner = ui;
	}

	public final synchronized void schedule() {
		pendingRequests++;
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	public final void run() {
		AppSettings settings = AppSettings.getInstance();

		int selectedIndex;

		try {
			while (pendingRequests > 0) {
				pendingRequests = 0;
				selectedIndex = owner.getSelected();

				Object selectedItem = pendingSelection == null ? owner.currentItem():pendingSelection;

				pendingSelection = null;
				Vector rows = new Vector(owner.chats.size());

				owner.chatList.resetCounters();

				synchronized (owner.contacts) {
					boolean showAllGroups;
					ContactGroup specialGroup = ((showAllGroups = settings.secureConnection) ? null
							: owner.chatList.findGroupByKind(9));

					for (Enumeration contacts = owner.contacts.elements(); contacts
							.hasMoreElements();) {
						ChatContact chatContact = (ChatContact) contacts
								.nextElement();
						ContactGroup groupNode;
						if ((groupNode = chatContact.group) != null) {
							// With groups shown, specialGroup is null, so every contact stays in
							// its own group. Otherwise, if a kind 9 group exists, contacts keep
							// their group only in kind 1 groups, or in kind 6 groups when they
							// have no active count or isLastMail is true. All other contacts go to
							// the kind 9 group.
							if ((showAllGroups && groupNode.kind != 3)
									|| (specialGroup == null)
									|| (groupNode.kind == 6 && (chatContact
											.countActive() == 0 || chatContact.contact
											.isLastMail()))
									|| (groupNode.kind == 1)) {
								groupNode.addContact(chatContact,
										owner.filterText);
							} else {
								specialGroup.addContact(chatContact,
										owner.filterText);
							}
						}
					}

				}

				ContactGroup defaultGroup = owner.chatList.findGroupByKind(1);
				// The default group is shown when compressImages is set, when it would show more
				// than one contact, or when it has unread items.
				defaultGroup.visible = (settings.compressImages)
						|| (defaultGroup.pendingShownCount > 1)
						|| (defaultGroup.unreadCount > 0);

				ContactGroup unsubscribedGroup = owner.chatList.findGroupByKind(6);
				unsubscribedGroup.visible = unsubscribedGroup.unreadCount > 0;

				for (int g = 0; g < owner.chatList.groups.size(); g++) {
					owner.chatList
							.collectGroup(rows, g, owner.filterText);
				}

				owner.chats = rows;

				StringBuffer sb = new StringBuffer();
				sb.append("Контакты").append(" (").append(
						owner.chatList.totalShownCount).append("/").append(
						owner.chatList.totalCount).append(")");

				if (owner.getSelected() < 0) {
					owner.setSelected(0);
				}

				// The old item is selected again only if the selected index did not change while
				// the pass ran. A move the user made during the rebuild is therefore kept.
				if (selectedIndex == owner.getSelected()) {
					if (selectedItem != null) {
						int anchorPos = owner.chats.indexOf(selectedItem);
						if (anchorPos >= 0) {
							owner.setSelected(anchorPos);
						}
					}
				}

				owner.recalcOffsets();
				owner.select(owner.getSelected());
				MainController.refreshScreen();
			}
		} catch (Exception e) {
		}

		// Any exception ends the loop early, but this block still runs, so the worker is released.
		synchronized (this) {
			worker = null;
			// A request made after the loop's last check saw this worker still set and started
			// none, so one starts here.
			if (pendingRequests > 0) {
				schedule();
			}
		}
	}

}
