/*
 * Base class for on-screen items. It holds public layout fields and no-op paint, pointer and key
 * hooks that subclasses override. Only views made by the private constructor, the two spacers,
 * carry a command key, which pointerReleased turns into a tap on the GameCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class View {
    /**
     * These spacers trigger the left or right command key on a release over the item that was pressed.
     */
    public static final View spacerLeft =
            new View(CommandMenu.keyLeft);
    public static final View spacerRight =
            new View(CommandMenu.keyRight);
    public int marginLeft;
    public int marginTop;
    public int width;
    public int height;
    public int padding;
    /**
     * Defaults to 16777215, which is 0xFFFFFF, white in RGB.
     */
    public int backColor;
    public int marginRight;
    public int marginBottom;
    public int spacing;
    /**
     * Zero means no key. The value is set once at construction.
     */
    private final int commandKey;

    public View() {
        backColor = 16777215;
        commandKey = 0;
    }

    private View(int commandKey) {
        backColor = 16777215;
        this.commandKey = commandKey;
    }

    /**
     * Returns false here, so a view ignores key masks unless a subclass overrides this.
     */
    public boolean applyKeyMask(int keyMask) {
        return false;
    }

    public void paintAt(Graphics g, int actualX, int actualY) {
    }

    public void paint(Graphics g, int offset, boolean selected) {
    }

    public void pointerPressed(int x, int y) {
    }

    /**
     * Only views built with a commandKey other than 0 react; the plain constructor sets it to 0.
     */
    public void pointerReleased(int x, int y, boolean sameItem) {
        if (sameItem && commandKey != 0) {
            GameCanvas cvs;
            if ((cvs = GameCanvas.getInstance()) != null) {
                cvs.tapKey(commandKey);
            }
        }

    }

    public void pointerDragged(int x, int y) {
    }

    /**
     * The base view has no children, so hit-testing finds nothing.
     */
    public View getItemAt(int actualX, int actualY) {
        return null;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getPadding() {
        return padding;
    }

    public int getBackColor() {
        return backColor;
    }
}
