/*
 * Receives layout progress: false as each new line starts, and true once the text is laid out.
 */
package unnamed;

public interface LayoutListener {
    
    void onLayoutDone(boolean done);
}
