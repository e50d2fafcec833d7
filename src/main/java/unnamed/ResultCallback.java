package unnamed;

/**
 * Callback interface invoked with an async result.
 */
public interface ResultCallback {
    /**
     * Called on the CallbackQueue worker thread with the posted result.
     */
    void accept(Object result);
}
