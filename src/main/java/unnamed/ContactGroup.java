/*
 * A collapsible roster header for one contact group. During a rebuild pass, addContact counts
 * every contact into the pending counters and keeps only the matching ones.
 * ContactGroupList.collectGroup later copies those counters into shownCount and totalCount, which
 * getText shows as "name (shown/total)". getKey orders groups, and paint draws the label with a
 * dotted leader.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactGroup extends LabeledItem implements KeyProvider {

	public String name;

	public int kind;

	public boolean visible = true;
	int totalCount;
	int shownCount;
	private int itemHeight = 35;
	public final Vector contacts;
	public int pendingShownCount;
	int pendingTotalCount;

	public int unreadCount;

	protected boolean collapsed;

	public ContactGroup(String name) {
		super(SpriteSheet.getSmallIcons());
		this.unreadCount = 0;
		this.name = name;
		this.contacts = new Vector();
	}

	public final int getPadding() {
		return 128;
	}

	public final int getIconFrame() {
		// Collapsed groups use frame 36; otherwise the frame is the itemHeight value, 35.
		return this.collapsed ? 36 : this.itemHeight;
	}

	public final String getText() {
		return new StringBuffer().append(this.name).append(" (").append(this.shownCount).append('/').append(this.totalCount).append(')').toString();
	}

	public final void onSelect() {
		// Groups of kind 9 never collapse.
		if (this.kind != 9) {
			this.collapsed = !this.collapsed;
		}
	}

	public final void pointerReleased(int x, int y, boolean sameItem) {
		if (sameItem) {
			this.onSelect();
		}
	}

	public final void addContact(ChatContact contact, String filter) {
		this.pendingTotalCount++;
		boolean online;
		// Only a presence value below 5 counts toward the shown total. Every contact counts toward
		// the pending total, whether it is kept or not.
		if (online = contact.presence < 5) {
			this.pendingShownCount++;
		}

		this.unreadCount = this.unreadCount + contact.countActive();
		// Without a filter, a contact is kept if any of these holds. With a filter, the search
		// result alone decides, so offline contacts that match are kept and online ones that don't
		// are dropped.
		boolean match = online || AppSettings.getInstance().notifyOnReply || contact.countActive() > 0 || this.kind == 5 || this.kind == 6;
		if (filter != null) {
			match = contact.matchSearch(filter);
		} else {
			// Called even with no filter; its result is ignored here.
			contact.matchSearch(null);
		}

		if (match) {
			this.contacts.addElement(contact);
		}
	}

	/**
	 * Kind 5 always sorts after the other group, even another kind 5. Otherwise a kind-5 other
	 * sorts first, and names are compared case-insensitively.
	 */
	public final int getKey(Object other) {
		int otherKind = ((ContactGroup)other).kind;
		if (this.kind == 5) {
			return 1;
		} else {
			return otherKind == 5 ? -1 : this.name.toLowerCase().compareTo(((ContactGroup)other).name.toLowerCase());
		}
	}

	public final void paint(Graphics g, int width, boolean focused) {
		int clipWidth;
		int clipHeight;
		int dotY;
		if (focused) {
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			// The focus frame uses skin color 8 and fills the whole clip area.
			g.setColor(SkinLoader.getSkinColorAt(8));
			g.drawRect(0, 0, clipWidth - 1, clipHeight - 1);
		}

		g.setColor(0);
		super.paint(g, width, focused);
		width = this.getWidth() + 5;
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		g.setColor(10395294);

		// dotted line from the right edge up to the end of the label
		for(dotY = (clipHeight >> 1) - 1; clipWidth > width; clipWidth -= 5) {
			// The dots step 5 px left. With clip width 100 and a label 40 wide, width is 45, so
			// dots fall at x=100, 95, …, 50, one pixel above mid-height.
			g.drawRect(clipWidth, dotY, 1, 1);
		}

	}

	protected final Font getFont() {
		return FontCache.getSmallBoldFont();
	}
}
