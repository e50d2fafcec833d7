/*
 * Owns the roster's contact groups, starting with seven defaults and re-sorted on every insert. A
 * rebuild runs resetCounters, then fills each group through ContactGroup.addContact, then calls
 * collectGroup for each index. That last step flattens headers and members into one display vector
 * and publishes counts and list-wide totals. Collapsed flags are saved to and restored from the
 * "groupstates" record, matched by group name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ContactGroupList {
	int totalCount;
	int totalShownCount;
	public final Vector groups = new Vector();

	public ContactGroupList() {
		// Each addGroup call re-sorts the list, so the final order does not follow these calls.
		// Two groups share kind 3, so findGroupByKind(3) returns whichever sorts first.
		this.addGroup("Сервисы", 6);
		this.addGroup("свои контакты", 1);
		this.addGroup("Не в списке", 5);
		this.addGroup("Основная группа", 2);
		this.addGroup("Контакты из Яндекс.Почты", 3).collapsed = true;
		this.addGroup("Друзья из Я.ру", 3).collapsed = true;
		this.addGroup("Контакты", 9);
	}

	/**
	 * Must run before a new pass of addContact calls, since those only increment the pending
	 * counters.
	 */
	public final void resetCounters() {
		Enumeration enumeration = this.groups.elements();

		while(enumeration.hasMoreElements()) {
			ContactGroup group;
			(group = (ContactGroup)enumeration.nextElement()).unreadCount = 0;
			group.pendingTotalCount = 0;
			group.pendingShownCount = 0;
			// Members are cleared here. The published shownCount and totalCount stay as they were
			// until collectGroup runs again.
			group.contacts.removeAllElements();
		}

		this.totalShownCount = 0;
		this.totalCount = 0;
	}

	public final void collectGroup(Vector contacts, int index, String filter) {
		ContactGroup group;
		// A hidden group is skipped completely. Its counts are not published and do not reach the
		// totals.
		if (!(group = (ContactGroup)this.groups.elementAt(index)).visible) {
			return;
		}

		// An empty group adds no header, but its counts are still published below.
		if (group.contacts.size() > 0) {
			contacts.addElement(group);
			// An active filter lists the members even of a collapsed group.
			if (!group.collapsed || filter != null) {
				Enumeration enumeration = group.contacts.elements();

				while(enumeration.hasMoreElements()) {
					Object element = enumeration.nextElement();
					contacts.addElement(element);
				}
			}
		}

		// For example, 3 shown of 10 pending makes the header read "(3/10)".
		group.shownCount = group.pendingShownCount;
		group.totalCount = group.pendingTotalCount;
		// Kind-5 groups are left out of the list-wide totals.
		if (group.kind != 5) {
			this.totalCount += group.totalCount;
			this.totalShownCount += group.shownCount;
		}
	}

	public final ContactGroup findGroupByKind(int kind) {
		Enumeration groups = this.groups.elements();

		while(groups.hasMoreElements()) {
			ContactGroup group;
			if ((group = (ContactGroup)groups.nextElement()).kind == kind) {
				return group;
			}
		}

		return null;
	}

	public final ContactGroup findGroupByName(String name) {
		Enumeration elements = this.groups.elements();

		while(elements.hasMoreElements()) {
			ContactGroup group;
			// name must not be null, since equals is called on it.
			if (name.equals((group = (ContactGroup)elements.nextElement()).name)) {
				return group;
			}
		}

		return null;
	}

	public final ContactGroup addGroup(String name, int kind) {
		ContactGroup group;
		(group = new ContactGroup(name)).kind = kind;
		this.groups.addElement(group);
		WapTextUtils.sortVector(this.groups);
		return group;
	}

	public final void loadState() {
		byte[] data;
		DataInputStream stream = null;

		try {
			if ((data = RecordStoreHelper.readRecord("groupstates", 0)) != null) {
				stream = new DataInputStream(new ByteArrayInputStream(data));
				// The format is an int count followed by that many (UTF name, boolean collapsed)
				// pairs. Names that match no group are skipped. A read error stops the loop but
				// keeps the flags already applied.
				int count = stream.readInt();

				for(int i = 0; i < count; ++i) {
					String groupName = stream.readUTF();
					boolean collapsed = stream.readBoolean();
					ContactGroup group;
					if ((group = this.findGroupByName(groupName)) != null) {
						group.collapsed = collapsed;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}

				// Runs only when a record was found, and it runs after a read failure too.
				MainController.getInstance().saveRosterState();
			}

		}

	}

	public final void saveState() {
		// Nothing is written while totalCount is zero, so stored flags survive a pass that counted
		// no contacts.
		if (this.totalCount == 0) {
			return;
		}

		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// Every group is written, hidden ones included, in the same format that loadState
			// reads. Errors are ignored.
			stream.writeInt(this.groups.size());

			for(int i = 0; i < this.groups.size(); ++i) {
				ContactGroup group = (ContactGroup)this.groups.elementAt(i);
				stream.writeUTF(group.name);
				stream.writeBoolean(group.collapsed);
			}

			stream.close();
			byte[] data = buffer.toByteArray();
			RecordStoreHelper.writeRecord(data, "groupstates", 0, true);
		} catch (Exception e) {
		}

	}
}
