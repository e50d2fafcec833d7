package unnamed;

/**
 * backgroundColor starts at -1: no background of its own.
 */
public final class TextStyle
{
	public boolean bold;

	public boolean italic;

	public boolean underline;

	public boolean strikeThrough;

	public int size;

	public int spacing;

	public int textColor;

	public int backgroundColor;

	public boolean wrap;

	public int width;

	public int height;

	public TextStyle()
	{
		textColor = 0;
		backgroundColor = -1;
		wrap = false;
	}

	/**
	 * copy() leaves width and height at zero, unlike copyFrom(), which also copies them.
	 */
	public final TextStyle copy()
	{
		TextStyle textstyle = new TextStyle();
		textstyle.bold = bold;
		textstyle.italic = italic;
		textstyle.underline = underline;
		textstyle.strikeThrough = strikeThrough;
		textstyle.size = size;
		textstyle.spacing = spacing;
		textstyle.textColor = textColor;
		textstyle.backgroundColor = backgroundColor;
		textstyle.wrap = wrap;
		return textstyle;
	}

	public final void copyFrom(TextStyle other)
	{
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		strikeThrough = other.strikeThrough;
		size = other.size;
		spacing = other.spacing;
		textColor = other.textColor;
		backgroundColor = other.backgroundColor;
		wrap = other.wrap;
		height = other.height;
		width = other.width;
	}

	/**
	 * Merges an element's inline style into this inherited one: only what the other style sets
	 * (true flags, non-zero numbers, a backgroundColor other than -1) replaces the value here.
	 */
	public final void applyStyle(TextStyle other)
	{
		bold |= other.bold;
		italic |= other.italic;
		underline |= other.underline;
		strikeThrough |= other.strikeThrough;
		wrap |= other.wrap;
		if (other.size != 0) size = other.size;
		if (other.spacing != 0) spacing = other.spacing;
		if (other.textColor != 0) textColor = other.textColor;
		if (other.backgroundColor != -1) backgroundColor = other.backgroundColor;
		if (other.width != 0) width = other.width;
		if (other.height != 0) height = other.height;
	}
}
