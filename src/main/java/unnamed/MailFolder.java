package unnamed;

/**
 * Folder identified by its id, which is stored in sortKey. Equality, hashing and ordering all use
 * that id, so sortKey must be set.
 */
public final class MailFolder implements KeyProvider {

    /** The folder display name */
    public String name;

    /** Key used for comparison and hashing */
    public String sortKey;

    public String type;

    /** The folder position */
    public int position;

    /** unread messages count */
    public int count;

    public boolean hidden;

    public MailFolder() {
        // nothing
    }

    public MailFolder(String name, String id, String type, int position, int unread) {
        this.name = name;
        this.sortKey = id;
        setType(type); // may also change the name
        this.position = position;
        this.count = unread;
        this.hidden = false;
    }

    public final int getKey(final Object object) {
        // A null argument ranks the folder before it with -1.
        return (object == null ? -1 : this.sortKey.compareTo(((MailFolder) object).sortKey));
    }

    public final boolean equals(final Object o) {
        return (o instanceof MailFolder && getKey(o) == 0);
    }

    public final int hashCode() {
        return this.sortKey.hashCode();
    }

    /**
     * Sets the folder type; the spam folder gets a fixed name
     */
    public final void setType(String type) {
        this.type = type;
        if ("spam".equals(type))
            this.name = "Спам";
    }

    /**
     * Negative counts are clamped to 0.
     */
    public final void setCount(int count) {
        this.count = (count >= 0 ? count : 0);
    }
}
