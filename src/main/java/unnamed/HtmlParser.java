/*
 * Builds an HtmlElement tree from markup text and wraps its root in an HtmlDocument. Depending on
 * flag bits, parse first rewrites text outside tags so that http and https URLs, mailto addresses
 * or phone numbers become anchor tags, then runs an HtmlTokenizer that calls back startElement,
 * endElement and characters. These callbacks share root and current: a new element is attached to
 * current and usually becomes it, and an end tag moves back to the parent. Errors in either phase
 * are swallowed, so a failed rewrite keeps the last good text and a failed tokenize returns
 * whatever tree was built.
 */
package unnamed;

import java.util.Vector;

public final class HtmlParser implements MessageHandler
{
	private HtmlElement root;

	private HtmlElement current;

	private int flags;

	public int defaultSize;

	public HtmlParser()
	{
		this(0);
	}

	public HtmlParser(int flags)
	{
		this.flags = flags;
	}

	public final HtmlDocument parse(String string)
	{
		// Root is reset so each call builds a new tree; with no recognised tag the document gets a
		// null root.
		root = null;
		try
		{
			if ((flags & 0x4) != 0)
			{
				string = processLinks(string, 1, 0);
				string = processLinks(string, 2, 0);
			}
			if ((flags & 0x2) != 0) string = processLinks(string, 3, 0);
			// Phone-number processing leaves the first defaultSize characters unchanged.
			if ((flags & 0x1) != 0) string = processLinks(string, 0, defaultSize);
		}
		catch (Throwable throwable)
		{
		}
		try
		{
			HtmlTokenizer tokenizer = new HtmlTokenizer(this, string.length());
			tokenizer.lenient = true;
			tokenizer.setInput(new StringCharReader(string), false);
			tokenizer.parse();
		}
		catch (Throwable throwable)
		{
		}
		return new HtmlDocument(root);
	}

	/**
	 * The vector alternates names and values: index 0 is a name, 1 its value, and so on.
	 */
	private static void applyAttributes(HtmlElement element, Vector vector)
	{
		for (int i = 0; i < vector.size(); i += 2)
			HtmlElement.setAttribute(element, (String) vector.elementAt(i), (String) vector.elementAt(i + 1));
	}

	public final boolean startElement(String string, Vector vector)
	{
		// Unrecognised tags, other than ones starting with '!', are kept as literal text, with
		// their attributes joined without separators.
		byte tagId = TagTable.tagId(string);
		if (tagId != -1)
		{
			if (root == null)
			{
				root = new HtmlElement(tagId, null);
				applyAttributes(root, vector);
				current = root;
			}
			else
			{
				HtmlElement element = new HtmlElement(tagId, current);
				applyAttributes(element, vector);
				// these tags never contain children, so they do not become the current element
				switch (tagId)
				{
					case 8:
					case 30:
					case 33:
					case 38:
					case 40:
					case 70:
						current.children.addElement(element);
						current.children.trimToSize();
						break;
					default:
						current.children.addElement(element);
						current.children.trimToSize();
						current = element;
				}
			}
			// Checked after the push, so flag 2 is set on a newly opened type-78 element, or on a
			// type-78 current element that receives a void child.
			if (current.type == 78) current.setFlag(2, true);
		}
		else if (!string.startsWith("!"))
		{
			StringBuffer stringbuffer = new StringBuffer();
			int count = vector.size();
			for (int index = 0; index < count; index++)
				stringbuffer.append(vector.elementAt(index));
			try
			{
				characters("<" + string + " " + stringbuffer + ">");
			}
			catch (Throwable throwable)
			{
			}
		}
		return false;
	}

	public final void endElement(String string)
	{
		byte tagId = TagTable.tagId(string);
		if (tagId != -1)
		{
			// Any non-void known end tag climbs one level whatever its name, and the root stays
			// current when there is no parent; void tags never moved current, so they do not move
			// it back.
			switch (tagId)
			{
				case 8:
				case 30:
				case 33:
				case 38:
				case 40:
				case 70:
					break;
				default:
					HtmlElement element = current.parent;
					if (element != null) current = element;
					break;
			}
		}
		else if (!string.startsWith("!"))
			try
			{
				characters("<" + string + ">");
			}
			catch (Throwable throwable)
			{
			}
	}

	public final void characters(String string)
	{
		if (string != null && current != null)
		{
			// Type 60 keeps its text raw in one text child: the first non-empty chunk creates it
			// and later chunks are appended, so whitespace survives.
			if (current.type == 60)
			{
				Vector vector = current.children;
				if (vector.isEmpty())
				{
					if (string.length() > 0 || string.trim().length() > 0)
					{
						HtmlElement element = new HtmlElement((byte) 77, current);
						element.setText(string);
						current.children.addElement(element);
						current.children.trimToSize();
					}
				}
				else
				{
					HtmlElement element = (HtmlElement) vector.elementAt(0);
					element.setText(element.text + string);
				}
			}
			else
			{
				// Elsewhere whitespace is collapsed, and a whitespace-only chunk collapses to at
				// most one space and is dropped.
				String collapsed = HtmlDocument.collapseWhitespace(string);
				if (collapsed.length() > 3 || collapsed.trim().length() > 0)
				{
					HtmlElement element = new HtmlElement((byte) 77, current);
					element.setText(collapsed);
					current.children.addElement(element);
					current.children.trimToSize();
				}
			}
		}
	}

	public final void binaryData(byte[] bs)
	{
	}

	/**
	 * Copies the input, passing tags through unchanged and rewriting each run of text between them
	 * by mode: 0 phone numbers, 1 http, 2 https, 3 mailto. Characters before offset are copied as
	 * they are.
	 */
	private static String processLinks(String string, int mode, int offset)
	{
		if (string == null) return "";
		CharBuilder out = new CharBuilder(string.length() + 300);
		CharBuilder text = new CharBuilder(100);
		CharBuilder tag = new CharBuilder(20);
		boolean inTag = false;
		int length = string.length();
		if (offset > 0) out.appendString(string.substring(0, offset));
		for (int index = offset; index <= length; index++)
		{
			// A '<' past the end flushes the trailing text as a tag would; it is taken off below.
			char c = index < length ? string.charAt(index) : '<';
			if (c == '<' && !inTag)
			{
				if (text.count != 0)
				{
					// Each match from findPhoneNumber gives start and end indices; the number
					// becomes the link text, keepDigits of it the href, and searching resumes at
					// the match's end.
					if (mode == 0)
					{
						String plain = text.toString();
						int last = 0;
						int[] match = WapTextUtils.findPhoneNumber(plain, 0);
						String linked = null;
						if (match != null)
						{
							StringBuffer stringbuffer = new StringBuffer(18);
							while (match != null)
							{
								String number = plain.substring(match[0], match[1]);
								stringbuffer.append(plain.substring(last, match[0]));
								stringbuffer.append("<a href=\"");
								stringbuffer.append(WapTextUtils.keepDigits(number));
								stringbuffer.append("\">").append(number).append("</a>");
								last = match[1];
								match = WapTextUtils.findPhoneNumber(plain, last);
							}
							stringbuffer.append(plain.substring(last, plain.length()));
							linked = stringbuffer.toString();
						}
						else linked = plain;
						out.appendString(linked);
					}
					else if (mode == 1) out.appendString(linkify(text.toString(), "http://", false));
					else if (mode == 2) out.appendString(linkify(text.toString(), "https://", false));
					else if (mode == 3) out.appendString(linkify(text.toString(), "mailto:", true));
					text.setLength(0);
				}
				inTag = true;
				tag.appendChar(c);
			}
			else if (c == '>' && inTag)
			{
				inTag = false;
				tag.appendChar(c);
				out.appendString(tag.toString());
				tag.setLength(0);
			}
			else if (inTag) tag.appendChar(c);
			else text.appendChar(c);
		}
		// An unclosed tag is kept as it was.
		tag.setLength(tag.count - 1);
		out.appendString(tag.toString());
		return out.toString();
	}

	private static String linkify(String string, String prefix, boolean emailOnly)
	{
		StringBuffer stringbuffer = new StringBuffer();
		int i = 0;
		int length = string.length();
		int last = 0;
		int start;
		while (i < length && (start = string.indexOf(prefix, i)) >= 0)
		{
			for (i = start; i < length; i++)
			{
				char c = string.charAt(i);
				if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u00a0') break;
			}
			String link = string.substring(start, i);
			stringbuffer.append(string.substring(last, start));
			if (emailOnly)
			{
				// The first 7 characters are the "mailto:" prefix; a link whose address fails
				// isValidEmail is copied as plain text.
				String address = link.substring(7).trim();
				if (!WapTextUtils.isValidEmail(address))
				{
					stringbuffer.append(link);
					last = i;
					continue;
				}
			}
			stringbuffer.append("<a href=\"");
			stringbuffer.append(link);
			stringbuffer.append("\">").append(link).append("</a>");
			last = i;
		}
		stringbuffer.append(string.substring(last));
		return stringbuffer.toString();
	}
}
