/*
 * Turns signed-data text into a 1-bit-per-pixel image file. convertFromSignData chooses a DES key
 * table index from an optional 16-character hex prefix and strips an optional LOTE marker. It then
 * Base64-decodes and decrypts the rest and prepends a fixed 62-byte header. When the decrypted
 * payload starts with NULL and no LOTE marker was seen, the payload first goes through
 * RLE.decompressWithNULL and then reorderBitmapBlocks. reorderBitmapBlocks transposes bits,
 * reverses the order of 128-byte bands and inverts every bit before the header is added.
 */
package com.garvelia.util;

import com.garvelia.crypto.Common;
import com.garvelia.crypto.DES;

public class OneBitBitmap {
	
	/**
	 * Expects at least 1024 input bytes and returns a new 1024-byte array. Input and output are
	 * split into eight 128-byte bands. Within a band, output bytes 16k to 16k+15 collect bit 7-k
	 * of the band's 128 input bytes, eight input bytes per output byte, first input byte in the
	 * top bit. Example: j = 144 resets nBlockLimit to 128, takes the j % 128 < 32 branch, and
	 * packs bit 6 of input bytes 128 to 135.
	 */
	private static byte[] reorderBitmapBlocks(byte[] decompressedData)
	{
		byte[] tempBmpBlock = new byte[1024];
		byte[] modifiedBmpBlock = new byte[1024];
		int j;
		int nPos = 0;
		int nBlockLimit = 0;
		boolean bFind = false;

		for (j = 0; j < 1024; j++)
		{
			bFind = false;
			// After every 16 output bytes one bit plane of the band is complete, so the read
			// position is reset to the band start (band index times 128). Between those points
			// nBlockLimit keeps the value advanced by the previous iteration.
			if (j % 16 == 0)
				bFind = true;
			if (j < 128 && bFind)
				nBlockLimit = 0;
			else if (j < 256 && bFind)
				nBlockLimit = 128;
			else if (j < 384 && bFind)
				nBlockLimit = 256;
			else if (j < 512 && bFind)
				nBlockLimit = 384;
			else if (j < 640 && bFind)
				nBlockLimit = 512;
			else if (j < 768 && bFind)
				nBlockLimit = 640;
			else if (j < 896 && bFind)
				nBlockLimit = 768;
			else if (j < 1024 && bFind)
				nBlockLimit = 896;
	
			// Each branch moves the chosen bit of input byte n into output bit 7-n. The mask
			// discards the copies of the sign bit that >> shifts in from negative bytes.
			// tempBmpBlock starts at zero, so OR-ing the eight bits builds the byte.
			if (j % 128 < 16)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] >> 1 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] >> 2 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] >> 3 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] >> 4 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] >> 5 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] >> 6 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 7 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 32)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 1 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] >> 1 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] >> 2 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] >> 3 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] >> 4 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] >> 5 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 6 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 48)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 2 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] << 1 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] >> 1 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] >> 2 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] >> 3 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] >> 4 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 5 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 64)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 3 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] << 2 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] << 1 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] >> 1 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] >> 2 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] >> 3 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 4 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 80)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 4 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] << 3 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] << 2 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] << 1 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] >> 1 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] >> 2 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 3 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 96)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 5 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] << 4 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] << 3 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] << 2 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] << 1 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] >> 1 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 2 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 112)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 6 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] << 5 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] << 4 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] << 3 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] << 2 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] << 1 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] >> 1 & 0x01));
				nBlockLimit += 8;
			}
			else if (j % 128 < 128)
			{
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit] << 7 & 0x80));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 1] << 6 & 0x40));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 2] << 5 & 0x20));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 3] << 4 & 0x10));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 4] << 3 & 0x08));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 5] << 2 & 0x04));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 6] << 1 & 0x02));
				tempBmpBlock[j] |= ((byte)(decompressedData[nBlockLimit + 7] & 0x01));
				nBlockLimit += 8;
			}
		}
		// 블록을 지정된 순서에 맞게 다시 재배열함
		System.arraycopy(tempBmpBlock, 896, modifiedBmpBlock, 0, 128);		//1
		System.arraycopy(tempBmpBlock, 768, modifiedBmpBlock, 128, 128);	//2
		System.arraycopy(tempBmpBlock, 640, modifiedBmpBlock, 256, 128);	//3
		System.arraycopy(tempBmpBlock, 512, modifiedBmpBlock, 384, 128);	//4
		System.arraycopy(tempBmpBlock, 384, modifiedBmpBlock, 512, 128);	//5
		System.arraycopy(tempBmpBlock, 256, modifiedBmpBlock, 640, 128);	//6
		System.arraycopy(tempBmpBlock, 128, modifiedBmpBlock, 768, 128);	//7
		System.arraycopy(tempBmpBlock, 0, modifiedBmpBlock, 896, 128);		//8
		
		System.arraycopy(modifiedBmpBlock, 0, tempBmpBlock, 0, 1024);
		
		// XOR해서 흑백 반전
		for(nPos = 0; nPos < 1024; nPos++) 
		{
			// Flipping all eight bits of every byte inverts each pixel of the image.
			tempBmpBlock[nPos] ^= ((byte)(0xFF));
		}
		
		return tempBmpBlock;
	}
	
	/**
	 * Expects text made of an optional 16-character key prefix, an optional LOTE marker, then
	 * Base64. Returns the header followed by the payload, or null when NULL-marked data fails to
	 * decompress. Text shorter than 16 characters, or fewer than 4 characters left for the LOTE
	 * test, makes substring throw.
	 */
	public static byte[] convertFromSignData(byte[] pEsign) {
		// The same 62-byte header is prepended on every call; it is not adjusted to the payload
		// length.
		byte hdr[] = {
				0x42, 0x4D, 0x3E, 0x04, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x3E, 0x00, 0x00, 0x00, 0x28, 0x00,
				0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x40, 0x00,
				0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x04, 0x00, 0x00, (byte) 0xC4, 0x0E,
				0x00, 0x00, (byte) 0xC4, 0x0E, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00
			};
		
		byte[] decodedData = null;
		byte[] resultnew = null;
		byte[] compdata = null;
		
		// 일치하는 키가 없으면 83번 키를 사용
		int nNumberOfKey = 83;
		String strKeyValue = null;
		boolean isLote = false;
		
		// Uses the platform default charset.
		String strTmp = new String(pEsign, 0, pEsign.length);

		String num = strTmp.substring(0, 16);	//받은 데이터의 최초16자리 구해와야함(키번호)
		// Compares the prefix with the upper-case hex form of each key table entry. The first
		// match wins and its 16 characters are removed. Without a match the text is kept whole, so
		// those same characters are then tested for LOTE and passed to Base64.
		for (int i = 0; i < DES.getNumberOfKey(); i++) {
			strKeyValue = Util.bytesToHexString(DES.getKey(i)).toUpperCase();
			if (num.compareTo(strKeyValue) == 0)
			{
				nNumberOfKey = i;
				strTmp = strTmp.substring(16);
				break;
			}
		}

		//LOTE 접두어가 있으면 잘라버림
		if(strTmp.substring(0, 4).compareTo("LOTE") == 0){
			strTmp = strTmp.substring(4);
			isLote = true;
		}
		decodedData = Base64.decode(strTmp);	

		// The working key comes from running key table entry nNumberOfKey through DES.decrypt,
		// with entry 0 as the key, in ECB mode with no padding. That result is then the key for
		// the payload.
		byte[] binGetKey = DES.getKey(nNumberOfKey);
		byte[] stKey = DES.getKey(0);
		
		byte[] derekey = DES.decrypt(binGetKey, stKey, Common.BlockMode.ECB, Common.Padding.NONE);
		
		byte[] output = DES.decrypt(decodedData, derekey, Common.BlockMode.ECB, Common.Padding.NONE);
		
		// The NULL marker counts only when no LOTE marker was stripped. LOTE data and unmarked
		// data skip decompression and are wrapped as decrypted. The output must hold at least 4
		// bytes, or the String constructor throws.
		if(!isLote && new String(output, 0, 4).compareTo("NULL") == 0)
		{
			// Drops the 4 marker bytes, so the remainder starts with the length field that
			// RLE.decompressWithNULL reads.
			compdata = Util.subBytes(output, 4, output.length-4);

			// 압축된 데이터를 푼다
			byte[] decompdata = RLE.decompressWithNULL(compdata);
			if (decompdata == null)
				return null;
			// 변경된 순서에 맞게 블록을 배치한다.
			output = reorderBitmapBlocks(decompdata);
		}
	
		// For a decompressed image this is 62 + 1024 = 1086 bytes.
		resultnew = new byte[output.length + hdr.length];
		System.arraycopy(hdr, 0, resultnew, 0, hdr.length);
		System.arraycopy(output, 0, resultnew, hdr.length, output.length);

		return resultnew;
	}
}
