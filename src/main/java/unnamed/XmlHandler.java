/*
 * Callbacks for an XML run: start, each element, and exceptions.
 */
package unnamed;

public interface XmlHandler {

    void onStart();

    int handleElement(XmlElement xmlElement);

    void onException(Throwable throwable);
}
