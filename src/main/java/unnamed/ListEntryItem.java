/*
 * Draws one entry of a folder or label list, in three variants chosen by the constructor: a
 * MailFolder, a FolderItem or a MailSource. Each constructor fills exactly one of the three source
 * fields, works out the count text and its width, then calls layout() to size the row. paint picks
 * its branch from whichever source is set. It draws an optional icon, a right-aligned count and
 * the name clipped before the count, with the name shifted left by w. getWidth reports the
 * unclipped width that these pieces would need.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListEntryItem extends LabeledItem {
    
    /**
     * The three source fields are mutually exclusive; the other two stay null and select the paint
     * branch.
     */
    final MailFolder counter;
    final FolderItem badgeSource;
    public final MailSource labelData;
    
    private final String text;
    /**
     * Cached along with its pixel width so paint can right-align the count without measuring
     * again. The label variant recomputes both on every paint.
     */
    private String countText;
    private int countWidth;
    private int textHeight;
    
    ListEntryItem(MailFolder folder) {
        super(SpriteSheet.getSmallIcons());
        
        this.counter = folder;

        this.badgeSource = null;
        this.labelData = null;
        int num = folder.count;
        int total = folder.position;
        
        // Bold only when the folder has items and a non-zero count.
        bold = (total > 0) && num > 0 ? 1 : 0;
        
        // For example, count 3 of position 10 gives "3/10", count 0 gives "10", and position 0 or
        // less gives "-".
        this.countText = (total <= 0) ? "-"
                : num <= 0 ? String.valueOf(total) : num + "/" + total;

        this.countWidth = getFont().stringWidth(countText);
        textHeight = getFont().getHeight();
        this.text = folder.name;
        layout();
    }

    ListEntryItem(FolderItem badgeSource) {
        // No sprite sheet is passed, so painting of this variant goes through the badgeSource
        // branch rather than the sprite-icon branch.
        super(null);
        
        this.counter = null;
        this.badgeSource = badgeSource;
        this.labelData = null;
        boolean pseudo = badgeSource.type == 4;
        
        // Badge rows are at least 16 px high, enough for the jar icons drawn in paint.
        rowHeight = Math.max(rowHeight, 16);
        
        int num = badgeSource.total;
        // A zero or negative total shows nothing for type 4 and "-" otherwise; for example, a
        // total of 5 shows "5".
        this.countText = num <= 0 ? (pseudo ? "" : "-") : String.valueOf(num);
        this.countWidth = getFont().stringWidth(countText);
        textHeight = getFont().getHeight();
        this.text = badgeSource.name;
        layout();
    }

    public ListEntryItem(MailSource label) {
        super(null);
        this.counter = null;
        this.badgeSource = null;
        this.labelData = label;
        // Only an initial value; paint sets bold again from label.number each time it draws.
        this.bold = label.number > 0 ? 1 : 0;
        textHeight = getFont().getHeight();
        this.text = label.displayName;
        layout();
        
        // Runs after layout(), so a label with an icon path gets at least 18 px, overriding the
        // height layout() chose, and the text is centred again.
        if (label.iconPath != null && rowHeight < 18) {
            rowHeight = 18;
            height = rowHeight;
            textY = (rowHeight - textHeight) / 2;
        }
    }
    
    /**
     * Frame 65 marks a hidden folder. A visible folder returns -1, which paint turns into no icon
     * and zero icon width. Non-folder rows get frame 0.
     */
    protected int getIconFrame() {
        if (this.counter != null) {
            if (counter.hidden) return 65;
            return -1;
        }
        
        return 0;
    }
    
    public int getWidth() {
        try {
            // The 12 px covers the margins around icon, text and count; any exception while
            // measuring yields 0.
            return getFont().stringWidth(text) + iconWidth + 12 + countWidth;
        } catch (Exception ex) {
            return 0;
        }
    }
    
    public void paint(Graphics g, int w, boolean sel) {
        
        g.setFont(getFont());
        
        // Label rows are drawn entirely here and return early, ignoring the sprite icon and badge
        // logic below.
        if (labelData != null) {

            Image icon = null;
            
            int id = labelData.number;

            // Contact folders reserve no icon slot, so iconWidth keeps its previous value.
            if (!(labelData instanceof ContactFolder)) {

                // always reserve icon space
                this.iconWidth = 16;

                if ((icon = ImageCache.getImage(labelData.iconPath)) != null) {
                    // Centred vertically using the 16 px slot width as the icon height.
                    g.drawImage(icon, 1, (height - iconWidth) >> 1, Graphics.LEFT | Graphics.TOP);
                }
            }

            // The clip starts after the icon slot plus a 5 px margin.
            g.clipRect(5 + iconWidth, 0, g.getClipWidth(), rowHeight);

            if (id > 0) {
                this.bold = 1;
                this.countText = String.valueOf(id);
                this.countWidth = getFont().stringWidth(countText);
                g.drawString(countText, g.getClipWidth() - countWidth + iconWidth, textY, Graphics.LEFT | Graphics.TOP);

                // Narrows the clip again so the name stops 10 px before the count.
                g.clipRect(5 + iconWidth, 0, g.getClipWidth() - countWidth - 10, rowHeight);
            } else {
                this.bold = 0;
                this.countWidth = 0;
            }

            // The name is drawn w px further left than the margin, so a non-zero w scrolls it
            // within the clip.
            g.drawString(text, 5 + iconWidth - w, textY, Graphics.LEFT | Graphics.TOP);

            return;
        }
        
        if (icon != null) {
            final int rightWall = g.getClipWidth();
            int frame;

            // A negative frame means no icon, so iconWidth becomes 0 and the text starts at the
            // left margin.
            if ((frame = getIconFrame()) >= 0) {
                this.iconWidth = icon.frameWidth;
                icon.draw(g, frame, 0, iconY);
            } else {
                this.iconWidth = 0;
            }

            g.drawString(countText, rightWall - countWidth - 2, textY, Graphics.LEFT | Graphics.TOP);

            // Width reserved outside the name: the count, a 2 px right gap, 8 px spacing and the
            // icon. For example, count 20 and icon 16 give 46, so the name clip is rightWall - 46
            // wide.
            final int currentUseX = countWidth + 2 + 8 + iconWidth;

            g.clipRect(2 + iconWidth, 0, rightWall - currentUseX, rowHeight);
            g.drawString(text, 2 + iconWidth - w, textY, Graphics.LEFT | Graphics.TOP);

        } else if (badgeSource != null) {
            // Types 3 and 4 draw an image from the jar. Type 3 always has one. Type 4 has one only
            // when its id is "attachments", and otherwise draws no icon and sets width 0.
            if (badgeSource.type == 3 || badgeSource.type == 4) {

                String name = null;
               
                if (badgeSource.type == 3) {
                    name = "_injar101";
                } else if (badgeSource.id.equals("attachments")) {
                    name = "_injar507";
                }
                
                Image folderIcon = (name == null) ? null : ImageCache.loadJarImage(name);
                
                final int rightWall = g.getClipWidth();
                int assignedSlotWidth;

                if (folderIcon != null) {
                    // The image height is used as the slot width, so the slot is square.
                    assignedSlotWidth = folderIcon.getHeight();
                    g.drawImage(folderIcon, 2, (height - assignedSlotWidth) >> 1, Graphics.TOP | Graphics.LEFT);
                    this.iconWidth = assignedSlotWidth;
                    
                } else {
                    this.iconWidth = 0;
                }

                g.clipRect(2 + iconWidth, 0, g.getClipWidth(), rowHeight);
                final int clipWidth = g.getClipWidth();
                g.drawString(countText, clipWidth - countWidth + iconWidth, textY, Graphics.LEFT | Graphics.TOP);

                final int currentUseX = countWidth + 2 + 8 + iconWidth;

                g.clipRect(2 + iconWidth, 0, rightWall - currentUseX, rowHeight);
                g.drawString(text, 4 + iconWidth - w, textY, Graphics.LEFT | Graphics.TOP);
                
            } else {
                
                // Every other badge type hands name drawing to MailMessage.drawLabel, limited to
                // the width left of the count minus 10 px.
                final int rightWall = g.getClipWidth();
                
                g.drawString(countText, rightWall - countWidth + iconWidth - 2, textY, Graphics.LEFT | Graphics.TOP);
                MailMessage.drawLabel(g, badgeSource, 2, textY, rightWall - countWidth - 10, textHeight);
            }
        }
    }
    
    public int getPadding() {
        return 0;
    }
    
    public String getText() {
        return text;
    }
    
    
    /**
     * Called last in each constructor, after textHeight and the count fields are set, because the
     * centring below depends on textHeight.
     */
    private void layout() {

        // On a touch screen the row height is doubled and icon and text are centred; the sizing below
        // is skipped.
        if (DeviceInfo.touchScreen) {
            rowHeight <<= 1;
            height = rowHeight;
            
            int assignedSlotHeight = 0;
            if (icon != null) {
                assignedSlotHeight = icon.frameHeight;
                this.iconWidth = icon.frameWidth;
            }
            iconY = (rowHeight - assignedSlotHeight) / 2;
            textY = (rowHeight - textHeight) / 2;
            return;
        }
        
        // Without a touch screen, folder rows keep their default height. Badge and label rows grow
        // to fit the icon.
        if (badgeSource != null || labelData != null) {
            
            int assignedSlotHeight = 0;
            if (icon != null) {
                assignedSlotHeight = icon.frameHeight;
                this.iconWidth = icon.frameWidth;
            }
            
            // For example, a 14 px row with a 20 px icon becomes 22 px, while a 12 px icon only
            // adds 1 px, giving 15.
            if (assignedSlotHeight > this.rowHeight) {
                
                this.rowHeight = assignedSlotHeight + 2;
                height = rowHeight;
            } else{
                this.rowHeight += 1;
                height = rowHeight;
            }
        }
    }
}
