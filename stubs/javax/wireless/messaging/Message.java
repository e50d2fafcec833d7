/*
 * Compile stand-in for the JSR 120 (Wireless Messaging API) Message, which no served package
 * holds. Only what the program uses: the supertype of TextMessage.
 */
package javax.wireless.messaging;

public interface Message {
}
