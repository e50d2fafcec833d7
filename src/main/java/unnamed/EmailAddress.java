package unnamed;

/**
 * Structure that holds an email address: name and email it self.
 */
public final class EmailAddress {

    public String email;

    public String name;

    public EmailAddress(String email) {
        this(email, "");
    }

    public EmailAddress(String email, String name) {
        this.email = email;
        stripQuotes(name);
    }
    
    /**
     * Names of one character are kept as they are. Longer names lose every leading and trailing
     * straight quote or guillemet. Note that a name of only quotes becomes "".
     */
    private void stripQuotes(String name) {
    	if (name != null && name.length() > 1) {
    	
		    // Strip surrounding quotes
		    while (name.startsWith("\"") || name.startsWith("\u00AB")) // laquo
		        name = name.substring(1);
		    while (name.endsWith("\"") || name.endsWith("\u00BB")) // raquo
		        name = name.substring(0, name.length() - 1);
    	}
        this.name = name;
    }

    /**
     * Formats the address as "name" &lt;email&gt;, or just the email.
     * 
     * @param  safe   true to escape the result
     * @return string representation of the email (if exists)
     */
    public final String format(final boolean safe) {
        StringBuffer sb = new StringBuffer(30);
        // An empty email yields "" even when a name exists.
        if (this.email != null && this.email.trim().length() > 0) {
            // A name equal to the email is left out, so this gives "a@b" rather than "a@b" <a@b>.
            if (this.name == null || this.name.trim().length() == 0
                || this.name.equals(this.email))
                sb.append(this.email);
            else
                sb.append("\"").append(this.name).append("\"").append(" <").append(this.email)
                    .append('>');
        }

        if (safe)
            return HtmlDocument.escapeWithBreaks(sb.toString());
        return sb.toString();
    }

    /**
     * Returns a string label to show in a contact list.
     * 
     * @return the name, or the email when there is no distinct name
     */
    public final String getDisplayName() {
        StringBuffer d = new StringBuffer(30);
        if (this.name != null && this.name.trim().length() > 0
            && (this.email == null || !this.name.equals(this.email)))
            d.append(this.name);
        else if (this.email != null && this.email.trim().length() > 0)
            d.append(this.email);
        return d.toString();
    }
}
