package com.garvelia.util;

/**
 * Standard Base64 without line breaks, on android.util.Base64.
 */
public class Base64 {
    public static char[] encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP).toCharArray();
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
