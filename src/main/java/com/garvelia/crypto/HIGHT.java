/*
 * Decrypts HIGHT ciphertext in CBC mode. HIGHT_CBC_Decrypt expands the key into 128 round subkeys
 * once with subKeys, then runs each 8-byte block through decryptBlock and XORs the result with the
 * previous ciphertext block, or with the IV for the first block. decryptBlock also takes the raw
 * key because the whitening keys are key bytes themselves.
 */
package com.garvelia.crypto;

/**
 * HIGHT block cipher (64-bit block, 128-bit key, 32 rounds), decryption in CBC mode, written
 * from the cipher's public specification. Byte i of a block or key is the spec's P_i / MK_i.
 */
public class HIGHT {

    /**
     * Rotates an 8-bit value left by n, for n from 1 to 7. The mask drops the bits shifted past
     * bit 7, so rol(0x81, 1) is 0x03.
     */
    private static int rol(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xFF;
    }

    private static int f0(int x) {
        return rol(x, 1) ^ rol(x, 2) ^ rol(x, 7);
    }

    private static int f1(int x) {
        return rol(x, 3) ^ rol(x, 4) ^ rol(x, 6);
    }

    private static int[] subKeys(byte[] key) {
        int[] s = new int[134];
        int[] d = new int[128];
        s[1] = s[3] = s[4] = s[6] = 1;
        // With j = i - 1 this is s[j+7] = s[j+3] ^ s[j], a 7-bit LFSR started from the bits
        // 0,1,0,1,1,0,1. s has 134 entries because d[127] reads up to s[133].
        for (int i = 1; i < 128; i++)
            s[i + 6] = s[i + 2] ^ s[i - 1];
        // d[i] packs the seven bits s[i..i+6] with s[i] as bit 0, so d[0] = 2+8+16+64 = 90.
        for (int i = 0; i < 128; i++)
            for (int j = 0; j < 7; j++)
                d[i] |= s[i + j] << j;
        int[] sk = new int[128];
        // Subkey 16i+j adds d to key byte (j-i) mod 8, and subkey 16i+j+8 adds it to byte (j-i)
        // mod 8 + 8, both mod 256. The +8 inside keeps the index non-negative; for i = 1, j = 0
        // the bytes are key[7] and key[15].
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                sk[16 * i + j] = ((key[(j - i + 8) % 8] & 0xFF) + d[16 * i + j]) & 0xFF;
                sk[16 * i + j + 8] = ((key[(j - i + 8) % 8 + 8] & 0xFF) + d[16 * i + j + 8]) & 0xFF;
            }
        }
        return sk;
    }

    private static void decryptBlock(byte[] key, int[] sk, byte[] in, int off, byte[] out) {
        int[] x = new int[8];
        for (int i = 0; i < 8; i++)
            x[i] = in[off + i] & 0xFF;
        // final whitening (WK4..WK7 are MK0..MK3)
        x[0] = (x[0] - (key[0] & 0xFF)) & 0xFF;
        x[2] ^= key[1] & 0xFF;
        x[4] = (x[4] - (key[2] & 0xFF)) & 0xFF;
        x[6] ^= key[3] & 0xFF;
        // last round has no rotation
        x[1] = (x[1] - (f1(x[0]) ^ sk[124])) & 0xFF;
        x[3] ^= (f0(x[2]) + sk[125]) & 0xFF;
        x[5] = (x[5] - (f1(x[4]) ^ sk[126])) & 0xFF;
        x[7] ^= (f0(x[6]) + sk[127]) & 0xFF;
        // Each round i, from 30 down to 0, undoes the byte rotation (y[2k] takes x[2k+1]) and then
        // strips subkeys sk[4i..4i+3]. y[6] must be set before y[7], and y[0] before y[1], because
        // the odd bytes are computed from them.
        for (int i = 30; i >= 0; i--) {
            int[] y = new int[8];
            y[0] = x[1];
            y[2] = x[3];
            y[4] = x[5];
            y[6] = x[7];
            y[7] = x[0] ^ ((f0(y[6]) + sk[4 * i + 3]) & 0xFF);
            y[1] = (x[2] - (f1(y[0]) ^ sk[4 * i])) & 0xFF;
            y[3] = x[4] ^ ((f0(y[2]) + sk[4 * i + 1]) & 0xFF);
            y[5] = (x[6] - (f1(y[4]) ^ sk[4 * i + 2])) & 0xFF;
            x = y;
        }
        // initial whitening (WK0..WK3 are MK12..MK15)
        x[0] = (x[0] - (key[12] & 0xFF)) & 0xFF;
        x[2] ^= key[13] & 0xFF;
        x[4] = (x[4] - (key[14] & 0xFF)) & 0xFF;
        x[6] ^= key[15] & 0xFF;
        for (int i = 0; i < 8; i++)
            out[i] = (byte) x[i];
    }

    /** CBC decryption of data[off..off+len) (whole blocks) with a 16-byte key and 8-byte IV. */
    public static byte[] HIGHT_CBC_Decrypt(byte[] key, byte[] iv, byte[] data, int off, int len) {
        int[] sk = subKeys(key);
        // Bytes past the last whole block are dropped, so a len of 20 gives 16 output bytes.
        byte[] out = new byte[len - len % 8];
        byte[] prev = iv.clone();
        byte[] block = new byte[8];
        for (int pos = 0; pos + 8 <= len; pos += 8) {
            decryptBlock(key, sk, data, off + pos, block);
            for (int i = 0; i < 8; i++)
                out[pos + i] = (byte) (block[i] ^ prev[i]);
            // The ciphertext block just decrypted becomes the chaining value for the next block.
            // It is read from data, which this method never writes.
            System.arraycopy(data, off + pos, prev, 0, 8);
        }
        return out;
    }
}
