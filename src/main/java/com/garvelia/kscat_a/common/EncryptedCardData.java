package com.garvelia.kscat_a.common;

import android.content.Context;

/**
 * The reader's card-read reply (D2, D5, ...): STX | len(2) | cmd | data | ETX | LRC, with data
 * laid out as
 * cardType(2) serviceCode(1) posEntryNo(1) noEncCardNoLen(2 digits) noEncCardNo(20) encInfo(40)
 * track2(37) cardCount(4) encCardNoLen(2 digits) encCardNo(48) emvDataLen(4 digits) emvData(n).
 * The payment code copies these slices into the request telegram (offsets 40, 61, 114, 154, 453).
 */
public class EncryptedCardData {
	public byte[] 	cardType = new byte[2];
	public byte[] 	serviceCode = new byte[1];
	public byte[] 	posEntryNo = new byte[1];
	public byte[] 	noEncCardNo = new byte[20];
	public int 		noEncCardNoLen;
	public byte[] 	encInfo = new byte[40];
	public byte[] 	track2 = new byte[37];
	public byte[] 	cardCount = new byte[4];
	public byte[] 	encCardNo = new byte[48];
	public int 		encCardNoLen;
	public byte[] 	emvData = new byte[1024];
	public int 		emvDataLen;

	private Context mContext;

	public EncryptedCardData(Context context) {
		mContext = context;
		clear();
	}

	/**
	 * Fields are zeroed in place so that a shorter reply leaves no earlier card data behind.
	 */
	public void clear() {
		Utils.clearMemory(cardType, cardType.length);
		Utils.clearMemory(serviceCode, serviceCode.length);
		Utils.clearMemory(posEntryNo, posEntryNo.length);
		Utils.clearMemory(noEncCardNo, noEncCardNo.length);
		Utils.clearMemory(encInfo, encInfo.length);
		Utils.clearMemory(track2, track2.length);
		Utils.clearMemory(cardCount, cardCount.length);
		Utils.clearMemory(encCardNo, encCardNo.length);
		Utils.clearMemory(emvData, emvData.length);
		noEncCardNoLen = 0;
		encCardNoLen = 0;
		emvDataLen = 0;
	}

	/** Parses a whole card-read frame of len bytes. */
	public void setData(byte[] buf, int len) {
		clear();
		// Offset 4 skips STX, the two length bytes and cmd.
		int pos = 4;
		pos = copy(buf, pos, cardType);
		pos = copy(buf, pos, serviceCode);
		pos = copy(buf, pos, posEntryNo);
		// The length digits are parsed, and a non-digit throws NumberFormatException. The field is
		// always copied at its full 20 bytes.
		noEncCardNoLen = Integer.parseInt(new String(buf, pos, 2).trim());
		pos = copy(buf, pos + 2, noEncCardNo);
		pos = copy(buf, pos, encInfo);
		pos = copy(buf, pos, track2);
		pos = copy(buf, pos, cardCount);
		encCardNoLen = Integer.parseInt(new String(buf, pos, 2).trim());
		pos = copy(buf, pos + 2, encCardNo);
		emvDataLen = Integer.parseInt(new String(buf, pos, 4).trim());
		// The EMV data starts at 165. The copy takes the smaller of the declared length and the
		// bytes before ETX and LRC. For len 175 and a declared 8, it copies 8.
		System.arraycopy(buf, pos + 4, emvData, 0, Math.min(emvDataLen, len - 2 - (pos + 4)));
		// Logs only the card type and EMV length.
		Utils.LogWrapper.writeLog(mContext, "EncryptedCardData", "card data " + new String(cardType) + ", emv " + emvDataLen);
	}

	private static int copy(byte[] buf, int pos, byte[] field) {
		System.arraycopy(buf, pos, field, 0, field.length);
		return pos + field.length;
	}
}
