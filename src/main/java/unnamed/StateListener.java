/*
 * Single callback that receives a boolean flag whenever a state change is reported.
 */
package unnamed;

public interface StateListener {

    void onStateChanged(boolean connected);
}
