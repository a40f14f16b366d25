package com.pax.communication.utils;

import com.pax.communication.ConfigConst;

public class ByteUtils {
    public enum SORT_MODE { BIG, LITTLE }

    /**
     * Packs the bytes into an int, first byte highest for BIG and last byte highest for LITTLE:
     * {0x01, 0x02} gives 258 BIG and 513 LITTLE. Beyond four bytes the high ones shift out, and an
     * empty array gives 0.
     */
    public static int bytes2Int(byte[] data, SORT_MODE mode) {
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops bytes of 0x80 and above from sign-extending over the bits
            // already packed.
            int b = data[mode == SORT_MODE.BIG ? i : data.length - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Reads a big-endian length field; a field outside the buffer makes arraycopy throw.
     */
    private static int frameLength(byte[] buff, int lenIdx, int lenLen) {
        byte[] len = new byte[lenLen];
        System.arraycopy(buff, lenIdx, len, 0, lenLen);
        return bytes2Int(len, SORT_MODE.BIG);
    }

    /**
     * True when the length field (lenLen bytes at lenIdx) equals the count of bytes from startIdx
     * up to len + endOffset.
     */
    public static boolean verifyLen(byte[] buff, int len, int lenIdx, int lenLen, int startIdx, int endOffset) {
        return frameLength(buff, lenIdx, lenLen) == len + endOffset - startIdx;
    }

    /**
     * True when the frame's last byte is the XOR of its bytes from start up to the frame end plus
     * endOffset; the frame end comes from its length field.
     */
    public static boolean verifyLrc(byte[] buff, int start, int endOffset) {
        int len = ConfigConst.lenCalcStartIndex
                + frameLength(buff, ConfigConst.lengthIndex, ConfigConst.lengthLength) - ConfigConst.lenCalcEndOffset;
        // Rejects a length field that points past the buffer before any byte is indexed.
        if (len > buff.length) return false;
        byte lrc = 0;
        for (int i = start; i < len + endOffset; i++) {
            lrc ^= buff[i];
        }
        // The LRC byte sits at the last position of the frame, len - 1.
        return lrc == buff[len - 1];
    }
}
