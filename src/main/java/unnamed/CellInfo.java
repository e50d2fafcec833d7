/*
 * Holds the four cell identifiers; isComplete reports whether all of them are non-null.
 */
package unnamed;

public final class CellInfo {

    public String mcc;
    public String mnc;
    public String cellId;
    public String lac;

    public final boolean isComplete() {
        return this.mcc != null && this.mnc != null && this.cellId != null && this.lac != null;
    }
}
