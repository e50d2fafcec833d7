/*
 * Maps HTML tag and attribute names to byte ids, each id being the name's position in its array.
 * The name-to-id Hashtables are built on first lookup. applyTag sets formatting on a TextStyle for
 * one element. It clears the background, applies the element's CSS style, and applies the tag's
 * own rules. Last, it lets the color and bgcolor attributes override the colors.
 */
package unnamed;

import java.util.Hashtable;

public final class TagTable {
  /**
   * The array position is the id that applyTag tests by number. For example, 0 is "a", 23 to 28
   * are "h1" to "h6", and 41 is "nobr". Inserting or reordering names shifts those branches.
   */
  private static final String[] tagNames = {"a", "address", "b", "base", "basefont", "big",
                                            "blockquote", "body", "br", "caption", "center", "cite", "code", "dd",
                                            "del", "dfn", "dir", "div", "dl", "dt", "em", "font", "form", "h1",
                                            "h2", "h3", "h4", "h5", "h6", "head", "hr", "html", "i", "img", "input",
                                            "ins", "kbd", "li", "link", "menu", "meta", "nobr", "noframes", "object",
                                            "ol", "p", "param", "pre", "samp", "small", "span", "strike", "s",
                                            "strong", "style", "sub", "sup", "table", "tbody", "td", "textarea",
                                            "tfoot", "th", "thead", "title", "tr", "tt", "u", "ul", "var", "wbr",
                                            "noindex", "embed", "iframe", "script", "select", "label", "plainText",
                                            "foldable", "ymailnewstitle"};

  private static Hashtable tagIndex = null;

  private static Hashtable attrIndex;

  /**
   * Positions are attribute ids, and applyTag reads ids 1 and 2, "color" and "bgcolor", by these
   * positions.
   */
  private static String[] attrNames = {"size", "color", "bgcolor", "width", "height",
                                       "href", "alt", "id", "src", "style", "border", "cellspacing",
                                       "cellpadding", "rowspan", "colspan", "hint", "inittext", "brdcolor",
                                       "hiddentext", "name", "align"};

  public static final byte[] tagCategory = {1, 1, 1,
                                            1, 1, 0, 0, 0, 0, 2, 1, 1, 1, 1, 1, 0, 0, 1,
                                            0, 0, 1};

  public static final byte[] tagNesting = {1,
                                           2, 2, 1, 1, 0,
                                           0, 0, 0, 0, 1,
                                           1, 1, 1, 1, 0,
                                           0, 2, 0, 0, 3};

  /**
   * Lookup tries the exact name, then the lower-cased one. For example, "BR" misses and then finds
   * "br" as 8. An unknown tag gives -1.
   */
  public static byte tagId(String tag) {
    if (tagIndex == null) {
      tagIndex = new Hashtable();
      for (int i = 0; i < tagNames.length; i++) {
        tagIndex.put(tagNames[i], new Integer(i));
      }
    }
    final Object id = tagIndex.get(tag);
    if (id == null) {
      final Object lowerId = tagIndex.get(tag.toLowerCase());
      if (lowerId == null)
        return -1;
      return ((Integer) lowerId).byteValue();
    }
    return ((Integer) id).byteValue();
  }

  /**
   * Unlike tagId, attribute lookup has no lower-case retry, so "COLOR" gives -1.
   */
  public static byte attrId(String arg) {
    if (attrIndex == null) {
      attrIndex = new Hashtable();
      for (byte i = 0; i < attrNames.length; i++) {
        attrIndex.put(attrNames[i], new Byte(i));
      }
    }
    Object e = attrIndex.get(arg);
    if (e == null) {
      return -1;
    }
    //noinspection UnnecessaryUnboxing
    return ((Byte) e).byteValue();
  }

  public static TextStyle applyTag(HtmlElement element, TextStyle style) {
    byte b = element.type;
    // The background is reset on every call, so the value passed in is not carried over unless the
    // style or bgcolor sets it again.
    style.backgroundColor = -1;
    if (element.style != null) {
      // CSS runs before the tag rules, so a tag rule wins for any field it sets, such as bold on
      // h1.
      style.applyStyle(element.style);
    }
    // b is an index into tagNames
    if (b == 0) {
      style.underline = true;
      // A link gets text color 254 when it has no style attribute, or when its style left the
      // color at 0.
      if (style.textColor == 0 || element.style == null) {
        style.textColor = 254;
      }
    } else if (b == 1) {
      style.italic = true;
    } else if (b == 2) {
      style.bold = true;
    } else if (b == 5) {
      style.size = 2;
    } else if (b == 7 || b == 4) {
    } else if (b == 11) {
      style.italic = true;
    } else if (b == 12) {
      style.spacing = 0;
    } else if (b == 14) {
      style.strikeThrough = true;
    } else if (b == 15) {
      style.italic = true;
    } else if (b == 17) {
    } else if (b == 20) {
      style.italic = true;
    } else if (b == 21) {
    } else if (b == 23) {
      style.size = 2;
      style.bold = true;
    } else if (b == 24) {
      style.size = 2;
      style.bold = true;
    } else if (b == 25) {
      style.size = 1;
      style.bold = true;
    } else if (b == 26) {
      style.size = 1;
      style.bold = true;
    } else if (b == 27) {
      style.size = 0;
      style.bold = true;
    } else if (b == 28) {
      // h6 explicitly turns bold off, unlike h1 to h5.
      style.size = 0;
      style.bold = false;
    } else if (b == 32) {
      style.italic = true;
    } else if (b == 35) {
      style.underline = true;
    } else if (b == 36) {
      style.spacing = 0;
    } else if (b == 52) {
      style.strikeThrough = true;
    } else if (b == 48) {
      style.spacing = 0;
    } else if (b == 49) {
      style.size = 0;
    } else if (b == 51) {
      style.strikeThrough = true;
    } else if (b == 53) {
      style.bold = true;
    } else if (b == 66) {
      style.spacing = 0;
    } else if (b == 67) {
      style.underline = true;
    } else if (b == 69) {
      style.italic = true;
    } else if (b == 41) {
      style.wrap = true;
    }
    // Element attributes are applied last and override both CSS and tag rules. A missing attribute
    // keeps the current color.
    style.textColor = HtmlElement.getIntAttr(element, 1,
        style.textColor);
    style.backgroundColor = HtmlElement.getIntAttr(element, 2,
        style.backgroundColor);
    return style;
  }
}
