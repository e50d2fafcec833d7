/*
 * Callback taking an int token and an object, returning an int.
 */
package unnamed;

public interface ResponseHandler {
  int handle(int token, Object param);
}
