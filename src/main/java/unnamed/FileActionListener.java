/*
 * Callbacks for a file action's result, cancellation, name and path changes.
 */
package unnamed;

public interface FileActionListener {
    void onResult(String text, int code);

    void onCancel();

    void onNameChanged(String name);

    void onPathChanged(String path);
}
