package unnamed;

/**
 * A mail label as the label list reply gives it (x xmlns='yandex:mail:label').
 */
public final class FolderItem {

    /** Label node */
    public String id;

    /**
     * 1 user label, 2 label of the attachments, 3 system label ("priority_high"), 4 pseudo label
     * ("unread", "attachments")
     */
    public int type;

    /** Display name */
    public String name;

    /** System symbol of the label, such as "priority_high" or "unread" */
    public String symbol;

    public int unread;

    /** Messages with this label */
    public int total;

    public int color;

    /**
     * saveFolderItem replaces a label only when the stored label has an id equal to the new one.
     */
    public FolderItem() {
    }
}
