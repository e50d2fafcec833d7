package unnamed;

/**
 * Holds the view that ScrollCanvas paints over icon elements of a page.
 */
public final class ViewRegistry {
    public static View embedded;

    private ViewRegistry() {
    }
}
