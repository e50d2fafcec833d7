package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A container of indexed Views that supports scrolling and finding the view under a point.
 */
public interface ItemContainer {
    void removeItem(int keyCode);

    void insertItem(int keyCode);

    void focusItem(int keyCode);

    void refresh();

    void paint(Graphics g);

    void setScrollPosition(int width, int height);

    View getItemAt(int x, int y);
}
