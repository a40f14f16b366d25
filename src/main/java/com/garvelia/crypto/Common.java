/*
 * Pads and unpads byte arrays to cipher block sizes, and names the block modes and padding schemes
 * that the DES code puts together into a Cipher transformation. Padding.getSize gives the block
 * length that both PKCS helpers use, and only PKCS5 and PKCS7 have a nonzero size.
 */
package com.garvelia.crypto;

import com.garvelia.util.Util;

public class Common {

    public static byte[] addPKCSPadding(byte[] sendData, Padding padding) {
        // The result is always from 1 to size, never 0: with size 8, 13 bytes give 13 % 8 = 5 and
        // 3 padding bytes, while 16 bytes give a full extra block of 8. A size of 0 (NONE, PKCS1)
        // makes the modulo throw ArithmeticException.
        int paddingSize = padding.getSize() - (sendData.length % padding.getSize());
        byte[] tmp = Util.intToByte(paddingSize);
        byte[] paddingData = new byte[paddingSize];
        for (int i = 0; i < paddingSize; i++) {
            // Each padding byte is element 3 of the array Util.intToByte returns for the count.
            paddingData[i] = tmp[3];
        }

        byte[] outdata = new byte[sendData.length + paddingSize];
        System.arraycopy(sendData, 0, outdata, 0, sendData.length);
        System.arraycopy(paddingData, 0, outdata, sendData.length, paddingData.length);
        return outdata;
    }

    public static byte[] addPadding(byte[] sendData, int padding, byte value) {
        // Same rule as the PKCS case but with a fill value the caller chooses; padding must be
        // nonzero or the modulo throws.
        int paddingSize = padding - (sendData.length % padding);
        byte[] paddingData = new byte[paddingSize];
        for (int i = 0; i < paddingSize; i++) {
            paddingData[i] = value;
        }

        byte[] outdata = new byte[sendData.length + paddingSize];
        System.arraycopy(sendData, 0, outdata, 0, sendData.length);
        System.arraycopy(paddingData, 0, outdata, sendData.length, paddingData.length);
        return outdata;
    }

    public static byte[] removePKCSPadding(byte[] receiveData, Padding padding) {
        // Only the last byte is read as the count, and the bytes before it are not checked. A
        // value above 127 is negative as a Java byte and so fails the test, and an empty array
        // throws on the index.
        byte paddingSize = receiveData[receiveData.length - 1];
        // With a size of 0 the test never passes and the data comes back unchanged; for example,
        // size 8 and a last byte of 3 drop the final 3 bytes.
        if (paddingSize > 0 && paddingSize <= padding.getSize()) {
            byte[] remove = new byte[receiveData.length - paddingSize];
            System.arraycopy(receiveData, 0, remove, 0, remove.length);
            receiveData = remove;
        }

        return receiveData;
    }

    public enum BlockMode {
        CBC, //CBC 블록암호 운용모드 사용
        ECB, //ECB 블록암호 운용모드 사용
        ;

        public final String getString() {
            switch (this) {
                case CBC:
                    return "CBC";
                case ECB:
                    return "ECB";
                default:
                    return null;
            }
        }
    }

    public enum Padding {
        NONE,    //패딩 없음
        PKCS1,
        PKCS5,   //8바이트 패딩 사용
        PKCS7,   //16바이트 패딩 사용
        ;

        public final int getSize() {
            switch (this) {
                case PKCS5:
                    return 8;
                case PKCS7:
                    return 16;
                default:
                    return 0;
            }
        }

        public final String getString() {
            switch (this) {
                case NONE:
                    return "NoPadding";
                case PKCS1:
                    return "PKCS1Padding";
                case PKCS5:
                    return "PKCS5Padding";
                default:
                    return "";
            }
        }
    }
}
