package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A container of indexed Views that supports scrolling and finding the view under a point.
 */
public interface ItemContainer {
    void removeItem(int index);

    void insertItem(int index);

    void focusItem(int index);

    void refresh();

    void paint(Graphics g);

    void setScrollPosition(int deltaX, int deltaY);

    View getItemAt(int deltaX, int deltaY);
}
