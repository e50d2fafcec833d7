package unnamed;

/**
 * align starts at -1, which is outside the 0–2 range the attribute parser produces.
 */
public final class TextStyle
{
	public boolean bold;

	public boolean italic;

	public boolean underline;

	public boolean strikeThrough;

	public int size;

	public int spacing;

	public int indent;

	public int align;

	public boolean wrap;

	public int width;

	public int height;

	public TextStyle()
	{
		indent = 0;
		align = -1;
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
		textstyle.indent = indent;
		textstyle.align = align;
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
		indent = other.indent;
		align = other.align;
		wrap = other.wrap;
		height = other.height;
		width = other.width;
	}

	/**
	 * Merges an element's inline style into this inherited one: only what the other style sets
	 * (true flags, non-zero numbers, an align other than -1) replaces the value here.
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
		if (other.indent != 0) indent = other.indent;
		if (other.align != -1) align = other.align;
		if (other.width != 0) width = other.width;
		if (other.height != 0) height = other.height;
	}
}
