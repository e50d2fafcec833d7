package unnamed;

/**
 * The public-key step of the service's own login mechanisms.
 */
public final class Crypto {
    private Crypto() {
    }

    /**
     * Encrypts data with the server's RSA key: data ^ exponent mod modulus, as big-endian bytes as
     * long as the modulus.
     */
    public static byte[] digestResponse(byte[] data, BigNumber exponent, BigNumber modulus) {
        BigNumber result = new BigNumber(data).modPow(exponent, modulus);
        // The result is below the modulus, so it always fits in this length; leading zero bytes
        // are kept.
        return result.toByteArray((modulus.bitLength() + 7) / 8);
    }
}
