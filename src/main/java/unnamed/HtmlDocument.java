/*
 * Holds the root of a parsed element tree together with three element lists and a bounding box,
 * and supplies static helpers that turn attribute text into colours and integers and that
 * normalise or escape text. findElement scans the elements list and addNode keeps the nodes list
 * free of duplicates; neither list is filled here. parseColor reports bad input by rethrowing its
 * exception unchecked through rethrowUnchecked.
 */
package unnamed;

import java.util.Vector;

public final class HtmlDocument
{
	HtmlElement root;

	Vector nodes;

	public Vector items;

	Vector elements;

	int size;

	public short minX;

	public short maxX;

	public short minY;

	public short maxY;

	volatile boolean ready;

	public HtmlDocument(HtmlElement html)
	{
		ready = false;
		root = html;
		initLists();
		// The minimums start at the largest short so any smaller coordinate replaces them; the
		// maximums keep the default 0.
		minX = 32767;
		minY = 32767;
	}

	public final void initLists()
	{
		nodes = new Vector();
		items = new Vector();
		elements = new Vector();
	}

	/**
	 * Returns the first element, in list order, whose string attribute 7 or 19 equals the
	 * argument, or null when none does.
	 */
	public final HtmlElement findElement(String string)
	{
		int i = elements.size();
		for (int index = 0; index < i; index++)
		{
			HtmlElement element = (HtmlElement) elements.elementAt(index);
			if (HtmlElement.getStringAttr(element, 7, "").equals(string)) return element;
			if (HtmlElement.getStringAttr(element, 19, "").equals(string)) return element;
		}
		return null;
	}

	public final void addNode(HtmlElement element)
	{
		if (!nodes.contains(element))
		{
			nodes.addElement(element);
			nodes.trimToSize();
		}
	}

	public HtmlDocument()
	{
	}

	/**
	 * Accepts rgb(...) text, #rgb or #rrggbb, bare six-digit hex, or one of the sixteen names in
	 * the table, and returns 0xRRGGBB; null, empty or unmatched input throws.
	 */
	public static int parseColor(String string)
	{
		try
		{
			int i = 0;
			if (string == null || string.length() <= 0) throw new Exception();
			if (string.startsWith("rgb"))
			{
				StringBuffer stringbuffer = new StringBuffer();
				// Everything but digits and commas is dropped, so "rgb(255, 0, 10)" becomes
				// "255,0,10" and yields 0xff000a; any count of parts other than three throws.
				for (int index = 0; index < string.length(); index++)
				{
					char c = string.charAt(index);
					if (Character.isDigit(c) || c == ',') stringbuffer.append(c);
				}
				String[] parts = WapTextUtils.splitString(stringbuffer.toString(), ",");
				if (parts.length == 3) return (Integer.parseInt(parts[0], 10) << 16 | Integer.parseInt(parts[1], 10) << 8 | Integer.parseInt(parts[2], 10));
				throw new Exception();
			}
			if (string.startsWith("#"))
			{
				i = 1;
				if (string.length() <= 5)
				{
					String digits = string.substring(1, 4);
					// Three-digit hex is widened by multiplying each digit by 17, so "#fff" gives
					// 0xffffff. Only the first three characters after '#' are read.
					return (Integer.parseInt("" + digits.charAt(0), 16) * 17 << 16 | Integer.parseInt("" + digits.charAt(1), 16) * 17 << 8
							| Integer.parseInt("" + digits.charAt(2), 16) * 17);
				}
			} else if (isHex(string)) i = 0;
			else
			{
				// each entry is "#rrggbb:name", so the hex value starts 7 characters before the name
				String table = ("#00ffff:aqua#000000:black#0000ff:blue#ff00ff:"
						+ "fuchsia#808080:gray#008000:green#00ff00:lime" + "#800000:maroon#000080:navy#808000:olive#"
						+ "800080:purple#ff0000:red#c0c0c0:silver#00808" + "0:teal#ffffff:white#ffff00:yellow");
				int found = 0;
				if ((found = table.indexOf(string.toLowerCase())) < 0) throw new Exception();
				// For "red" the match is at the 'r' after the colon, and 7 back is the first hex
				// digit after '#'.
				found -= 7;
				i = found;
				string = table;
			}
			// With a longer '#' value i is still 1, so "#ff8000" reads "ff8000"; bare hex reads
			// from i = 0.
			return Integer.parseInt(string.substring(i, i + 6), 16);
		}
		catch (Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}

	private static boolean isHex(String string)
	{
		boolean valid = true;
		try
		{
			Integer.parseInt(string, 16);
		}
		catch (Exception exception)
		{
			valid = false;
		}
		return valid;
	}

	/**
	 * Returns 0 for null or unparseable text, so callers cannot tell failure from a real 0;
	 * parseIntOr lets them choose the fallback.
	 */
	public static int parseInt(String string)
	{
		int i = 0;
		try
		{
			i = Integer.parseInt(string, 10);
		}
		catch (Exception exception)
		{
		}
		return i;
	}

	public static int parseIntOr(String string, int i)
	{
		int result = i;
		if (string != null)
		{
			try
			{
				result = Integer.parseInt(string, 10);
			}
			catch (Exception exception)
			{
			}
		}
		return result;
	}

	/**
	 * Tabs, CR and LF become spaces and each run of spaces shrinks to one, so "a \n\tb" becomes "a
	 * b"; null gives "".
	 */
	public static String collapseWhitespace(String string)
	{
		if (string == null) return "";
		StringBuffer stringbuffer = new StringBuffer(string.length());
		char c = '\0';
		int i = string.length();
		for (int index = 0; index < i; index++)
		{
			char current = string.charAt(index);
			if (current == '\t' || current == '\r' || current == '\n') current = ' ';
			if (current != ' ' || c != ' ') stringbuffer.append(current);
			c = current;
		}
		return stringbuffer.toString();
	}

	/**
	 * Like escapeXml, but each tab, CR or LF becomes its own <br/>, so "\r\n" yields two breaks.
	 */
	public static String escapeWithBreaks(String string)
	{
		if (string == null) return "";
		StringBuffer stringbuffer = new StringBuffer(string.length() + 10);
		int i = string.length();
		for (int index = 0; index < i; index++)
		{
			char c = string.charAt(index);
			if (c == '\t' || c == '\r' || c == '\n') stringbuffer.append("<br/>");
			else if (c == '<') stringbuffer.append("&lt;");
			else if (c == '>') stringbuffer.append("&gt;");
			else if (c == '\"') stringbuffer.append("&quot;");
			else if (c == '&') stringbuffer.append("&amp;");
			else if (c == '\'') stringbuffer.append("&apos;");
			else stringbuffer.append(c);
		}
		return stringbuffer.toString();
	}

	/**
	 * Form text as the user typed it. Such text is never escaped on its way here (XmlElement
	 * escapes when it writes), so nothing is undone.
	 */
	public static String decode(String string)
	{
		return string;
	}

	public static String escapeXml(String string)
	{
		if (string == null) return "";
		StringBuffer stringbuffer = new StringBuffer(string.length() + 10);
		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			if (c == '<') stringbuffer.append("&lt;");
			else if (c == '>') stringbuffer.append("&gt;");
			else if (c == '\"') stringbuffer.append("&quot;");
			else if (c == '&') stringbuffer.append("&amp;");
			else if (c == '\'') stringbuffer.append("&apos;");
			else stringbuffer.append(c);
		}
		return stringbuffer.toString();
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the cast does nothing at run time and
	 * the original throwable propagates undeclared; the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
	{
		throw (T) throwable;
	}
}
