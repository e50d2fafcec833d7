/*
 * Builds a full-width list row with no padding, made of a bold title behind a small icon, plus an
 * optional bold subtitle row. When the title does not fit beside the icon it is wrapped over
 * several rows, and only the first row carries the icon. On pointer release, kinds 70 and 71 page
 * the mail list back or forward, or hand the item to FeedScreen.loadPage when autoLoad is set.
 */
package unnamed;

import java.util.Vector;

public final class ChatItem extends TextItem {
    
    /**
     * Icon code for the title row; pointerReleased compares it against 70 and 71.
     */
    private int kind;
    
    public boolean armed = true;
    public boolean readOnly;
    public boolean autoLoad = false;
    public int loadMode = 0;
    
    public int getPadding() {
        return 0;
    }

    public ChatItem(int kind, String text, String subtitle) {
        // The lines Vector is replaced just below, so whatever the superclass builds from the null
        // text is discarded.
        super(null, null, DeviceInfo.getScreenWidth());
        
        lines = new Vector();
        RichText rt = new RichText(SpriteSheet.getSmallIcons());
        rt.addCode(kind);
        rt.toggleBold();
        
        Vector titleLines = new Vector();
        // The wrap width leaves room for one icon frame on the first row. For example, a 240 px
        // screen with 16 px frames wraps at 224 px.
        WapTextUtils.wrapTextInto(
                text,
                FontCache.getSmallBoldFont(), titleLines,
                DeviceInfo.getScreenWidth() - SpriteSheet.getSmallIcons().frameWidth);
        
        // With zero or one wrapped line, the whole text goes into the icon row prepared above.
        // Otherwise that row is left unused and each wrapped line gets its own row.
        if (titleLines.size() <= 1) {
            rt.addItem(text);
            lines.addElement(rt);
        } else {
            for (int i = 0; i < titleLines.size(); i++) {
                RichText row;
                // Continuation rows are built without a sprite sheet, so they show text only.
                if (i == 0) {
                    row = new RichText(SpriteSheet.getSmallIcons());
                    row.addCode(kind);
                    
                } else {
                    row = new RichText();
                }
                row.toggleBold();
                row.addItem(titleLines.elementAt(i));

                lines.addElement(row);
            }
        }
        
        RichText subtitleRow = null;
        // The subtitle row always uses icon code 48, whatever the title kind.
        if (subtitle != null) {
            subtitleRow = new RichText(SpriteSheet.getSmallIcons());
            subtitleRow.addCode(48);
            subtitleRow.toggleBold();
            subtitleRow.addItem(subtitle);
        }
            
        if (subtitle != null) {
            lines.addElement(subtitleRow);
        }
        // Runs after every row is added, so the height covers title and subtitle together.
        updateHeight();
        
        // Assigned after the lines are built; pointerReleased() switches on it.
        this.kind = kind;
    }

    /**
     * Acts only on pointer press. Kind 70 goes to the previous page and 71 to the next; when
     * autoLoad is set, both open the feed page instead.
     */
    public void pointerReleased(int x, int y, boolean sameItem) {
        // Ignores releases where sameItem is false.
        if (!sameItem) return;
        switch (kind) {
            case 70: {
               if (autoLoad) {
                    FeedScreen.loadPage(this, readOnly);
                } else {
                    MailListScreen.getInstance().loadList(MailListScreen.currentPage  - 1, true);
                }
               break;
            }
            case 71: {
                if (autoLoad) {
                    FeedScreen.loadPage(this, readOnly);
                } else {
                    MailListScreen.getInstance().loadList(MailListScreen.currentPage  + 1, true);
                }
               break;
            }
        }
    }

    /**
     * Loading is allowed exactly when readOnly is false.
     */
    public boolean canLoad() {
        if (!readOnly) return true;
        return false;
    }
}
