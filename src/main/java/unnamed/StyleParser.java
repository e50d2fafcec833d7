package unnamed;

public final class StyleParser implements ResultCallback {
  private String message;

  StyleParser(String message) {
    this.message = message;
  }

  public final void accept(Object result) {
    // The built string is discarded; only the fetch has an effect.
    new StringBuffer().append("sent log ").append(message);
    HttpClient http = new HttpClient();
    http.fetch(message);
  }

  public StyleParser() {
  }

  /**
   * Applies the CSS declarations of a style attribute to the given text style.
   * 
   * @param ts
   * @param style
   * @return modified style
   */
  public static TextStyle applyStyle(TextStyle ts,
      String style) {
    String[] parts = WapTextUtils.splitString(
        style, ";");
    for (int i = 0; i < parts.length; i++) {
      String pn = parts[i];
      String pv = extractValue(pn);
      if (pn.startsWith("color")) {
        int c = 0;
        try {
          c = HtmlDocument.parseColor(pv);
        } catch (Exception ignored) {
        }
        // TagTable reads these same textColor and backgroundColor fields.
        ts.textColor = c;
      } else if ((pn.startsWith("background-color") == true) || (pn.startsWith("background:") == true)) {
        try {
          ts.backgroundColor = HtmlDocument.parseColor(pv);
        } catch (Exception ignored) {
        }
      } else if (pn.startsWith("text-decoration") == true) {
        if (pv.indexOf("underline") != -1) {
          ts.underline = true;
        }
        if (pv.indexOf("line-through") != -1) {
          ts.strikeThrough = true;
        }
      }

      // parsing width and height
      // Width, height and nowrap are parsed from the whole style string, so they are recomputed on
      // every loop pass.
      ts.width = parseLength(style, "width");
      ts.height = parseLength(style, "height");
      ts.wrap = style.indexOf("nowrap") >= 0;
    }

    return ts;
  }

  private static int parseLength(String style, String param) {
    int length = 0;
    if (style != null && style.length() > 0) {
      String[] parts = WapTextUtils.splitString(
          style, ";");
      for (int i = 0; i < parts.length; i++) {
        String pn = parts[i];
        if (pn.startsWith(param)) {
          String pv = extractValue(pn);
          int val = 0;
          int idx = pv.indexOf("px");
          // idx > 0 requires a number before the unit; "px" alone yields 0.
          if (idx > 0) {
            val = HtmlDocument.parseIntOr(pv.substring(0, idx), 0);
          } else {
            idx = pv.indexOf("mm");
            if (idx > 0) {
              // mm becomes 240/33 of the value, e.g. 33mm gives 240 and 10cm gives 727.
              val = HtmlDocument.parseIntOr(pv.substring(0, idx), 0) * 240 / 33;
            } else {
              idx = pv.indexOf("cm");
              if (idx > 0) {
                val = HtmlDocument.parseIntOr(pv.substring(0, idx), 0) * 2400 / 33;
              } else {
                idx = pv.indexOf("pt");
                if (idx > 0) {
                  // pt scales by 240/94, so 94pt gives 240.
                  val = HtmlDocument.parseIntOr(pv.substring(0, idx), 0) * 240 / 94;
                }
              }
            }
          }
          // Only positive values are kept, and a later matching declaration overrides an earlier
          // one.
          if (val > 0) {
            length = val;
          }
        }
      }
    }
    return length;
  }

  // returns the trimmed text after the first ':' of a declaration
  private static String extractValue(String pn) {
    // Without a colon, indexOf returns -1 and the whole declaration is returned trimmed.
    return pn.substring(pn.indexOf(":") + 1).trim();
  }
}
