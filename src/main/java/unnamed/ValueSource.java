/*
 * Supplies a single integer value on request.
 */
package unnamed;

public interface ValueSource {
    public int getValue();
}
