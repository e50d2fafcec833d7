/*
 * Keeps an ordered list of child MailSource entries and finds a child by exact name, creating and
 * appending one the first time a name is seen.
 */
package unnamed;

import java.util.Vector;

public final class ContactFolder extends MailSource {
	public final Vector children = new Vector();

	public ContactFolder(String name, String description, int kind) {
		super(name, description, kind);
		this.type = 1;
	}

	/**
	 * Returns null for a null name. An existing child keeps its description and icon and only has
	 * its number set to kind. A new child queues its icon for loading only when iconKey is
	 * non-empty.
	 */
	final MailSource getOrAddChild(String name, String description, int kind, String iconKey) {
		MailSource source = null;
		if (name != null) {
			int childCount = this.children.size();

			for(int i = 0; i < childCount; ++i) {
				MailSource child;
				if ((child = (MailSource)this.children.elementAt(i)).name.equals(name)) {
					source = child;
					break;
				}
			}

			if (source == null) {
				(source = new MailSource(name, description, kind)).iconPath = iconKey;
				this.children.addElement(source);
				if (iconKey != null && iconKey.length() > 0) {
					ImageCache.queueLoad(iconKey);
				}
			} else {
				source.number = kind;
			}
		}

		return source;
	}
}
