package com.garvelia.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts and decrypts byte arrays with RSA and PKCS#1 v1.5 padding, rebuilding the key from hex
 * constants on every call. Neither method throws: any failure leaves the result null, which
 * decrypt also prints while encrypt stays silent.
 */
public class RSA {
    public static byte[] decrypt(byte[] sendData) {
        byte[] result = null;

        BigInteger privateKeyModulus = new BigInteger(
                ""
                , 16);
        BigInteger privateKeyExponent = new BigInteger(
                ""
                , 16);

        // The stored modulus and exponent are each turned into the values used by shifting right
        // 27 bits, which divides by 2^27 and drops the low bits, and then subtracting 201606.
        BigInteger modulus = privateKeyModulus.shiftRight(27).subtract(BigInteger.valueOf(201606L));
        BigInteger exponent = privateKeyExponent.shiftRight(27).subtract(BigInteger.valueOf(201606L));

        RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(rsaPrivateKeySpec);
            // PKCS#1 v1.5 decryption expects input exactly as long as the modulus in bytes and
            // strips the padding, so the result can be shorter.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            result = cipher.doFinal(sendData);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            System.out.println(e.toString());
        }
        return result;
    }

    public static byte[] encrypt(byte[] sendData) {
        byte[] result = null;

        BigInteger publicKeyModulus = new BigInteger(
                ""
                , 16);
        BigInteger publicKeyExponent = new BigInteger(
                ""
                , 16);

        // Only the modulus is transformed here; the public exponent is used exactly as parsed.
        BigInteger modulus = publicKeyModulus.shiftRight(27).subtract(BigInteger.valueOf(201606L));

        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicKeyExponent);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // With PKCS#1 v1.5, a key of k bytes accepts at most k - 11 bytes of input; longer
            // data throws here and the method returns null.
            result = cipher.doFinal(sendData);
        } catch (Exception e) {

        }

        return result;
    }
}
