/*
 * Holds the most recent XmlElement given to onElement, replacing any earlier one.
 */
package unnamed;

final class ListenerBinding extends CacheBase {
    XmlElement listener = null;

    private ListenerBinding(byte b) {
    }

    protected final void onElement(XmlElement xmlElement) {
        this.listener = xmlElement;
    }

    ListenerBinding() {
        this((byte) 0);
    }
}
