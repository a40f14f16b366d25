/*
 * Holds one received fixed-layout record in fourteen public byte arrays, each sized to its field's
 * width. SetData slices a raw buffer into these arrays at hard-coded offsets. clear, which the
 * constructor also runs, passes every buffer to Utils.clearMemory with its full length.
 */
package com.garvelia.kscat_a.common;

public class TransactionData_DW {
	public byte[] 	dataLength = new byte[4];
	public byte[] 	transactionCode = new byte[2];
	public byte[] 	deviceNumber = new byte[10];
	public byte[] 	companyInfo = new byte[4];
	public byte[] 	transferSerialNumber = new byte[12];
	public byte[] 	status = new byte[1];
	public byte[] 	transferDate = new byte[12];
	public byte[] 	message1 = new byte[16];
	public byte[] 	message2 = new byte[16];
	public byte[] 	bizName = new byte[10];
	public byte[] 	bizShopName = new byte[50];
	public byte[] 	bizShopAddr = new byte[50];
	public byte[] 	agencyTelNo = new byte[15];	
	public byte[] 	filler = new byte[15];

	
	public TransactionData_DW() {
		clear();
	}

	/**
	 * @brief (KU)Transaction의 변수 값들을 초기화한다.
	 */
	public void clear() {
		// This class never replaces the arrays; it only reuses them, so callers that keep a
		// reference to a field still see later data.
		Utils.clearMemory(dataLength, dataLength.length);
		Utils.clearMemory(transactionCode, transactionCode.length);
		Utils.clearMemory(deviceNumber, deviceNumber.length);
		Utils.clearMemory(companyInfo, companyInfo.length);
		Utils.clearMemory(transferSerialNumber, transferSerialNumber.length);
		Utils.clearMemory(status, status.length);		
		Utils.clearMemory(transferDate, transferDate.length);
		Utils.clearMemory(message1, message1.length);
		Utils.clearMemory(message2, message2.length);				
		Utils.clearMemory(bizName, bizName.length);
		Utils.clearMemory(bizShopName, bizShopName.length);
		Utils.clearMemory(bizShopAddr, bizShopAddr.length);
		Utils.clearMemory(agencyTelNo, agencyTelNo.length);		
		Utils.clearMemory(filler, filler.length);
	}

	/**
	 * @brief (KU)Transaction의 변수 값들을 세팅한다.
	 */
	public void SetData(byte[] recvData) {
		
		clear();
		
		// The highest index read is 217 (filler at 203 plus 15), so recvData must hold at least
		// 218 bytes, or System.arraycopy throws IndexOutOfBoundsException after the earlier fields
		// were already copied; byte 4 is never copied, since transactionCode starts at 5.
		System.arraycopy(recvData, 0, dataLength, 0, 4);
		System.arraycopy(recvData, 0 + 5, transactionCode, 0, 2);
		System.arraycopy(recvData, 7, deviceNumber, 0, 10);
		System.arraycopy(recvData, 17, companyInfo, 0, 4);
		System.arraycopy(recvData, 21, transferSerialNumber, 0, 12);
		System.arraycopy(recvData, 33, status, 0, 1);				
		System.arraycopy(recvData, 34, transferDate, 0, 12);
		System.arraycopy(recvData, 46, message1, 0, 16);
		System.arraycopy(recvData, 62, message2, 0, 16);		
		System.arraycopy(recvData, 78, bizName, 0, 10);
		// 78 + 10 = 88 is the byte right after bizName, so bizShopName covers 88 to 137 and
		// bizShopAddr starts at 138.
		System.arraycopy(recvData, 78 + 10, bizShopName, 0, 50);
		System.arraycopy(recvData, 138, bizShopAddr, 0, 50);
		System.arraycopy(recvData, 188, agencyTelNo, 0, 15);		
		System.arraycopy(recvData, 203, filler, 0, 15);
		
	}

	
	
	
}
