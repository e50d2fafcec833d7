/*
 * Maps any object to an int key chosen by the implementation.
 */
package unnamed;

public interface KeyProvider {
    int getKey(Object obj);
}
