/*
 * Compile stand-in for the JSR 211 (CHAPI) Registry, which no served package holds.
 * Only the members the program calls. It is left out of the MIDlet jar, so that on
 * MicroEmulator DeviceInfo.hasInvocationApi() finds no JSR 211 and the program opens
 * links through MIDlet.platformRequest.
 */
package javax.microedition.content;

public class Registry {

    public static Registry getRegistry(String classname) {
        // Throws for every class name; JSR 211 returns the registry for a registered one.
        throw new IllegalArgumentException("no content handler registry");
    }

    public Object forID(String id, boolean exact) {
        return null;
    }

    public boolean invoke(Invocation invocation) {
        return false;
    }
}
