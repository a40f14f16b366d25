/*
 * Expands a two-stage run-length encoding into a bitmap. Returns null when the length field is out
 * of range or the expansion does not fill exactly 1024 bytes.
 */
package com.garvelia.util;

public class RLE {

	public static byte[] decompressWithNULL(byte[] arrComp) {
		int comp_Len = 0;
		byte[] decomp = new byte[1536];
		byte[] bitmap = new byte[2048];
		byte[] outLength = new byte[5];
	
		int first = 0;
		int m = 0;
	
		// 앞 2바이트를 16진수 문자 4자리로 변환
		for (int i = 0; i < 2; i++) 
		{
			m = arrComp[i] >> 4 & 0x0F;
			if (m > 9)
				m += 0x07;
			outLength[first++] = (byte) (m + 0x30);
	
			m = arrComp[i] & 0x0F;
			if (m > 9)
				m += 0x07;
			outLength[first++] = (byte) (m + 0x30);
		}
		// The four characters are read as decimal digits, so bytes 0x01 0x23 give a length of 123.
		for (int j = 0; j < 4; j++)
			comp_Len = comp_Len * 10 + (outLength[j] - 0x30);
		if (comp_Len < 0 || comp_Len > 1536)
			return null;
	
		int output = 0;
		int input = 2;
		int ncount = comp_Len;
		while (ncount > 0) {
			// A positive count repeats the next byte. A negative count copies literal bytes, for
			// example -3 becomes (byte) 259 = 3.
			short len = arrComp[input++];
			if (len > 0) {
				byte value = arrComp[input++];
				for (int i = 0; i < len; i++)
					decomp[output++] = value;
			} else if (len < 0) {
				len = (byte) (256 - len);
				System.arraycopy(arrComp, input, decomp, output, len);
	
				input += len;
				output += len;
			}
			ncount -= len;
		}
	
		first = 0;
	
		int outPos = 0;
		// 0 다음 바이트는 0이 반복되는 개수
		while (first < comp_Len) {
			if (decomp[first] == 0) {
				first++;
				if ((decomp[first] & 0xFF) + outPos > 1024) {
					return null;
				}
				for (int i = 0; i < (decomp[first] & 0xFF); i++)
					bitmap[outPos + i] = 0;
				outPos += decomp[first] & 0xFF;
			} else {
				if (outPos >= 1024) {
					return null;
				}
				bitmap[outPos++] = decomp[first];
			}
			first++;
		}
	
		// Only the first 1024 of the 2048 bytes are ever written.
		if (outPos == 1024)
			return bitmap;
		else
			return null;
	}
}
