package com.garvelia.util;

import com.garvelia.kscat_a.common.Utils;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Byte helpers of the approval library; those that the app's Utils already has delegate to it.
 */
public class Util {

    /** 4 bytes, big-endian. */
    public static byte[] intToByte(int i) {
        return Utils.intToByte3(i);
    }

    public static byte[] hexStringToBytes(String hex) {
        return Utils.hexStringToBytes(hex);
    }

    public static String bytesToHexString(byte[] b) {
        return Utils.bytesToHexString(b);
    }

    public static byte[] getRandomBytes(int len) {
        return Utils.getRandomBytes(len);
    }

    public static byte[] insertBytes(byte[] dst, int pos, byte[] src) {
        return Utils.insertBytes(dst, pos, src);
    }

    /** The current time in pattern; locale is the default one when null. */
    public static String getCurrentTime(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(new Date());
    }

    /** Index of the first value at or after from, or -1. */
    public static int findValue(byte[] buf, int from, byte value) {
        for (int i = from; i < buf.length; i++) {
            if (buf[i] == value)
                return i;
        }
        return -1;
    }

    /** The bytes written so far: 0 .. position(). */
    public static byte[] getBytes(ByteBuffer buf) {
        return Arrays.copyOf(buf.array(), buf.position());
    }

    public static byte[] subBytes(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0), high byte first. */
    public static byte[] getCRC16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
