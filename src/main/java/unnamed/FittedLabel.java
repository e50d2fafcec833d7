package unnamed;

/**
 * A label cut to a width, as WapTextUtils.getCachedLabel caches it: the fitted text and its width
 * in pixels.
 */
public final class FittedLabel {
    public final String text;
    public final int width;

    FittedLabel(String fitted, int width) {
        this.text = fitted;
        this.width = width;
    }
}
