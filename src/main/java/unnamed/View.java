package unnamed;

import javax.microedition.lcdui.Graphics;

public class View {
    /**
     * These spacers trigger the left or right command key when selected with straight set to true.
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
    public int backColor;
    public int marginRight;
    public int marginBottom;
    public int spacing;
    private final int soundId;

    public View() {
        backColor = 16777215;
        soundId = 0;
    }

    private View(int soundId) {
        backColor = 16777215;
        this.soundId = soundId;
    }

    public boolean isSelectable(int itemIndex) {
        return false;
    }

    public void paintAt(Graphics g, int actualX, int actualY) {
    }

    public void paint(Graphics g, int offset, boolean selected) {
    }

    public void setSize(int width, int height) {
    }

    /**
     * Only views built with a soundId other than 0 react; the plain constructor sets it to 0.
     */
    public void playSound(int deltaX, int deltaY, boolean straight) {
        if (straight && soundId != 0) {
            GameCanvas cvs;
            if ((cvs = GameCanvas.getInstance()) != null) {
                cvs.tapKey(soundId);
            }
        }

    }

    public void pointerPressed(int x, int y) {
    }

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
