package unnamed;

/**
 * A label cut to a width, as WapTextUtils.getCachedLabel caches it: text and c both hold the fitted
 * text, b its width in pixels.
 */
public final class FittedLabel {
    public final String text;
    public final String c;
    public final int b;

    FittedLabel(String fitted, int width) {
        this.text = fitted;
        this.c = fitted;
        this.b = width;
    }
}
