/*
 * A text-only list entry: it has no icon frame (-1), always reports depth 0, and can be closed
 * only when built with a negative level.
 */
package unnamed;

public final class LabelItem extends LabeledItem implements Closable
{
    private int level;
    private String name;
    
    public LabelItem(final String text, final int level) {
        // The base label gets null; the text is kept in name and served by getText instead.
        super(null);
        this.level = level;
        this.name = text;
    }
    
    protected final int getIconFrame() {
        return -1;
    }
    
    public final int getDepth() {
        return 0;
    }
    
    public final String getText() {
        return this.name;
    }
    
    public final boolean canClose() {
        return this.level < 0;
    }
}
