/*
 * Represents one node of the parsed tree: a type byte, parent and child links, text, a byte of
 * flags and a bounding box, with attributes kept in parallel key and value arrays, one pair for
 * strings and one for integers. setAttribute looks up the attribute's id in TagTable and, from
 * tagNesting, stores the value as a string or inline style, a length, a colour from
 * HtmlDocument.parseColor, or an alignment code. Static helpers also test points against the box
 * and paint skin-coloured vertical gradients.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HtmlElement
{
	public byte type;

	private byte flags;

	public short left;

	public short top;

	public short right;

	public short bottom;

	private String[] stringAttrs;

	private byte[] stringAttrKeys;

	private int[] intAttrs;

	private byte[] intAttrKeys;

	public TextStyle style;

	public Vector children;

	public HtmlElement parent;

	public String text;

	public HtmlElement(byte type, HtmlElement parent)
	{
		flags = 0;
		// The box starts inverted, left past right and top past bottom, so containsPoint is false
		// for every point until the bounds are set.
		left = 32767;
		top = 32767;
		right = -32768;
		bottom = -32768;
		children = new Vector();
		text = "";
		this.type = type;
		this.parent = parent;
	}

	public final void setText(String string)
	{
		if (string != null)
		{
			// Flag 8 marks short blank text: "  " sets it, while ten or more spaces or any visible
			// character clears it. Null leaves both text and flag untouched.
			setFlag(8, string.length() < 10 && string.trim().length() == 0);
			text = string;
		}
	}

	public final void setFlag(int flag, boolean on)
	{
		// flags is a byte, so only bits 0 to 7 of flag can be stored.
		if (on) flags = (byte) (flags | flag);
		else flags = (byte) (flags & ~flag);
	}

	public final boolean hasFlag(int flag)
	{
		if ((flags & flag) != 0) return true;
		return false;
	}

	/**
	 * Linear search over the keys; returns the fallback when the element has no string attributes
	 * or lacks this key.
	 */
	public static String getStringAttr(HtmlElement element, int key, String fallback)
	{
		if (element.stringAttrs == null) return fallback;
		byte[] keys = element.stringAttrKeys;
		for (int index = 0; index < keys.length; index++)
			if (keys[index] == key) return element.stringAttrs[index];
		return fallback;
	}

	public static int getIntAttr(HtmlElement element, int key, int fallback)
	{
		if (element.intAttrs == null) return fallback;
		byte[] keys = element.intAttrKeys;
		for (int index = 0; index < keys.length; index++)
			if (keys[index] == key) return element.intAttrs[index];
		return fallback;
	}

	public static void setAttribute(HtmlElement element, String name, String value)
	{
		// Unknown names give a negative id and are ignored; any exception below, such as a bad
		// number or a null value in a numeric case, is swallowed and leaves the attribute as it
		// was.
		byte id = TagTable.attrId(name);
		if (id < 0) return;
		try
		{
			switch (TagTable.tagNesting[id])
			{
				case 0:
					// Category 2 parses the value as inline style into a fresh TextStyle that
					// replaces element.style; an empty or null value keeps the old style.
					if (TagTable.tagCategory[id] == 2)
					{
						if (value == null || value.length() <= 0) break;
						element.style = StyleParser.applyStyle(new TextStyle(), value);
					}
					else
					{
						String attrValue = value;
						byte attrId = id;
						HtmlElement target = element;
						// An existing key has its value replaced; a new key grows both arrays by
						// one, so they stay in step, in insertion order and exactly sized.
						if (target.stringAttrs == null)
						{
							target.stringAttrs = new String[1];
							target.stringAttrKeys = new byte[1];
							target.stringAttrs[0] = attrValue;
							target.stringAttrKeys[0] = attrId;
						}
						else
						{
							byte[] keys = target.stringAttrKeys;
							boolean found = false;
							for (int index = 0; index < keys.length; index++)
								if (keys[index] == attrId)
								{
									found = true;
									target.stringAttrs[index] = attrValue;
									break;
								}
							if (!found)
							{
								byte[] newKeys = new byte[keys.length + 1];
								System.arraycopy(keys, 0, newKeys, 0, keys.length);
								newKeys[newKeys.length - 1] = attrId;
								String[] strings = new String[newKeys.length];
								System.arraycopy(target.stringAttrs, 0, strings, 0, keys.length);
								strings[newKeys.length - 1] = attrValue;
								target.stringAttrs = strings;
								target.stringAttrKeys = newKeys;
							}
						}
					}
					break;
				case 1:
					// percentages are stored as negative values
					if (value.endsWith("%"))
					{
						// So "50%" stores -50.
						setIntAttribute(element, id, -Integer.parseInt(value.substring(0, value.length() - 1)));
						break;
					}
					// "12px" stores 12 and "3" stores 3, while a value starting with '+' stores
					// nothing.
					if (value.endsWith("em") || value.endsWith("pt") || value.endsWith("px"))
					{
						setIntAttribute(element, id, Integer.parseInt(value.substring(0, value.length() - 2)));
						break;
					}
					if (!value.startsWith("+"))
					{
						setIntAttribute(element, id, Integer.parseInt(value));
					}
					break;
				case 2:
					// An invalid colour throws from parseColor and is caught below, so no value is
					// stored.
					setIntAttribute(element, id, HtmlDocument.parseColor(value));
					break;
				case 3:
				{
					// Any value other than "center" or "right" stores 0.
					int align = 0;
					if (value.equals("center")) align = 2;
					else if (value.equals("right")) align = 1;
					setIntAttribute(element, id, align);
					break;
				}
			}
		}
		catch (Throwable throwable)
		{
		}
	}

	/**
	 * Uses the same store-or-replace scheme as the string attributes, on the integer arrays.
	 */
	public static void setIntAttribute(HtmlElement element, byte key, int value)
	{
		HtmlElement target = element;
		if (target.intAttrs == null)
		{
			target.intAttrs = new int[1];
			target.intAttrKeys = new byte[1];
			target.intAttrs[0] = value;
			target.intAttrKeys[0] = key;
		}
		else
		{
			byte[] keys = target.intAttrKeys;
			boolean found = false;
			for (int index = 0; index < keys.length; index++)
				if (keys[index] == key)
				{
					found = true;
					target.intAttrs[index] = value;
					break;
				}
			if (!found)
			{
				byte[] newKeys = new byte[keys.length + 1];
				System.arraycopy(keys, 0, newKeys, 0, keys.length);
				newKeys[newKeys.length - 1] = key;
				int[] values = new int[newKeys.length];
				System.arraycopy(target.intAttrs, 0, values, 0, keys.length);
				values[newKeys.length - 1] = value;
				target.intAttrs = values;
				target.intAttrKeys = newKeys;
			}
		}
	}

	public static void applyFlag(HtmlElement element, boolean on)
	{
		// Types 60 and 34 take flag 1 on themselves only; any other element passes it to its whole
		// subtree.
		if (element.type == 60 || element.type == 34)
		{
			element.setFlag(1, on);
			return;
		}
		applyFlagToTree(element, on);
	}

	private static void applyFlagToTree(HtmlElement element, boolean on)
	{
		element.setFlag(1, on);
		int count = element.children.size();
		for (int index = 0; index < count; index++)
			applyFlagToTree(((HtmlElement) element.children.elementAt(index)), on);
	}

	public static boolean containsPoint(HtmlElement element, int x, int y)
	{
		if (x >= element.left && y >= element.top && x <= element.right && y <= element.bottom) return true;
		return false;
	}

	public HtmlElement()
	{
	}

	/**
	 * Paints height one-pixel rows, blending skin colour index 0 at the top toward index 1 at the
	 * bottom.
	 */
	public static void fillGradient(Graphics graphics, int colorId, int x, int y, int width, int height)
	{
		int startColor = SkinLoader.getSkinColor(colorId, 0);
		int endColor = SkinLoader.getSkinColor(colorId, 1);
		// Height 0 returns before the divisions below would divide by zero.
		if (height == 0) return;
		if (startColor == endColor)
		{
			graphics.setColor(startColor);
			graphics.fillRect(x, y, width, height);
		}
		else
		{
			int r0 = startColor >> 16 & 0xff;
			int g0 = startColor >> 8 & 0xff;
			int b0 = startColor & 0xff;
			int r1 = endColor >> 16 & 0xff;
			int g1 = endColor >> 8 & 0xff;
			int b1 = endColor & 0xff;
			// per-row colour steps in 8.8 fixed point
			int dr = (r1 - r0 << 8) / height;
			int dg = (g1 - g0 << 8) / height;
			int db = (b1 - b0 << 8) / height;
			for (int row = 0; row < height; row++)
			{
				// For red 0 to 255 over height 4, dr is 16320 and the rows get 0, 63, 127 and 191,
				// so the last row stops one step short of the end colour.
				graphics.setColor(r0 + (dr * row >> 8), g0 + (dg * row >> 8), b0 + (db * row >> 8));
				graphics.fillRect(x, y + row, width, 1);
			}
		}
	}

	/**
	 * Draws a horizontally centred trapezoid starting at x = 0 and maxWidth wide at its widest,
	 * with the same row gradient as fillGradient.
	 */
	public static void fillGradientSpan(Graphics graphics, int colorId, int y, int topWidth, int bottomWidth, int height)
	{
		if (height == 0) return;
		int startColor = SkinLoader.getSkinColor(colorId, 0);
		int endColor = SkinLoader.getSkinColor(colorId, 1);
		int maxWidth = Math.max(topWidth, bottomWidth);
		int minWidth = Math.min(topWidth, bottomWidth);
		int maxInset = (maxWidth - minWidth) >> 1;
		boolean narrowTop = minWidth == topWidth;
		int r0 = startColor >> 16 & 0xff;
		int g0 = startColor >> 8 & 0xff;
		int b0 = startColor & 0xff;
		int r1 = endColor >> 16 & 0xff;
		int g1 = endColor >> 8 & 0xff;
		int b1 = endColor & 0xff;
		int dr = (r1 - r0 << 8) / height;
		int dg = (g1 - g0 << 8) / height;
		int db = (b1 - b0 << 8) / height;
		for (int row = 0; row < height; row++)
		{
			graphics.setColor(r0 + (dr * row >> 8), g0 + (dg * row >> 8), b0 + (db * row >> 8));
			// The inset grows linearly toward maxInset and is mirrored when the top is narrower:
			// topWidth 20, bottomWidth 40 and height 10 give maxInset 10, a 20-pixel first row and
			// a 38-pixel last row.
			int inset = maxInset * row / height;
			if (narrowTop) inset = maxInset - inset;
			graphics.fillRect(inset, y + row, maxWidth - (inset << 1), 1);
		}
	}
}
