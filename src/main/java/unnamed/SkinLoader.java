/*
 * Loads one skin's color table from the /skins resource and serves colors from it. The resource
 * starts with four ints (skin count, format version, rows, columns), then one UTF name per skin,
 * then one block of rows by columns ints per skin. loadSkin skips the earlier blocks and keeps the
 * chosen one; getSkinColorAt reads column 0 of a row.
 */
package unnamed;

import java.io.DataInputStream;

public class SkinLoader {
  private static int skinCount = 0;
  private static int formatVersion = 0;
  private static String[] skinNames = null;
  private static int[][] skinPixels;

  // =========================================================================
  public static void loadSkin(int skinIndex) {
    DataInputStream in = null;
    try {
      in = new DataInputStream( SkinLoader.class.getResourceAsStream("/skins") );

      int skinCount = in.readInt();
      int version = in.readInt();
      int height = in.readInt();
      int width = in.readInt();

      int[][] pixels = new int[height][width];
      String[] skinNames = new String[skinCount];

      for (int i = 0; i < skinCount; ++i) {
        skinNames[i] = in.readUTF();
      }

      int skinSize = height * width;
      // Skips skinIndex whole blocks: index 2 of a 10 by 4 table skips 80 ints.
      for (int i = 0; i < skinIndex; ++i) {
        for (int j = 0; j < skinSize; ++j) {
          in.readInt();
        }
      }

      for (int i = 0; i < height; ++i) {
        for (int j = 0; j < width; ++j) {
          pixels[i][j] = in.readInt();
        }
      }

      // The statics change only after the whole read succeeds, so any exception keeps the previous
      // skin.
      SkinLoader.skinCount = skinCount;
      SkinLoader.formatVersion = version;
      SkinLoader.skinNames = skinNames;
      SkinLoader.skinPixels = pixels;
    } catch (Exception e) {
    } finally {
      try {
        in.close();
      } catch (Exception e) {
      }
    }
  }

  // =========================================================================
  public static int getSkinColorAt(int index) {
    // Needs a successful loadSkin first, since skinPixels starts null.
    return skinPixels[index][0];
  }

  // =========================================================================
  public static int getSkinColor(int index, int column) {
    return skinPixels[index][column];
  }

  // =========================================================================
  public static int getSkinCount() {
    return skinCount;
  }

  // =========================================================================
  public static int getFormatVersion() {
    return formatVersion;
  }

  // =========================================================================
  public static String[] getSkinNames() {
    return skinNames;
  }
}
