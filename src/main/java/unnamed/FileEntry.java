/*
 * Represents one folder or file name in the browser list and chooses its icon frame from a
 * trailing slash or the file extension. The index of the matching extension group is the file's
 * category. When FileBrowser.fileTypeFilter is set and differs, the constructor throws
 * RuntimeException so the caller skips the name. getKey orders entries by icon frame, then by
 * name.
 */
package unnamed;

final class FileEntry extends LabeledItem implements KeyProvider {
    public String name;
    private int icon;
    /**
     * Matching is a case-insensitive endsWith, so "Photo.JPG" falls in group 0 and "a.docx" in
     * group 2; group i uses icon icons[i].
     */
    private String[][] exts = new String[][]{{"jpg", "jpeg", "gif", "png", "tif", "pic"}, {"mid", "mp3", "amr"}, {"txt", "doc", "docx", "pdf", "odf"}};
    private int[] icons = new int[]{80, 83, 82};

    public FileEntry(String name) {
        super(SpriteSheet.getSmallIcons());
        this.name = name;
        // Folders skip the extension check and are never filtered out.
        if (name.endsWith("/")) {
            this.icon = 36;
        } else {
            int category = -1;
            name = name.toLowerCase();
            boolean found = false;
            int group = 0;

            while(true) {
                if (group < this.exts.length) {
                    String[] groupExts = this.exts[group];
                    int ext = 0;

                    while(ext < groupExts.length) {
                        if (!name.endsWith(groupExts[ext])) {
                            ++ext;
                            continue;
                        }

                        category = group;
                        this.icon = this.icons[group];
                        found = true;
                        break;
                    }

                    if (!found) {
                        ++group;
                        continue;
                    }
                }

                // Names with no known extension keep category -1, so any active filter rejects
                // them.
                if (!found) {
                    this.icon = 84;
                }

                // files outside the requested category are rejected
                if (FileBrowser.fileTypeFilter >= 0 && FileBrowser.fileTypeFilter != category) {
                    throw new RuntimeException();
                }

                return;
            }
        }
    }

    protected final int getIconFrame() {
        return this.icon;
    }

    public final int getPadding() {
        return 0;
    }

    public final String getText() {
        return this.name;
    }

    public final int getKey(Object other) {
        FileEntry entry = (FileEntry)other;
        int result;
        if ((result = this.icon - entry.icon) == 0) {
            result = this.name.compareTo(entry.name);
        }

        return result;
    }
}
