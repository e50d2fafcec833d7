/*
 * Holds an unsigned integer as little-endian 32-bit words and computes modular powers with
 * Montgomery multiplication. modPow reduces the base and builds the Montgomery constants with
 * shiftIn, compare and subtract, then squares and multiplies through montMul. The two constructors
 * and toByteArray convert to and from digit strings and big-endian bytes.
 */
package unnamed;

/**
 * A non-negative integer of any size, with just the arithmetic the login challenge needs:
 * parsing, modular exponentiation (odd moduli, as RSA's) and conversion to bytes.
 */
public final class BigNumber {
    /** 32-bit words, least significant first. */
    private final int[] words;

    private BigNumber(int[] words) {
        this.words = words;
    }

    /** Parses digits in the given radix, e.g. hex with radix 16. */
    public BigNumber(String digits, int radix) {
        // Allows four bits per digit plus one spare word: 8 hex digits give 8*4/32+1 = 2 words.
        int[] w = new int[digits.length() * 4 / 32 + 1];
        for (int i = 0; i < digits.length(); i++) {
            int d = Character.digit(digits.charAt(i), radix);
            if (d < 0) {
                throw new NumberFormatException(digits);
            }
            // Multiplies the whole number by radix and adds the digit, carrying in a long;
            // (2^32-1)*radix plus the carry fits in 64 bits.
            long carry = d;
            for (int j = 0; j < w.length; j++) {
                carry += (w[j] & 0xffffffffL) * radix;
                w[j] = (int) carry;
                carry >>>= 32;
            }
        }
        words = w;
    }

    /** Reads unsigned big-endian bytes. */
    public BigNumber(byte[] bytes) {
        int[] w = new int[(bytes.length + 3) / 4];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i counts from the least significant end and lands in word i/4 at bit (i%4)*8,
            // so {1,2,3,4,5} gives w[0]=0x02030405, w[1]=1.
            int pos = bytes.length - 1 - i;
            w[i / 4] |= (bytes[pos] & 0xff) << ((i % 4) * 8);
        }
        words = w;
    }

    public final int bitLength() {
        for (int i = words.length - 1; i >= 0; i--) {
            if (words[i] != 0) {
                int n = 32;
                // Counts down from bit 31 to the highest set bit; words[1]=1 gives 32+1 = 33.
                while ((words[i] & (1 << (n - 1))) == 0) {
                    n--;
                }
                return i * 32 + n;
            }
        }
        return 0;
    }

    private boolean testBit(int bit) {
        return (words[bit >>> 5] & (1 << (bit & 31))) != 0;
    }

    /** Unsigned big-endian bytes, left-padded with zeros to length. */
    public final byte[] toByteArray(int length) {
        byte[] out = new byte[length];
        // Only the low length bytes are written; missing words leave leading zeros.
        for (int i = 0; i < length && i / 4 < words.length; i++) {
            out[length - 1 - i] = (byte) (words[i / 4] >>> ((i % 4) * 8));
        }
        return out;
    }

    /** r = (2r + bit) mod m, for r < m; r and m have n words. */
    private static void shiftIn(int[] r, int bit, int[] m, int n) {
        int carry = bit;
        for (int j = 0; j < n; j++) {
            int top = r[j] >>> 31;
            r[j] = (r[j] << 1) | carry;
            carry = top;
        }
        // Since r < m, 2r+bit < 2m, so one subtraction restores r < m; a carry out of the top word
        // means 2r+bit already exceeds m, and subtract's wrap-around gives the right value.
        if (carry != 0 || compare(r, m, n) >= 0) {
            subtract(r, m, n);
        }
    }

    private static int compare(int[] a, int[] b, int n) {
        for (int j = n - 1; j >= 0; j--) {
            if (a[j] != b[j]) {
                return (a[j] & 0xffffffffL) < (b[j] & 0xffffffffL) ? -1 : 1;
            }
        }
        return 0;
    }

    private static void subtract(int[] a, int[] b, int n) {
        long borrow = 0;
        for (int j = 0; j < n; j++) {
            long d = (a[j] & 0xffffffffL) - (b[j] & 0xffffffffL) - borrow;
            a[j] = (int) d;
            // The final borrow is dropped, so the difference is taken modulo 2^(32n).
            borrow = d < 0 ? 1 : 0;
        }
    }

    /** Montgomery product a * b / 2^(32n) mod m; mInv is -1/m mod 2^32. */
    private static int[] montMul(int[] a, int[] b, int[] m, int n, int mInv) {
        int[] t = new int[n + 2];
        for (int i = 0; i < n; i++) {
            long bi = b[i] & 0xffffffffL;
            long c = 0;
            for (int j = 0; j < n; j++) {
                c += (t[j] & 0xffffffffL) + (a[j] & 0xffffffffL) * bi;
                t[j] = (int) c;
                c >>>= 32;
            }
            c += t[n] & 0xffffffffL;
            t[n] = (int) c;
            t[n + 1] = (int) (c >>> 32);

            // q makes t + q*m divisible by 2^32, because mInv is -1/m mod 2^32; the zero low word
            // is dropped by shifting t down one word.
            long q = (t[0] * mInv) & 0xffffffffL;
            c = ((t[0] & 0xffffffffL) + q * (m[0] & 0xffffffffL)) >>> 32;
            for (int j = 1; j < n; j++) {
                c += (t[j] & 0xffffffffL) + q * (m[j] & 0xffffffffL);
                t[j - 1] = (int) c;
                c >>>= 32;
            }
            c += t[n] & 0xffffffffL;
            t[n - 1] = (int) c;
            t[n] = t[n + 1] + (int) (c >>> 32);
        }
        int[] r = new int[n];
        System.arraycopy(t, 0, r, 0, n);
        // After n steps t < 2m, so one subtraction suffices.
        if (t[n] != 0 || compare(r, m, n) >= 0) {
            subtract(r, m, n);
        }
        return r;
    }

    /** this ^ exponent mod modulus; the modulus must be odd. */
    public final BigNumber modPow(BigNumber exponent, BigNumber modulus) {
        int n = (modulus.bitLength() + 31) / 32;
        // Montgomery reduction needs m odd, hence invertible modulo 2^32.
        if (n == 0 || (modulus.words[0] & 1) == 0) {
            throw new ArithmeticException("modulus");
        }
        int[] m = new int[n];
        System.arraycopy(modulus.words, 0, m, 0, n);

        // -1/m mod 2^32 by Newton's iteration.
        int inv = m[0];
        // An odd m[0] is its own inverse modulo 8; each step doubles the correct low bits, so five
        // steps exceed 32.
        for (int i = 0; i < 5; i++) {
            inv *= 2 - m[0] * inv;
        }
        int mInv = -inv;

        // 2^(64n) mod m, the factor that takes numbers into Montgomery form.
        int[] r2 = new int[n];
        // Starts from 1 and doubles it 64n times modulo m.
        shiftIn(r2, 1, m, n);
        for (int i = 0; i < 64 * n; i++) {
            shiftIn(r2, 0, m, n);
        }
        int[] base = new int[n];
        // Shifts this in bit by bit from the top, reducing it below m.
        for (int bit = bitLength() - 1; bit >= 0; bit--) {
            shiftIn(base, testBit(bit) ? 1 : 0, m, n);
        }
        int[] one = new int[n];
        one[0] = 1;

        base = montMul(base, r2, m, n, mInv);
        // R mod m with R = 2^(32n) is 1 in Montgomery form; a zero exponent returns it unchanged.
        int[] result = montMul(one, r2, m, n, mInv);
        // Square-and-multiply from the top bit: exponent 5 (101) yields b, b^2, b^4*b.
        for (int bit = exponent.bitLength() - 1; bit >= 0; bit--) {
            result = montMul(result, result, m, n, mInv);
            if (exponent.testBit(bit)) {
                result = montMul(result, base, m, n, mInv);
            }
        }
        // Multiplying by plain 1 divides by R, converting back to an ordinary value.
        return new BigNumber(montMul(result, one, m, n, mInv));
    }
}
