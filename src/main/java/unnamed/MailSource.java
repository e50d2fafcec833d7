package unnamed;

/**
 * A mail source (feed, group or tag) with a name, a display name,
 * an optional icon and a number.
 */
public class MailSource {

	
	public String name;
	public String displayName;
    /** Optional path of the icon image
     */
	public String iconPath;
    
    public int number;
    
    /** 0 = feed, 1 = group, 2 = tag
     */
    public byte type;
	
	public MailSource(String name, String formatted, int label) {
		this.name = name;
		displayName = formatted;
        number = label;
        iconPath = null;
        type = 0;
	}

	
	/**
	 * Returns null when type is outside 0 to 2.
	 */
	final String getPath(){
		String id = null;
		if (type == 1)
			id = "group/" + name;
		else if (type == 0)
			id = "feed/" + name;
		else if (type == 2)
			id = "tag/" + name;
		return id;
	}
}
