/*
 * Creates MIDP fonts on first request and caches each in its own static field, so later calls
 * return the same Font object. The two default getters pass Font.SIZE_SMALL, while the others pass
 * the small, medium and large size fields. Those fields all start at 8, the value of
 * Font.SIZE_SMALL, so every font here starts at the small size and differs only in style.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontCache {
  /**
   * Size arguments for Font.getFont; a change affects only fonts not yet created.
   */
  private static int          smallSize  = 8;
  private static int          mediumSize = 8;
  private static int          largeSize  = 8;

  private static Font smallPlainFont;
  private static Font smallBoldFont;
  private static Font mediumPlainFont;
  private static Font mediumBoldFont;
  private static Font largePlainFont;
  private static Font defaultBoldFont;
  private static Font defaultPlainFont;
  /**
   * Cache for getStyledFont with neither flag, kept in a field separate from mediumPlainFont
   * although built with the same parameters.
   */
  private static Font styledPlainFont;
  private static Font boldMediumFont;
  private static Font italicMediumFont;
  private static Font boldItalicMediumFont;

  // =========================================================================
  public static Font getSmallPlainFont() {
    if (smallPlainFont == null) {
      smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, smallSize);
    }
    return smallPlainFont;
  }

  // =========================================================================
  public static Font getSmallBoldFont() {
    if (smallBoldFont == null) {
      smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallSize);
    }
    return smallBoldFont;
  }

  // =========================================================================
  public static Font getMediumPlainFont() {
    if (mediumPlainFont == null) {
      mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, mediumSize);
    }
    return mediumPlainFont;
  }

  // =========================================================================
  public static Font getMediumBoldFont() {
    if (mediumBoldFont == null) {
      mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, mediumSize);
    }
    return mediumBoldFont;
  }

  // =========================================================================
  public static Font getLargePlainFont() {
    if (largePlainFont == null) {
      largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeSize);
    }
    return largePlainFont;
  }

  // =========================================================================
  public static Font getDefaultPlainFont() {
    // Its height sets CommandList row heights and CommandMenu.getBarHeight, while paintSoftKeys
    // draws with the bold default.
    if (defaultPlainFont == null)
      defaultPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    return defaultPlainFont;
  }

  // =========================================================================
  public static Font getDefaultBoldFont() {
    if (defaultBoldFont == null)
      defaultBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    return defaultBoldFont;
  }

  // =========================================================================
  public static Font getStyledFont(boolean bold, boolean italic) {
    // Bold and italic combine into one style mask; bold alone returns the object cached by
    // getBoldMediumFont.
    if (bold && italic) {
      if (boldItalicMediumFont == null) {
        boldItalicMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD|Font.STYLE_ITALIC, mediumSize);
      }
      return boldItalicMediumFont;

    } else if (bold) {
      return getBoldMediumFont();

    } else if (italic) {
      if (italicMediumFont == null) {
        italicMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, mediumSize);
      }
      return italicMediumFont;

    } else {
      if (styledPlainFont == null) {
        styledPlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, mediumSize);
      }
      return styledPlainFont;
    }
  }

  // =========================================================================
  public static Font getBoldMediumFont() {
    if (boldMediumFont == null) {
      boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, mediumSize);
    }
    return boldMediumFont;
  }
}
