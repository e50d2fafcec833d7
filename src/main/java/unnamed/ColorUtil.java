/*
 * Small color helpers: remapColor replaces the three RGB values in its switch with substitutes and
 * returns any other value unchanged, and toPaddedHex returns the last six characters of the
 * zero-padded lowercase hex form.
 */
package unnamed;

public final class ColorUtil {
  public static int defaultColor = 0x999999;

  // =========================================================================
  public static int remapColor(int color) {
    switch (color) {
    // dark blue: brighter blue
    case 0x0000b0:  return 0x0060ff;

    // dark green: brighter green
    case 0x006000:  return 0x00c040;

    // dark red: orange
    case 0xB00000:  return 0xff4000;
    default: return color;
    }
  }

  // =========================================================================
  public static String toPaddedHex(int color) {
    // Example: 0xff gives "000000ff", which is cut to "0000ff".
    String padded = "000000" + Integer.toString(color, 16);
    return padded.substring(padded.length() - 6);
  }
}
