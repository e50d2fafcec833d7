/*
 * Receives the outcome of a location lookup: success or error.
 */
package unnamed;

public interface LocationCallback {

    void onSuccess();

    void onError();
}
