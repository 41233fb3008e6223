/*
 * Implements the ChaCha20 stream cipher with a 32-byte key, a 12-byte nonce and a 32-bit block
 * counter. It produces keystream 64 bytes at a time and XORs it into caller buffers, so the same
 * call both encrypts and decrypts. block() turns the state array into ks and bumps the counter,
 * and ksPos marks how much of ks is used. xorStream and skip share that position, so skipping n
 * bytes leaves the cipher exactly where reading n bytes would.
 */
package app.ui;

public final class ChaChaCipher {

    /**
     * Input words: 0–3 are fixed constants, 4–11 the key, 12 the block counter and 13–15 the
     * nonce.
     */
    private final int[] s = new int[16];
    private final byte[] ks = new byte[64];
    /**
     * Bytes of ks already consumed; 64 means the block is spent, so the first xorStream or skip
     * call generates block 0.
     */
    private int ksPos = 64;

    /**
     * Reads the first 32 bytes of key32 and the first 12 of nonce12 as little-endian words; any
     * extra bytes are ignored.
     */
    ChaChaCipher(byte[] key32, byte[] nonce12) {
        s[0] = 0x61707865;
        s[1] = 0x3320646E;
        s[2] = 0x79622D32;
        s[3] = 0x6B206574;
        for (int i = 0; i < 8; i++) s[4 + i] = PackKeys.readIntLe(key32, i * 4);
        s[12] = 0;
        s[13] = PackKeys.readIntLe(nonce12, 0);
        s[14] = PackKeys.readIntLe(nonce12, 4);
        s[15] = PackKeys.readIntLe(nonce12, 8);
    }

    private static int rotl(int v, int n) {
        // Left rotation; valid for n in 1..31, which covers the 16, 12, 8 and 7 used below.
        return (v << n) | (v >>> (32 - n));
    }

    private void block() {
        int x0 = s[0], x1 = s[1], x2 = s[2], x3 = s[3];
        int x4 = s[4], x5 = s[5], x6 = s[6], x7 = s[7];
        int x8 = s[8], x9 = s[9], x10 = s[10], x11 = s[11];
        int x12 = s[12], x13 = s[13], x14 = s[14], x15 = s[15];

        // Ten passes of column plus diagonal quarter-rounds make the 20 rounds, done on locals so
        // s keeps the untouched input.
        for (int i = 0; i < 10; i++) {
            // Column rounds
            x0 += x4; x12 ^= x0; x12 = rotl(x12, 16);
            x8 += x12; x4 ^= x8; x4 = rotl(x4, 12);
            x0 += x4; x12 ^= x0; x12 = rotl(x12, 8);
            x8 += x12; x4 ^= x8; x4 = rotl(x4, 7);

            x1 += x5; x13 ^= x1; x13 = rotl(x13, 16);
            x9 += x13; x5 ^= x9; x5 = rotl(x5, 12);
            x1 += x5; x13 ^= x1; x13 = rotl(x13, 8);
            x9 += x13; x5 ^= x9; x5 = rotl(x5, 7);

            x2 += x6; x14 ^= x2; x14 = rotl(x14, 16);
            x10 += x14; x6 ^= x10; x6 = rotl(x6, 12);
            x2 += x6; x14 ^= x2; x14 = rotl(x14, 8);
            x10 += x14; x6 ^= x10; x6 = rotl(x6, 7);

            x3 += x7; x15 ^= x3; x15 = rotl(x15, 16);
            x11 += x15; x7 ^= x11; x7 = rotl(x7, 12);
            x3 += x7; x15 ^= x3; x15 = rotl(x15, 8);
            x11 += x15; x7 ^= x11; x7 = rotl(x7, 7);

            // Diagonal rounds
            x0 += x5; x15 ^= x0; x15 = rotl(x15, 16);
            x10 += x15; x5 ^= x10; x5 = rotl(x5, 12);
            x0 += x5; x15 ^= x0; x15 = rotl(x15, 8);
            x10 += x15; x5 ^= x10; x5 = rotl(x5, 7);

            x1 += x6; x12 ^= x1; x12 = rotl(x12, 16);
            x11 += x12; x6 ^= x11; x6 = rotl(x6, 12);
            x1 += x6; x12 ^= x1; x12 = rotl(x12, 8);
            x11 += x12; x6 ^= x11; x6 = rotl(x6, 7);

            x2 += x7; x13 ^= x2; x13 = rotl(x13, 16);
            x8 += x13; x7 ^= x8; x7 = rotl(x7, 12);
            x2 += x7; x13 ^= x2; x13 = rotl(x13, 8);
            x8 += x13; x7 ^= x8; x7 = rotl(x7, 7);

            x3 += x4; x14 ^= x3; x14 = rotl(x14, 16);
            x9 += x14; x4 ^= x9; x4 = rotl(x4, 12);
            x3 += x4; x14 ^= x3; x14 = rotl(x14, 8);
            x9 += x14; x4 ^= x9; x4 = rotl(x4, 7);
        }

        // Each original word is added back before the 64 output bytes are written little-endian.
        PackKeys.writeIntLe(ks,  0, x0 + s[0]);    PackKeys.writeIntLe(ks,  4, x1 + s[1]);
        PackKeys.writeIntLe(ks,  8, x2 + s[2]);    PackKeys.writeIntLe(ks, 12, x3 + s[3]);
        PackKeys.writeIntLe(ks, 16, x4 + s[4]);    PackKeys.writeIntLe(ks, 20, x5 + s[5]);
        PackKeys.writeIntLe(ks, 24, x6 + s[6]);    PackKeys.writeIntLe(ks, 28, x7 + s[7]);
        PackKeys.writeIntLe(ks, 32, x8 + s[8]);    PackKeys.writeIntLe(ks, 36, x9 + s[9]);
        PackKeys.writeIntLe(ks, 40, x10 + s[10]); PackKeys.writeIntLe(ks, 44, x11 + s[11]);
        PackKeys.writeIntLe(ks, 48, x12 + s[12]); PackKeys.writeIntLe(ks, 52, x13 + s[13]);
        PackKeys.writeIntLe(ks, 56, x14 + s[14]); PackKeys.writeIntLe(ks, 60, x15 + s[15]);

        // Next block uses the next counter value; being an int, it wraps after 2^32 blocks.
        s[12]++;
    }

    public void skip(long bytes) {
        // Example: with ksPos 60 and bytes 10, it uses 4, generates a block, then leaves ksPos at
        // 6. Zero or negative counts do nothing.
        while (bytes > 0) {
            if (ksPos == 64) {
                block();
                ksPos = 0;
            }
            int chunk = (int) Math.min(64 - ksPos, bytes);
            ksPos += chunk;
            bytes -= chunk;
        }
    }

    public void xorStream(byte[] buf, int off, int len) {
        int end = off + len;
        while (off < end) {
            if (ksPos == 64) {
                block();
                ksPos = 0;
            }
            // Bounded by both what remains of the block and what remains of the buffer, so one
            // block can span several calls.
            int chunk = Math.min(64 - ksPos, end - off);
            for (int k = 0; k < chunk; k++) {
                buf[off + k] ^= ks[ksPos + k];
            }
            off += chunk;
            ksPos += chunk;
        }
    }
}
