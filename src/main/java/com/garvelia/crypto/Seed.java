/*
 * Encrypts and decrypts with SEED in CBC mode through BouncyCastle. Both public methods run the
 * same padded cipher through run, differ only in direction, and return null for any exception.
 */
package com.garvelia.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED-128 in CBC mode with PKCS#7 padding and a zero IV (BouncyCastle's SEED engine).
 */
public class Seed {

    private static byte[] run(boolean encrypt, byte[] data, byte[] key) throws Exception {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[16]));
        // getOutputSize can be larger than the real result, for instance on decryption, where the
        // padding length is known only after doFinal. For this reason the output is copied into an
        // array of exactly len bytes.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        // doFinal adds PKCS#7 padding on encrypt, so 20 bytes become 32 and 16 become 32. On
        // decrypt it checks and strips the padding, and throws when the padding is not valid.
        len += cipher.doFinal(out, len);
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }

    public static byte[] SeedEncryptCBC(byte[] data, byte[] key) {
        try {
            return run(true, data, key);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null when the data does not decrypt (wrong key or padding). */
    public static byte[] SeedDecryptCBC(byte[] data, byte[] key) {
        try {
            return run(false, data, key);
        } catch (Exception e) {
            return null;
        }
    }
}
