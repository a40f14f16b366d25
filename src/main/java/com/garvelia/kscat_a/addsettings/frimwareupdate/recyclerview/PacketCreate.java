/*
 * Splits a firmware image into 1024-byte blocks padded with 0xFF and frames each one as STX, block
 * number, its one's complement, the data and a two-byte CRC-16, with a single EOT byte to end. The
 * caller picks the block by index and keeps the separate block number in step through setBlockNum.
 */
package com.garvelia.kscat_a.addsettings.frimwareupdate.recyclerview;

import com.garvelia.kscat_a.common.GarveLiaCode;
import com.garvelia.kscat_a.common.Utils;

import java.nio.ByteBuffer;

public class PacketCreate {
    private static final String TAG = "PacketCreate";
    private static final int DATALEN = 1024;
    private static final int POLYNOMAL = 0x1021;

    private byte[] fwBinData = null;
    private byte FILLNODATA = (byte)0xff;
    private int packetNum = 0;
    private int blockNum = 1;

    public PacketCreate(byte[] fwFile) {
        // One block more than the whole blocks, even when the length is a multiple of DATALEN.
        // Example: 2048 bytes gives 3 blocks, so 1024 bytes of 0xFF padding follow.
        packetNum = (fwFile.length / DATALEN) + 1;

        byte[] fwUnsignedData = fwFile;

        byte[] fwPadData = makeFillData((packetNum * DATALEN) - fwUnsignedData.length);
        fwBinData = Utils.insertBytes(fwUnsignedData, fwPadData);
    }

    /**
     * blockIndex selects the data slice and must stay below packetNum, while the header carries
     * blockNum, which starts at 1. Each frame is 1 + 2 + 1024 + 2 = 1029 bytes, and block number 1
     * gives header bytes 0x01 and 0xFE.
     */
    public byte[] CreatePacker(int blockIndex) {
        byte[] fwDataBlock = new byte[DATALEN];

        System.arraycopy(fwBinData, blockIndex * DATALEN, fwDataBlock, 0, DATALEN);

        ByteBuffer byteBuffer = ByteBuffer.allocate(DATALEN + 3 + 2);

        byteBuffer.put(GarveLiaCode.STX);
        byteBuffer.put((byte)blockNum);
        byteBuffer.put((byte)~blockNum);
        byteBuffer.put(fwDataBlock);
        byteBuffer.put(this.makeCRC16(fwDataBlock)[2]);
        byteBuffer.put(this.makeCRC16(fwDataBlock)[3]);

        return byteBuffer.array();
    }

    public byte[] CreateEOT() {
        byte[] eot = new byte[1];

        eot[0] = GarveLiaCode.EOT;

        return eot;
    }

    private byte[] makeFillData(int len) {
        byte[] fillByte = new byte[len];

        for (int i = 0; i < len; i++) {
            fillByte[i] = FILLNODATA;
        }

        return fillByte;
    }

    /**
     * Overwrites the first three blocks with 0x31, 0x32 and 0x33, so it needs at least 3072 bytes.
     */
    public void makedumyData() {
        byte t = 0x31;

        for (int i = 0; i < 1024; i++) {
            fwBinData[i] = t;
        }
        t = 0x32;
        for (int i = 1024; i < 2048; i++) {
            fwBinData[i] = t;
        }
        t = 0x33;
        for (int i = 2048; i < 3072; i++) {
            fwBinData[i] = t;
        }
    }

    /**
     * Bitwise CRC with polynomial 0x1021, start value 0, most significant bit first. Bits above 16
     * only move upward, so masking once at the end is enough. A single byte 0x01 gives 0x1021.
     */
    private byte[] makeCRC16(byte[] data) {
        int wCrc = 0x0000;

        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit   = ((b   >> (7-i) & 1) == 1);
                boolean frontBit = (( wCrc >> 15 & 1) == 1);

                wCrc <<= 1;
                if (frontBit ^ bit) wCrc ^= POLYNOMAL;
            }
        }

        wCrc &= 0xFFFF;

        return Utils.intToByte3(wCrc);
    }

    public int getBlockNum() {
        return this.blockNum;
    }

    public int getPacketNum() {
        return this.packetNum;
    }

    /**
     * 256 wraps to 0, so the number keeps counting 255, 0, 1 inside one byte.
     */
    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;

        if (blockNum == 256) {
            this.blockNum = 0;
        }
    }
}
