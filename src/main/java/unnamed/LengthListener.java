/*
 * Receives the new text length after each edit.
 */
package unnamed;

public interface LengthListener {
    public void onLengthChanged(int length);
}
