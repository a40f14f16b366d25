/*
 * Holds a received fixed-layout record in sixteen public byte arrays. The leading fields match
 * TransactionData_DW up to message2; after them come bizNo and posSerialNo, then the business
 * name, shop, address and phone fields, and a 20-byte reserved tail. The constructor runs clear,
 * and SetData clears the buffers and then copies each field from a raw buffer at a fixed offset.
 */
package com.garvelia.kscat_a.common;

public class TransactionData_OW {
	public byte[] 	dataLength = new byte[4];
	public byte[] 	transactionCode = new byte[2];
	public byte[] 	deviceNumber = new byte[10];
	public byte[] 	companyInfo = new byte[4];
	public byte[] 	transferSerialNumber = new byte[12];
	public byte[] 	status = new byte[1];
	public byte[] 	transferDate = new byte[12];
	public byte[] 	message1 = new byte[16];
	public byte[] 	message2 = new byte[16];
	public byte[] 	bizNo = new byte[10];
	public byte[] 	posSerialNo = new byte[15];
	public byte[] 	bizName = new byte[10];
	public byte[] 	bizShopName = new byte[50];
	public byte[] 	bizShopAddr = new byte[50];
	public byte[] 	agencyTelNo = new byte[15];
	public byte[] 	reserved = new byte[20];
	

	
	public TransactionData_OW() {
		clear();
	}

	/**
	 * @brief (KU)Transaction의 변수 값들을 초기화한다.
	 */
	public void clear() {
		// Every buffer goes to Utils.clearMemory with its own full length, so the field widths set
		// above are the only sizes used.
		Utils.clearMemory(dataLength, dataLength.length);
		Utils.clearMemory(transactionCode, transactionCode.length);
		Utils.clearMemory(deviceNumber, deviceNumber.length);
		Utils.clearMemory(companyInfo, companyInfo.length);
		Utils.clearMemory(transferSerialNumber, transferSerialNumber.length);
		Utils.clearMemory(status, status.length);		
		Utils.clearMemory(transferDate, transferDate.length);
		Utils.clearMemory(message1, message1.length);
		Utils.clearMemory(message2, message2.length);				
		Utils.clearMemory(bizNo, bizNo.length);
		Utils.clearMemory(posSerialNo, posSerialNo.length);		
		Utils.clearMemory(bizName, bizName.length);
		Utils.clearMemory(bizShopName, bizShopName.length);
		Utils.clearMemory(bizShopAddr, bizShopAddr.length);
		Utils.clearMemory(agencyTelNo, agencyTelNo.length);
		Utils.clearMemory(reserved, reserved.length);
	}

	/**
	 * @brief (KU)Transaction의 변수 값들을 세팅한다.
	 */
	public void SetData(byte[] recvData) {
		
		clear();
		
		// The last read is reserved at 228 to 247, so recvData must be at least 248 bytes, 30 more
		// than the DW layout, or arraycopy throws IndexOutOfBoundsException; byte 4 is skipped
		// here as well.
		System.arraycopy(recvData, 0, dataLength, 0, 4);
		System.arraycopy(recvData, 0 + 5, transactionCode, 0, 2);
		System.arraycopy(recvData, 7, deviceNumber, 0, 10);
		System.arraycopy(recvData, 17, companyInfo, 0, 4);
		System.arraycopy(recvData, 21, transferSerialNumber, 0, 12);
		System.arraycopy(recvData, 33, status, 0, 1);				
		System.arraycopy(recvData, 34, transferDate, 0, 12);
		System.arraycopy(recvData, 46, message1, 0, 16);
		System.arraycopy(recvData, 62, message2, 0, 16);		
		// From offset 78 the layout departs from TransactionData_DW: bizNo (78 to 87) and
		// posSerialNo (88 to 102) come first, which places bizName at 103 and each later field 25
		// bytes further on than in the DW record.
		System.arraycopy(recvData, 78, bizNo, 0, 10);
		System.arraycopy(recvData, 88, posSerialNo, 0, 15);		
		System.arraycopy(recvData, 103, bizName, 0, 10);
		System.arraycopy(recvData, 113, bizShopName, 0, 50);
		System.arraycopy(recvData, 163, bizShopAddr, 0, 50);
		System.arraycopy(recvData, 213, agencyTelNo, 0, 15);		
		System.arraycopy(recvData, 228, reserved, 0, 20);
		
	}

	
	
	
}
