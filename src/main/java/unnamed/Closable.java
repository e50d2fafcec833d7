/*
 * Declares a single check, canClose, reporting whether closing may proceed now.
 */
package unnamed;

public interface Closable {
    boolean canClose();
}
