/*
 * Compile stand-in for the JSR 211 (CHAPI) Invocation, which no served package holds.
 * Only the constructor the program calls; left out of the MIDlet jar like Registry.
 */
package javax.microedition.content;

public class Invocation {

    /**
     * The arguments are dropped; a JSR 211 Invocation keeps them for its getters.
     */
    public Invocation(String url, String type, String ID, boolean responseRequired,
            String action) {
    }
}
