/*
 * Encrypts and decrypts with single DES through the JCE, taking the block mode and padding from
 * Common's enums, and builds keys from entries of a static string table. Each cipher call makes a
 * fresh key and Cipher, so the class holds no state beyond the table. Every JCE exception reaches
 * the caller unchanged, even though no method declares it.
 */
package com.garvelia.crypto;

import com.garvelia.util.Util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
    private static final String[] keyTable = {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
    };

    private static byte[] doCipher(byte[] rawData, byte[] key, Common.BlockMode blockMode, Common.Padding paddingMode, int opmode) {
        byte[] result = null;
        DESKeySpec desKeySpec = null;
        SecretKey key2 = null;
        try {
            desKeySpec = new DESKeySpec(key);
            // DESKeySpec uses the first 8 bytes of key and throws when fewer are given; the DES
            // key factory turns that spec into a SecretKey.
            key2 = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);
            // The transformation name is the block-mode string followed directly by the padding
            // string.
            Cipher cipher = Cipher.getInstance(String.valueOf("") + blockMode.getString() + "" + paddingMode.getString());
            cipher.init(opmode, key2);
            result = cipher.doFinal(rawData);
        } catch (Throwable e) {
            // Returning RuntimeException lets this line be a throw statement, so the compiler sees
            // the method end here; the original Throwable, checked or not, is what actually
            // propagates.
            throw sneakyThrow(e);
        }
        return result;
    }

    public static byte[] decrypt(byte[] encryptedData, byte[] key, Common.BlockMode blockMode, Common.Padding paddingMode) {
        return doCipher(encryptedData, key, blockMode, paddingMode, Cipher.DECRYPT_MODE);
    }

    public static byte[] encrypt(byte[] encryptedData, byte[] key, Common.BlockMode blockMode, Common.Padding paddingMode) {
        return doCipher(encryptedData, key, blockMode, paddingMode, Cipher.ENCRYPT_MODE);
    }

    public static byte[] getKey(int index) {
        // Only the upper bound is checked; an index at or past the table length returns null.
        if (index < getNumberOfKey()) {
            // split("") yields one string per character, and each must parse as a decimal integer
            // or parseInt throws NumberFormatException.
            String[] keyTemp = keyTable[index].split("");
            String key = "";
            int[] tempInt = new int[keyTemp.length];
            char[] tempChar = new char[keyTemp.length];
            for (int i = 0; i < keyTemp.length; i++) {
                tempInt[i] = Integer.parseInt(keyTemp[i]);
                // Each parsed value is shifted right by two bits and taken as a character code,
                // and the joined characters form the hex string passed to Util.hexStringToBytes.
                tempChar[i] = (char) (tempInt[i] >> 2);
                key += tempChar[i];
            }
            return Util.hexStringToBytes(key);
        }
        return null;
    }

    public static int getNumberOfKey() {
        return keyTable.length;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
