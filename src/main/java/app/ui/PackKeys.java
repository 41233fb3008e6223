/*
 * Supplies the little-endian word helpers ChaChaCipher uses and builds one cipher per file. The
 * key comes from deriveKey, computed once and cached, and the nonce from the first 12 bytes of the
 * SHA-256 of the file's normalized path.
 */
package app.ui;

public final class PackKeys {

    // Masked key words, unmasked and hashed in deriveKey().
    private static final int[] keyWords = { 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
    private static byte[] cachedKey;

    /**
     * Example: bytes 01 02 03 04 read as 0x04030201.
     */
    static int readIntLe(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off+1] & 0xFF) << 8)
        | ((b[off+2] & 0xFF) << 16) | ((b[off+3] & 0xFF) << 24);
    }

    static void writeIntLe(byte[] b, int off, int value) {
        b[off] = (byte) value;
        b[off+1] = (byte) (value >>> 8);
        b[off+2] = (byte) (value >>> 16);
        b[off+3] = (byte) (value >>> 24);
    }

    public static boolean isEncrypted(String relativePath) {
        return false;
    }

    private static byte[] deriveKey() {
        if (cachedKey != null) {
            return cachedKey;
        }
        byte[] k = new byte[keyWords.length * 4];
        for (int i = 0; i < keyWords.length; i++) {
            // Each word is XORed with a mask that depends on its index and stored little-endian;
            // the resulting bytes are then hashed into the key.
            int w = keyWords[i] ^ (0x9E3779B9 * i + 0x5A3C7E11);
            k[i*4] = (byte) w;
            k[i*4+1] = (byte) (w >>> 8);
            k[i*4+2] = (byte) (w >>> 16);
            k[i*4+3] = (byte) (w >>> 24);
        }
        return cachedKey = sha256(k);
    }

    private static byte[] sha256(byte[] in) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public static ChaChaCipher createCipher(String relativePath) {
        String norm = relativePath.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        return new ChaChaCipher(deriveKey(),
                sha256(norm.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
