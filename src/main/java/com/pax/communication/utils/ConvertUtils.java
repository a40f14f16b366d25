/*
 * Turns a byte array into hex text, giving an empty string for null.
 */
package com.pax.communication.utils;

import com.garvelia.kscat_a.common.Utils;

public class ConvertUtils {
    public static String bytes2HexString(byte[] data) {
        return data == null ? "" : Utils.bytesToHexString(data);
    }
}
