/*
 * Lists sound resource paths and picks the logo and brand image names, choosing the variants
 * ending in "b" when DeviceInfo reports a screen wider than 156 pixels.
 */
package unnamed;

public final class ResourceLocator {

    public static final String resourcePaths[] = {
        "/message.amr", "/message.mid", "/message.mid", "/message.mid"
    };

    public static String getLogoImageName() {
        if (DeviceInfo.isWideScreen()) {
            return "_injar102b";
        } else {
            return "_injar102";
        }
    }

    public static String getBrandImageName() {
        if (DeviceInfo.isWideScreen()) {
            return "_injar104b";
        } else {
            return "_injar104";
        }
    }
}
