/*
 * Maps a shorter received record, at least 302 bytes, onto fixed-width byte fields in the same
 * way: SetData calls clear, then copies each slice from its offset. It has no operation or
 * transfer code fields, so deviceNumber starts right after transactionCode. Several widths differ
 * from the longer layout, including approvalNumber, merchantNumber and notice1. Every declared
 * field is filled from the record.
 */
package com.garvelia.kscat_a.common;

public class TransactionData_CP {
    /**
     * dataLength covers bytes 0 to 3. Byte 4 belongs to no field.
     */
    public byte[] dataLength = new byte[4];
    public byte[] transactionCode = new byte[2];
    public byte[] deviceNumber = new byte[10];
    public byte[] companyInfo = new byte[4];
    public byte[] transferSerialNumber = new byte[12];
    public byte[] status = new byte[1];
    public byte[] transferDate = new byte[12];
    public byte[] cardType = new byte[1];
    public byte[] message1 = new byte[16];
    public byte[] message2 = new byte[16];
    /**
     * Here approvalNumber is 12 bytes at 79 to 90, and merchantNumber is 15 bytes at 91 to 105.
     */
    public byte[] approvalNumber = new byte[12];
    public byte[] merchantNumber = new byte[15];
    public byte[] IssuanceCode = new byte[2];
    public byte[] cardCategoryName = new byte[16];
    public byte[] purchaseCompanyCode = new byte[2];
    public byte[] purchaseCompanyName = new byte[16];
    public byte[] workingKeyIndex = new byte[2];
    /**
     * Like every other field, this holds raw bytes, 144 to 159, and nothing here decodes them.
     */
    public byte[] workingKey = new byte[16];
    public byte[] reservePoint = new byte[9];
    public byte[] point1 = new byte[9];
    public byte[] point2 = new byte[9];
    public byte[] point3 = new byte[9];
    /**
     * notice1 is 20 bytes at 196 to 215, and notice2 is 40 bytes at 216 to 255.
     */
    public byte[] notice1 = new byte[20];
    public byte[] notice2 = new byte[40];
    public byte[] tradeType = new byte[1];
    public byte[] reserved = new byte[5];
    public byte[] KSNETreserved = new byte[40];

    public TransactionData_CP() {
        clear();
    }

    /**
     * Passes each declared array with its full length to Utils.clearMemory, so a new field has to
     * be listed here as well.
     */
    public void clear() {
        Utils.clearMemory(dataLength, dataLength.length);
        Utils.clearMemory(transactionCode, transactionCode.length);
        Utils.clearMemory(deviceNumber , deviceNumber.length);
        Utils.clearMemory(companyInfo, companyInfo.length);
        Utils.clearMemory(transferSerialNumber, transferSerialNumber.length);
        Utils.clearMemory(status, status.length);
        Utils.clearMemory(transferDate , transferDate.length);
        Utils.clearMemory(cardType, cardType.length);
        Utils.clearMemory(message1 , message1.length);
        Utils.clearMemory(message2 , message2.length);
        Utils.clearMemory(approvalNumber , approvalNumber.length);
        Utils.clearMemory(merchantNumber, merchantNumber.length);
        Utils.clearMemory(IssuanceCode , IssuanceCode.length);
        Utils.clearMemory(cardCategoryName , cardCategoryName.length);
        Utils.clearMemory(purchaseCompanyCode , purchaseCompanyCode.length);
        Utils.clearMemory(purchaseCompanyName , purchaseCompanyName.length);
        Utils.clearMemory(workingKeyIndex , workingKeyIndex.length);
        Utils.clearMemory(workingKey , workingKey.length);
        Utils.clearMemory(reservePoint , reservePoint.length);
        Utils.clearMemory(point1 , point1.length);
        Utils.clearMemory(point2 , point2.length);
        Utils.clearMemory(point3 , point3.length);
        Utils.clearMemory(notice1 , notice1.length);
        Utils.clearMemory(notice2 , notice2.length);
        Utils.clearMemory(tradeType, tradeType.length);
        Utils.clearMemory(reserved, reserved.length);
        Utils.clearMemory(KSNETreserved , KSNETreserved.length);

    }

    /**
     * Offset plus width gives the next offset; for example, cardType at 46 with width 1 leads to
     * message1 at 47. A buffer shorter than 302 bytes throws IndexOutOfBoundsException part way
     * through, leaving the earlier fields filled and the rest as clear left them.
     */
    public void SetData(byte[] RecvData) {
        clear();
        System.arraycopy(RecvData, 0, dataLength, 0, dataLength.length);
        System.arraycopy(RecvData, 5, transactionCode, 0, transactionCode.length);
        // deviceNumber begins at 7, directly after the 2-byte transactionCode at 5.
        System.arraycopy(RecvData, 7, deviceNumber , 0, deviceNumber.length);
        System.arraycopy(RecvData, 17, companyInfo, 0, companyInfo.length);
        System.arraycopy(RecvData, 21, transferSerialNumber, 0, transferSerialNumber.length);
        System.arraycopy(RecvData, 33, status, 0, status.length);
        System.arraycopy(RecvData, 34, transferDate , 0, transferDate.length);
        System.arraycopy(RecvData, 46, cardType , 0, cardType.length);
        System.arraycopy(RecvData, 47, message1 , 0, message1.length);
        System.arraycopy(RecvData, 63, message2 , 0, message2.length);
        System.arraycopy(RecvData, 79, approvalNumber , 0, approvalNumber.length);
        System.arraycopy(RecvData, 91, merchantNumber, 0, merchantNumber.length);
        System.arraycopy(RecvData, 106, IssuanceCode , 0, IssuanceCode.length);
        System.arraycopy(RecvData, 108, cardCategoryName , 0, cardCategoryName.length);
        System.arraycopy(RecvData, 124, purchaseCompanyCode , 0, purchaseCompanyCode.length);
        System.arraycopy(RecvData, 126, purchaseCompanyName , 0, purchaseCompanyName.length);
        System.arraycopy(RecvData, 142, workingKeyIndex , 0, workingKeyIndex.length);
        System.arraycopy(RecvData, 144, workingKey , 0, workingKey.length);
        System.arraycopy(RecvData, 160, reservePoint , 0, reservePoint.length);
        System.arraycopy(RecvData, 169, point1 , 0, point1.length);
        System.arraycopy(RecvData, 178, point2 , 0, point2.length);
        System.arraycopy(RecvData, 187, point3 , 0, point3.length);
        System.arraycopy(RecvData, 196, notice1 , 0, notice1.length);
        System.arraycopy(RecvData, 216, notice2 , 0, notice2.length);
        // tradeType is the single byte at 256, right after notice2 ends at 255.
        System.arraycopy(RecvData, 256, tradeType , 0, tradeType.length);
        System.arraycopy(RecvData, 257, reserved , 0, reserved.length);
        // This last copy reads bytes 262 to 301, the highest index SetData touches.
        System.arraycopy(RecvData, 262, KSNETreserved , 0, KSNETreserved.length);
    }
}
