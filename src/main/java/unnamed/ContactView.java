/*
 * Wraps a ChatContact as a separate list item that borrows its icon frame, padding, name and
 * painting; it differs only in reporting bold 1 and a width 4 larger than the base item's.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ContactView extends LabeledItem {
    public ChatContact contact;

    public ContactView( ChatContact contact ) {
        super( SpriteSheet.getSmallIcons() );
        this.contact = contact;
    }

    protected final int getIconFrame() {
        return this.contact.getIconFrame();
    }

    public final int getPadding() {
        return this.contact.getPadding();
    }

    public final String getText() {
        return this.contact.displayName;
    }

    public final void paint( Graphics graphics, int scroll, boolean selected ) {
        String text = this.contact.displayName;
        this.contact.paintText( graphics, text, scroll, selected );
    }

    public final int getBold() {
        return 1;
    }

    public final int getWidth() {
        return super.getWidth() + 4;
    }
}
