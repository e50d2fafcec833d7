package unnamed;

/**
 * A SHA-1 hash in progress: the caller sets the initial chaining values in hash, clears count and
 * blockPos and gives digest its 20 bytes; process() pads the input and writes the hash to digest.
 */
public final class Sha1State {
    /**
     * The caller must fill these five chaining values before the first byte is fed.
     */
    public final int[] hash = new int[5];
    /** Bytes fed so far. */
    public long count;
    public byte[] digest;
    /** Bytes waiting in block. */
    public int blockPos;
    private final byte[] block = new byte[64];
    private final int[] w = new int[80];

    /**
     * The block is compressed as soon as it holds 64 bytes, so blockPos stays within 0..63 between
     * calls.
     */
    private void updateByte(byte b) {
        block[blockPos++] = b;
        count++;
        if (blockPos == 64) {
            compress();
            blockPos = 0;
        }
    }

    /** Feeds the 8 bytes of value, most significant first. */
    public final void update(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            updateByte((byte) (value >>> shift));
        }
    }

    /** Pads the input with its bit length and writes the final hash to digest. */
    public final void process() {
        // The bit length is taken before padding, because the padding bytes also pass through
        // updateByte and raise count. Call process once per hash.
        long bits = count << 3;
        updateByte((byte) 0x80);
        // The length must fill bytes 56..63. If the 0x80 byte lands past byte 55, this pads
        // through the end of that block and into a new one.
        while (blockPos != 56) {
            updateByte((byte) 0);
        }
        update(bits);
        // Each word is written most significant byte first, 4 bytes per word, 20 in all.
        for (int i = 0; i < 5; i++) {
            int h = hash[i];
            digest[i * 4] = (byte) (h >>> 24);
            digest[i * 4 + 1] = (byte) (h >>> 16);
            digest[i * 4 + 2] = (byte) (h >>> 8);
            digest[i * 4 + 3] = (byte) h;
        }
    }

    private void compress() {
        for (int i = 0; i < 16; i++) {
            w[i] = ((block[i * 4] & 0xff) << 24) | ((block[i * 4 + 1] & 0xff) << 16)
                    | ((block[i * 4 + 2] & 0xff) << 8) | (block[i * 4 + 3] & 0xff);
        }
        for (int i = 16; i < 80; i++) {
            // Expands the 16 message words to 80, rotating each left by 1.
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (x << 1) | (x >>> 31);
        }
        int a = hash[0], b = hash[1], c = hash[2], d = hash[3], e = hash[4];
        for (int i = 0; i < 80; i++) {
            int f, k;
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5a827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8f1bbcdc;
            } else {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }
            // The int additions wrap modulo 2^32, which is the arithmetic SHA-1 relies on.
            int t = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        hash[0] += a;
        hash[1] += b;
        hash[2] += c;
        hash[3] += d;
        hash[4] += e;
    }
}
