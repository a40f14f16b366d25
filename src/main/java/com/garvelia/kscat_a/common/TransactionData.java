/*
 * Parses a general approval reply into fixed-width byte fields. SetData copies each field from its
 * absolute offset, with each field starting where the previous one ends, and takes any EMV data
 * from the variable tail. clear zeroes every field and empties emvData. SetData calls clear first,
 * so nothing from an earlier reply survives. The fields from cardNo to cashCustNo are only zeroed
 * here.
 */
package com.garvelia.kscat_a.common;

/**
 * The general approval reply (every telegram type but AP, CP, DW and OW). Offsets are absolute:
 * the 4-digit length, STX at 4, then the fields. The amounts, card number, instalment and cash
 * customer number are not in the reply; the payment code fills them from its request.
 */
public class TransactionData {
	/**
	 * Four ASCII digits giving the length of the frame that follows them; SetData adds 4 to get
	 * the whole frame length.
	 */
	public byte[] 	dataLength = new byte[4];
	public byte[] 	transactionCode = new byte[2];
	public byte[] 	operationCode = new byte[2];
	public byte[] 	transferCode = new byte[4];
	public byte[] 	transferType = new byte[1];
	public byte[] 	deviceNumber = new byte[10];
	public byte[] 	companyInfo = new byte[4];
	public byte[] 	transferSerialNumber = new byte[12];
	public byte[] 	status = new byte[1];
	public byte[] 	standardCode = new byte[4];
	public byte[] 	cardCompanyCode = new byte[4];
	public byte[] 	transferDate = new byte[12];
	public byte[] 	cardType = new byte[1];
	public byte[] 	message1 = new byte[16];
	public byte[] 	message2 = new byte[16];
	public byte[] 	approvalNumber = new byte[12];
	public byte[] 	transactionUniqueNumber = new byte[12];
	public byte[] 	merchantNumber = new byte[15];
	public byte[] 	IssuanceCode = new byte[2];
	public byte[] 	cardCategoryName = new byte[16];
	public byte[] 	purchaseCompanyCode = new byte[2];
	public byte[] 	purchaseCompanyName = new byte[16];
	public byte[] 	workingKeyIndex = new byte[2];
	public byte[] 	workingKey = new byte[16];
	public byte[] 	balance = new byte[9];
	public byte[] 	point1 = new byte[9];
	public byte[] 	point2 = new byte[9];
	public byte[] 	point3 = new byte[9];
	public byte[] 	notice1 = new byte[20];
	public byte[] 	notice2 = new byte[40];
	public byte[] 	reserved = new byte[5];
	/**
	 * Ends at offset 328. The reply bytes from 328 up to 456 are not copied into any field.
	 */
	public byte[] 	KSNETreserved = new byte[40];
	public byte[] 	cardNo = new byte[20];
	public byte[] 	installment = new byte[2];
	public byte[] 	totalAmt = new byte[12];
	public byte[] 	serviceAmt = new byte[12];
	public byte[] 	VAT = new byte[12];
	public byte[] 	supplyAmt = new byte[12];
	public byte[] 	taxfreeAmt = new byte[12];
	public byte[] 	cashCustNo = new byte[37];
	/** EMV data of an IC reply: what follows offset 456 up to ETX. */
	public byte[] 	emvData = new byte[0];

	public TransactionData() {
		clear();
	}

	public void clear() {
		Utils.clearMemory(dataLength, dataLength.length);
		Utils.clearMemory(transactionCode, transactionCode.length);
		Utils.clearMemory(operationCode, operationCode.length);
		Utils.clearMemory(transferCode, transferCode.length);
		Utils.clearMemory(transferType, transferType.length);
		Utils.clearMemory(deviceNumber, deviceNumber.length);
		Utils.clearMemory(companyInfo, companyInfo.length);
		Utils.clearMemory(transferSerialNumber, transferSerialNumber.length);
		Utils.clearMemory(status, status.length);
		Utils.clearMemory(standardCode, standardCode.length);
		Utils.clearMemory(cardCompanyCode, cardCompanyCode.length);
		Utils.clearMemory(transferDate, transferDate.length);
		Utils.clearMemory(cardType, cardType.length);
		Utils.clearMemory(message1, message1.length);
		Utils.clearMemory(message2, message2.length);
		Utils.clearMemory(approvalNumber, approvalNumber.length);
		Utils.clearMemory(transactionUniqueNumber, transactionUniqueNumber.length);
		Utils.clearMemory(merchantNumber, merchantNumber.length);
		Utils.clearMemory(IssuanceCode, IssuanceCode.length);
		Utils.clearMemory(cardCategoryName, cardCategoryName.length);
		Utils.clearMemory(purchaseCompanyCode, purchaseCompanyCode.length);
		Utils.clearMemory(purchaseCompanyName, purchaseCompanyName.length);
		Utils.clearMemory(workingKeyIndex, workingKeyIndex.length);
		Utils.clearMemory(workingKey, workingKey.length);
		Utils.clearMemory(balance, balance.length);
		Utils.clearMemory(point1, point1.length);
		Utils.clearMemory(point2, point2.length);
		Utils.clearMemory(point3, point3.length);
		Utils.clearMemory(notice1, notice1.length);
		Utils.clearMemory(notice2, notice2.length);
		Utils.clearMemory(reserved, reserved.length);
		Utils.clearMemory(KSNETreserved, KSNETreserved.length);
		Utils.clearMemory(cardNo, cardNo.length);
		Utils.clearMemory(installment, installment.length);
		Utils.clearMemory(totalAmt, totalAmt.length);
		Utils.clearMemory(serviceAmt, serviceAmt.length);
		Utils.clearMemory(VAT, VAT.length);
		Utils.clearMemory(supplyAmt, supplyAmt.length);
		Utils.clearMemory(taxfreeAmt, taxfreeAmt.length);
		Utils.clearMemory(cashCustNo, cashCustNo.length);
		// emvData is replaced rather than zeroed because its length changes with each reply.
		emvData = new byte[0];
	}

	/**
	 * recvData must hold at least 328 bytes, or a copy throws IndexOutOfBoundsException. STX at
	 * offset 4 is skipped, so transactionCode starts at 5.
	 */
	public void SetData(byte[] recvData) {
		clear();
		System.arraycopy(recvData, 0, dataLength, 0, dataLength.length);
		// Each offset is the previous offset plus that field's length: 5 + 2 gives 7 for
		// operationCode, and 7 + 2 gives 9 for transferCode.
		System.arraycopy(recvData, 5, transactionCode, 0, transactionCode.length);
		System.arraycopy(recvData, 7, operationCode, 0, operationCode.length);
		System.arraycopy(recvData, 9, transferCode, 0, transferCode.length);
		System.arraycopy(recvData, 13, transferType, 0, transferType.length);
		System.arraycopy(recvData, 14, deviceNumber, 0, deviceNumber.length);
		System.arraycopy(recvData, 24, companyInfo, 0, companyInfo.length);
		System.arraycopy(recvData, 28, transferSerialNumber, 0, transferSerialNumber.length);
		System.arraycopy(recvData, 40, status, 0, status.length);
		System.arraycopy(recvData, 41, standardCode, 0, standardCode.length);
		System.arraycopy(recvData, 45, cardCompanyCode, 0, cardCompanyCode.length);
		System.arraycopy(recvData, 49, transferDate, 0, transferDate.length);
		System.arraycopy(recvData, 61, cardType, 0, cardType.length);
		System.arraycopy(recvData, 62, message1, 0, message1.length);
		System.arraycopy(recvData, 78, message2, 0, message2.length);
		System.arraycopy(recvData, 94, approvalNumber, 0, approvalNumber.length);
		System.arraycopy(recvData, 106, transactionUniqueNumber, 0, transactionUniqueNumber.length);
		System.arraycopy(recvData, 118, merchantNumber, 0, merchantNumber.length);
		System.arraycopy(recvData, 133, IssuanceCode, 0, IssuanceCode.length);
		System.arraycopy(recvData, 135, cardCategoryName, 0, cardCategoryName.length);
		System.arraycopy(recvData, 151, purchaseCompanyCode, 0, purchaseCompanyCode.length);
		System.arraycopy(recvData, 153, purchaseCompanyName, 0, purchaseCompanyName.length);
		System.arraycopy(recvData, 169, workingKeyIndex, 0, workingKeyIndex.length);
		System.arraycopy(recvData, 171, workingKey, 0, workingKey.length);
		System.arraycopy(recvData, 187, balance, 0, balance.length);
		System.arraycopy(recvData, 196, point1, 0, point1.length);
		System.arraycopy(recvData, 205, point2, 0, point2.length);
		System.arraycopy(recvData, 214, point3, 0, point3.length);
		// notice1 is 20 bytes at 223 and notice2 is 40 bytes at 243, so reserved starts at 283.
		System.arraycopy(recvData, 223, notice1, 0, notice1.length);
		System.arraycopy(recvData, 243, notice2, 0, notice2.length);
		System.arraycopy(recvData, 283, reserved, 0, reserved.length);
		System.arraycopy(recvData, 288, KSNETreserved, 0, KSNETreserved.length);
		// The length digits must parse as an integer, or NumberFormatException is thrown after the
		// fixed fields have already been filled. A length of 0470 gives a frame of 474 bytes.
		int total = Integer.parseInt(new String(dataLength).trim()) + 4;
		// EMV data runs from offset 456 up to the last two bytes, which the slice leaves out; in a
		// 474-byte frame that is bytes 456 to 471, 16 bytes in all. It is taken only when at least
		// one such byte exists and recvData holds the whole frame. Otherwise emvData stays empty.
		if (total - 2 > 456 && total <= recvData.length)
			emvData = java.util.Arrays.copyOfRange(recvData, 456, total - 2);
	}
}
