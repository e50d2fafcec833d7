/*
 * Key, paint, refresh, resize and hit-test callbacks that a container of View items supplies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ItemContainer {
    void keyPressed(int keyCode);

    void keyRepeated(int keyCode);

    void keyReleased(int keyCode);

    void refresh();

    void paint(Graphics g);

    void sizeChanged(int width, int height);

    View getItemAt(int x, int y);
}
