/*
 * Exposes an item's display text.
 */
package unnamed;

public interface Labeled {
    String getText();
}
