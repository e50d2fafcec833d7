/*
 * Holds one object reference, fixed at construction.
 */
package unnamed;

public final class ValueHolder {

	public final Object value;

	public ValueHolder(Object value) {
		this.value = value;
	}

}
