/*
 * Plain holder for one icon's name, position and image URL.
 */
package unnamed;

public final class ServiceIcon {

    public String name = "";

    public int position = 0;

    public String iconUrl = "";
}
