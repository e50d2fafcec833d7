/*
 * Decodes a byte array in 8-byte blocks with a 16-byte key. The key is split into four big-endian
 * words kept in static fields. Each block takes 32 rounds of add, shift and xor on two words, with
 * a running sum lowered by a fixed step per round. The output blocks are joined, and trailing zero
 * bytes of the last block are dropped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class XteaCipher {
  private static int key1;
  private static int key2;
  private static int key3;
  private static int key4;

  private static int encryptBlock(final byte[] src, final int srcOffs, final byte[] dst) {
    int cnt = 32;
    int sum = 0xc6ef3720;
    int v1 = readWord(src, srcOffs);
    int v2 = readWord(src, srcOffs + 4);
    int d1 = key1;
    int d2 = key2;
    int d3 = key3;
    int d4 = key4;
    while (cnt != 0) {
      v2 -= ((v1 << 4) + d3 ^ v1 + sum) ^ (v1 >>> 5) + d4;
      v1 -= ((v2 << 4) + d1 ^ v2 + sum) ^ (v2 >>> 5) + d2;
      cnt--;
      sum -= 0x9e3779b9;
    }
    writeWord(v1, dst, 0);
    writeWord(v2, dst, 4);
    return 8;
  }

  private static int readWord(final byte[] src, int offset) {
    // The first byte is not masked, because shifting it left by 24 pushes any sign-extension bits
    // out of the int.
    return (src[offset++] << 24) | ((src[offset++] & 0xff) << 16) |
          ((src[offset++] & 0xff) << 8) | (src[offset] & 0xff);
  }

  private static void writeWord(final int value, final byte[] dst, int offset) {
    dst[offset++] = (byte) (value >> 24);
    // The shift kind does not matter here, since the cast keeps only the low 8 bits.
    dst[offset++] = (byte) (value >>> 16);
    dst[offset++] = (byte) (value >>> 8);
    dst[offset] = (byte) value;
  }

  /**
   * The key must hold at least 16 bytes. The key words are static, and the method is synchronized
   * so concurrent calls cannot mix keys.
   */
  public static synchronized byte[] decode(final byte[] data, final byte[] keyBytes) {
    final byte[] key = keyBytes;
    key1 = readWord(key, 0);
    key2 = readWord(key, 4);
    key3 = readWord(key, 8);
    key4 = readWord(key, 12);
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Only whole blocks are decoded. A 20-byte input gives 2 blocks and ignores its last 4 bytes,
    // and an input under 8 bytes returns an empty array.
    final int blockCnt = data.length / 8;
    int l;
    byte[] buf = new byte[8];
    for (int i = 0; i < blockCnt; i++) {
      encryptBlock(data, i << 3, buf);
      // trailing zero padding is dropped from the last block
      if (i == blockCnt - 1) {
        l = 8;
        while (l > 0 && buf[l - 1] == 0) l--;
      } else {
        l = 8;
      }
      bos.write(buf, 0, l);
    }
    return bos.toByteArray();
  }
}
