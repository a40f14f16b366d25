/*
 * Splits one fixed-layout received byte record into named fixed-width byte fields. SetData first
 * resets every field through clear, then copies each slice from its fixed offset into the matching
 * array. The bytes are kept raw, with no decoding or trimming. The totalAmt to cardNo fields,
 * installment and cashCustNo are not read from the record, so after SetData they stay as clear
 * left them.
 */
package com.garvelia.kscat_a.common;

public class TransactionData_AP {
    /**
     * dataLength covers bytes 0 to 3. Byte 4 falls into no field, so transactionCode starts at 5.
     */
    public byte[] dataLength = new byte[4];
    public byte[] transactionCode = new byte[2];
    public byte[] operationCode = new byte[2];
    public byte[] transferCode = new byte[4];
    public byte[] transferType = new byte[1];
    public byte[] deviceNumber = new byte[10];
    public byte[] companyInfo = new byte[4];
    public byte[] transferSerialNumber = new byte[12];
    public byte[] status = new byte[1];
    public byte[] standardCode = new byte[4];
    public byte[] cardCompanyCode = new byte[4];
    public byte[] transferDate = new byte[12];
    public byte[] APType = new byte[2];
    /**
     * orgApprovalNumber and approvalNumber are 30 bytes each and span 63 to 92 and 93 to 122.
     */
    public byte[] orgApprovalNumber = new byte[30];
    public byte[] approvalNumber = new byte[30];
    public byte[] transactionUniqueNumber = new byte[20];
    public byte[] message1 = new byte[16];
    public byte[] message2 = new byte[16];
    /**
     * This is the widest slice: 100 bytes, from 175 to 274.
     */
    public byte[] agencyErrorCode = new byte[100];
    public byte[] merchantNumber = new byte[20];
    public byte[] IssuanceCode = new byte[2];
    public byte[] cardCategoryName = new byte[16];
    public byte[] purchaseCompanyCode = new byte[2];
    public byte[] purchaseCompanyName = new byte[16];
    public byte[] firmBankingCode = new byte[3];
    public byte[] firmBankingName = new byte[16];
    public byte[] firmBankingAddInfo = new byte[20];
    public byte[] franchiseCommission = new byte[12];
    public byte[] point1 = new byte[12];
    public byte[] point2 = new byte[12];
    public byte[] point3 = new byte[12];
    public byte[] point4 = new byte[12];
    public byte[] helpDesk = new byte[20];
    public byte[] notice1 = new byte[40];
    public byte[] notice2 = new byte[40];
    public byte[] franchiseID = new byte[2];
    public byte[] franchiseField = new byte[30];
    public byte[] reserved = new byte[5];
    public byte[] KSNETreserved = new byte[40];
    /**
     * filler ends the record at byte 706, so SetData needs a buffer of at least 707 bytes.
     */
    public byte[] filler = new byte[100];
    //OUT
    public byte[] totalAmt = new byte[12];
    public byte[] serviceAmt = new byte[12];
    public byte[] VAT = new byte[12];
    public byte[] supplyAmt = new byte[12];
    public byte[] taxfreeAmt = new byte[12];
    public byte[] cardNo = new byte[20];
    //Cash
    public byte[] installment = new byte[2];
    public byte[] cashCustNo = new byte[37];

    /**
     * Calling clear here gives a new instance the same reset state that SetData starts from.
     */
    public TransactionData_AP() {
        clear();
    }

    /**
     * Passes each array with its full length to Utils.clearMemory. Every declared field is listed,
     * including the ones SetData never fills, so a new field has to be added here too or a reused
     * object skips it.
     */
    public void clear() {
        Utils.clearMemory(dataLength, dataLength.length);
        Utils.clearMemory(transactionCode, transactionCode.length);
        Utils.clearMemory(operationCode, operationCode.length);
        Utils.clearMemory(transferCode, transferCode.length);
        Utils.clearMemory(transferType , transferType.length);
        Utils.clearMemory(deviceNumber , deviceNumber.length);
        Utils.clearMemory(companyInfo, companyInfo.length);
        Utils.clearMemory(transferSerialNumber, transferSerialNumber.length);
        Utils.clearMemory(status, status.length);
        Utils.clearMemory(standardCode , standardCode.length);
        Utils.clearMemory(cardCompanyCode , cardCompanyCode.length);
        Utils.clearMemory(transferDate , transferDate.length);
        Utils.clearMemory(APType , APType.length);
        Utils.clearMemory(message1 , message1.length);
        Utils.clearMemory(message2 , message2.length);
        Utils.clearMemory(agencyErrorCode , agencyErrorCode.length);
        // This reset comes after agencyErrorCode instead of in declaration order. The order has no
        // effect because each call touches only its own array.
        Utils.clearMemory(orgApprovalNumber , orgApprovalNumber.length);
        Utils.clearMemory(approvalNumber , approvalNumber.length);
        Utils.clearMemory(transactionUniqueNumber , transactionUniqueNumber.length);
        Utils.clearMemory(merchantNumber, merchantNumber.length);
        Utils.clearMemory(IssuanceCode , IssuanceCode.length);
        Utils.clearMemory(cardCategoryName , cardCategoryName.length);
        Utils.clearMemory(purchaseCompanyCode , purchaseCompanyCode.length);
        Utils.clearMemory(purchaseCompanyName , purchaseCompanyName.length);
        Utils.clearMemory(firmBankingCode , firmBankingCode.length);
        Utils.clearMemory(firmBankingName , firmBankingName.length);
        Utils.clearMemory(firmBankingAddInfo , firmBankingAddInfo.length);
        Utils.clearMemory(franchiseCommission , franchiseCommission.length);
        Utils.clearMemory(point1 , point1.length);
        Utils.clearMemory(point2 , point2.length);
        Utils.clearMemory(point3 , point3.length);
        Utils.clearMemory(point4 , point4.length);
        Utils.clearMemory(helpDesk , helpDesk.length);
        Utils.clearMemory(notice1 , notice1.length);
        Utils.clearMemory(notice2 , notice2.length);
        Utils.clearMemory(franchiseID , franchiseID.length);
        Utils.clearMemory(franchiseField , franchiseField.length);
        Utils.clearMemory(reserved , reserved.length);
        Utils.clearMemory(KSNETreserved , KSNETreserved.length);
        Utils.clearMemory(filler , filler.length);
        Utils.clearMemory(totalAmt , totalAmt.length);
        Utils.clearMemory(serviceAmt , serviceAmt.length);
        Utils.clearMemory(VAT , VAT.length);
        Utils.clearMemory(supplyAmt , supplyAmt.length);
        Utils.clearMemory(taxfreeAmt , taxfreeAmt.length);
        Utils.clearMemory(installment , installment.length);
        Utils.clearMemory(cashCustNo , cashCustNo.length);
        Utils.clearMemory(cardNo , cardNo.length);
    }

    /**
     * Each slice starts where the previous one ends, so offset plus width gives the next offset;
     * for example, deviceNumber at 14 with width 10 leads to companyInfo at 24. System.arraycopy
     * copies the bytes, so the caller may reuse RecvData afterwards. A buffer shorter than 707
     * bytes throws IndexOutOfBoundsException part way through, leaving the earlier fields filled
     * and the later ones as clear left them. A null buffer throws NullPointerException at the
     * first copy.
     */
    public void SetData(byte[] RecvData) {
        // The reset matters for the fields no copy below reaches, and for the partly filled state
        // that follows an exception.
        clear();
        System.arraycopy(RecvData, 0, dataLength, 0, dataLength.length);
        // The offset is 5, not 4, because byte 4 is never copied.
        System.arraycopy(RecvData, 5, transactionCode, 0, transactionCode.length);
        System.arraycopy(RecvData, 7, operationCode, 0, operationCode.length);
        System.arraycopy(RecvData, 9, transferCode, 0, transferCode.length);
        System.arraycopy(RecvData, 13, transferType , 0, transferType.length);
        System.arraycopy(RecvData, 14, deviceNumber , 0, deviceNumber.length);
        System.arraycopy(RecvData, 24, companyInfo, 0, companyInfo.length);
        System.arraycopy(RecvData, 28, transferSerialNumber, 0, transferSerialNumber.length);
        System.arraycopy(RecvData, 40, status, 0, status.length);
        System.arraycopy(RecvData, 41, standardCode , 0, standardCode.length);
        System.arraycopy(RecvData, 45, cardCompanyCode , 0, cardCompanyCode.length);
        System.arraycopy(RecvData, 49, transferDate , 0, transferDate.length);
        System.arraycopy(RecvData, 61, APType , 0, APType.length);
        System.arraycopy(RecvData, 63, orgApprovalNumber , 0, orgApprovalNumber.length);
        System.arraycopy(RecvData, 93, approvalNumber , 0, approvalNumber.length);
        System.arraycopy(RecvData, 123, transactionUniqueNumber , 0, transactionUniqueNumber.length);
        System.arraycopy(RecvData, 143, message1 , 0, message1.length);
        System.arraycopy(RecvData, 159, message2 , 0, message2.length);
        // 175 plus 100 gives 275, the offset of merchantNumber.
        System.arraycopy(RecvData, 175, agencyErrorCode , 0, agencyErrorCode.length);
        System.arraycopy(RecvData, 275, merchantNumber, 0, merchantNumber.length);
        System.arraycopy(RecvData, 295, IssuanceCode , 0, IssuanceCode.length);
        System.arraycopy(RecvData, 297, cardCategoryName , 0, cardCategoryName.length);
        System.arraycopy(RecvData, 313, purchaseCompanyCode , 0, purchaseCompanyCode.length);
        System.arraycopy(RecvData, 315, purchaseCompanyName , 0, purchaseCompanyName.length);
        // firmBankingCode is 3 bytes wide, so the next slice starts at 334.
        System.arraycopy(RecvData, 331, firmBankingCode , 0, firmBankingCode.length);
        System.arraycopy(RecvData, 334, firmBankingName , 0, firmBankingName.length);
        System.arraycopy(RecvData, 350, firmBankingAddInfo , 0, firmBankingAddInfo.length);
        System.arraycopy(RecvData, 370, franchiseCommission , 0, franchiseCommission.length);
        System.arraycopy(RecvData, 382, point1 , 0, point1.length);
        System.arraycopy(RecvData, 394, point2 , 0, point2.length);
        System.arraycopy(RecvData, 406, point3 , 0, point3.length);
        System.arraycopy(RecvData, 418, point4 , 0, point4.length);
        System.arraycopy(RecvData, 430, helpDesk , 0, helpDesk.length);
        System.arraycopy(RecvData, 450, notice1 , 0, notice1.length);
        System.arraycopy(RecvData, 490, notice2 , 0, notice2.length);
        System.arraycopy(RecvData, 530, franchiseID , 0, franchiseID.length);
        System.arraycopy(RecvData, 532, franchiseField , 0, franchiseField.length);
        System.arraycopy(RecvData, 562, reserved , 0, reserved.length);
        System.arraycopy(RecvData, 567, KSNETreserved , 0, KSNETreserved.length);
        // This last copy reads bytes 607 to 706, the highest index SetData touches.
        System.arraycopy(RecvData, 607, filler , 0, filler.length);
    }
}
