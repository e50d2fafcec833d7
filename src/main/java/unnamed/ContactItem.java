/*
 * Wraps a contact as a selectable picker entry whose identity is its address: equality and hash
 * use the key taken from altName or the typed address, ordering compares lowercased names, and the
 * selected flag switches the icon frame.
 */
package unnamed;

public final class ContactItem extends ChatContact {

	public boolean selected = false;

	private String key;

	/**
	 * Creates a contact item from an existing contact.
	 * @param that original 
	 */
	public ContactItem(ChatContact that) {
		super(that.nickname, that.altName, that.presence, that.note);
		setStatusMessage(that.altName);
		this.defaultIcon = 5;
		this.key = that.altName;
	}

	/**
	 * A null name falls back to the address, which also becomes the key.
	 */
	public ContactItem(String byHandAddress, String name) {
		super((name == null ? byHandAddress : name), byHandAddress, 5, "none");
		setStatusMessage(byHandAddress);
		this.defaultIcon = 5;
		this.key = byHandAddress;
	}

	/**
	 * Contact compare
	 */
	public final int getKey(final Object object) {
		ContactItem c = (ContactItem) object;
		return this.lowerName.compareTo(c.lowerName);
	}


	public final boolean equals(Object object) {
		if (!(object instanceof ContactItem))
			return false;
		ContactItem c = (ContactItem) object;
		return key.equals(c.key);
	}

	public final int hashCode() {
		return key.hashCode();
	}
	
	public final int getIconFrame() {
		return this.selected ? 54 : 55;
	}
}
