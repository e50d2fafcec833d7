package unnamed;

/**
 * Geometry of a list's scroll bar, filled in by ListScreen.paintItems each frame.
 */
public class ScrollBar {
    /**
     * Only width and arrowHeight start with values; the rest are set each frame.
     */
    public int width = 5;
    public int arrowHeight = 4;
    public int position;
    public int total;
    public int visible;
    public int trackHeight;
    public int offsetX;
    public int thumbHeight;
    public int thumbY;
}
