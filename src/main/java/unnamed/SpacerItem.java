/*
 * Empty white row of fixed height that never blocks closing.
 */
package unnamed;

public final class SpacerItem
extends View
implements Closable
{
    public SpacerItem(int height) {
        this.height = height;
        this.backColor = 0xFFFFFF;
    }

    public boolean canClose() {
        return true;
    }
}
