/*
 * Describes the transaction table, keyed by a text transaction key, with its create and drop
 * statements and a holder class that mirrors one row. Each column-name constant is also the
 * literal column name, so a new column has to be added as a constant, in SQL_CREATE_TABLE and as a
 * holder field to keep the three in step. Every column except the index is TEXT, including
 * amounts, VAT and installment.
 */
package com.garvelia.kscat_a.sqlite;

import android.provider.BaseColumns;

public class TransactionContract {
    private TransactionContract() { }

    /**
     * Implementing BaseColumns adds the _ID and _COUNT names, but no _id column is created for
     * this table.
     */
    public static class TransactionEntity implements BaseColumns {
        public static final String TABLE_NAME = "TB_TRANSACTION_DATA";

        /**
         * COL_TR_INDEX is INTEGER but is not the primary key, so SQLite does not fill it as it
         * would a rowid alias. A row inserted without it gets NULL.
         */
        public static final String COL_TR_INDEX = "COL_TR_INDEX";
        /**
         * This column alone is the primary key, so each value identifies exactly one stored
         * transaction.
         */
        public static final String COL_TR_KEY = "COL_TR_KEY";
        public static final String COL_TR_TRANSACTION_CODE = "COL_TR_TRANSACTION_CODE";
        public static final String COL_TR_OPERATION_CODE = "COL_TR_OPERATION_CODE";
        public static final String COL_TR_TRANSFER_CODE = "COL_TR_TRANSFER_CODE";
        public static final String COL_TR_TRANSFER_TYPE = "COL_TR_TRANSFER_TYPE";
        public static final String COL_TR_DEVICE_NUMBER = "COL_TR_DEVICE_NUMBER";
        public static final String COL_TR_COMPANY_INFO = "COL_TR_COMPANY_INFO";
        public static final String COL_TR_TRANSFER_SERIAL_NUMBER = "COL_TR_TRANSFER_SERIAL_NUMBER";
        public static final String COL_TR_STATUS = "COL_TR_STATUS";
        public static final String COL_TR_STANDARD_CODE = "COL_TR_STANDARD_CODE";
        public static final String COL_TR_CARD_COMPANY_CODE = "COL_TR_CARD_COMPANY_CODE";
        public static final String COL_TR_TRANSFER_DATE = "COL_TR_TRANSFER_DATE";
        public static final String COL_TR_CARD_TYPE = "COL_TR_CARD_TYPE";
        public static final String COL_TR_MESSAGE1 = "COL_TR_MESSAGE1";
        public static final String COL_TR_MESSAGE2 = "COL_TR_MESSAGE2";
        public static final String COL_TR_APPROVAL_NUMBER = "COL_TR_APPROVAL_NUMBER";
        public static final String COL_TR_TRANSACTION_UNIQUE_NUMBER = "COL_TR_TRANSACTION_UNIQUE_NUMBER";
        public static final String COL_TR_MERCHANT_NUMBER = "COL_TR_MERCHANT_NUMBER";
        public static final String COL_TR_ISSUANCE_CODE = "COL_TR_ISSUANCE_CODE";
        public static final String COL_TR_CARD_CATEGORY_NAME = "COL_TR_CARD_CATEGORY_NAME";
        public static final String COL_TR_PURCHASE_COMPANY_CODE = "COL_TR_PURCHASE_COMPANY_CODE";
        public static final String COL_TR_PURCHASE_COMPANY_NAME = "COL_TR_PURCHASE_COMPANY_NAME";
        public static final String COL_TR_WORKINGKEY_INDEX = "COL_TR_WORKINGKEY_INDEX";
        public static final String COL_TR_WORKINGKEY = "COL_TR_WORKINGKEY";
        public static final String COL_TR_BALANCE = "COL_TR_BALANCE";
        public static final String COL_TR_POINT1 = "COL_TR_POINT1";
        public static final String COL_TR_POINT2 = "COL_TR_POINT2";
        public static final String COL_TR_POINT3 = "COL_TR_POINT3";
        public static final String COL_TR_NOTICE1 = "COL_TR_NOTICE1";
        public static final String COL_TR_NOTICE2 = "COL_TR_NOTICE2";
        public static final String COL_TR_RESERVED = "COL_TR_RESERVED";
        public static final String COL_TR_GARVELIA_RESERVED = "COL_TR_GARVELIA_RESERVED";
        /**
         * The amount columns are TEXT, so ORDER BY or comparisons on them work on strings: "9000"
         * sorts after "10000" because '9' is greater than '1'.
         */
        public static final String COL_TR_TOTAL_AMT = "COL_TR_TOTAL_AMT";
        public static final String COL_TR_SERVICE_AMT = "COL_TR_SERVICE_AMT";
        public static final String COL_TR_VAT = "COL_TR_VAT";
        public static final String COL_TR_SUPPLY_AMT = "COL_TR_SUPPLY_AMT";
        public static final String COL_TR_TAXFREE_AMT = "COL_TR_TAXFREE_AMT";
        public static final String COL_TR_CARD_NO = "COL_TR_CARD_NO";
        public static final String COL_TR_INSTALLMENT = "COL_TR_INSTALLMENT";
        public static final String COL_TR_CASH_CUST_NO = "COL_TR_CASH_CUST_NO";
    }

    /**
     * Only COL_TR_KEY forms the key, so under SQLite's default conflict rule, inserting a second
     * row with an existing key fails. Duplicate COL_TR_INDEX values are allowed.
     */
    public static String pk = String.format(" PRIMARY KEY(%s)", TransactionEntity.COL_TR_KEY);

    /**
     * Adds one column per constant in declaration order, 41 in all, with COL_TR_INDEX as INTEGER
     * and the rest TEXT, then appends pk. pk is read once at class initialization, so assigning it
     * later leaves this string unchanged.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TransactionEntity.TABLE_NAME + " ("
            + TransactionEntity.COL_TR_INDEX + " INTEGER,"
            + TransactionEntity.COL_TR_KEY + " TEXT,"
            + TransactionEntity.COL_TR_TRANSACTION_CODE + " TEXT,"
            + TransactionEntity.COL_TR_OPERATION_CODE + " TEXT,"
            + TransactionEntity.COL_TR_TRANSFER_CODE + " TEXT,"
            + TransactionEntity.COL_TR_TRANSFER_TYPE + " TEXT,"
            + TransactionEntity.COL_TR_DEVICE_NUMBER + " TEXT,"
            + TransactionEntity.COL_TR_COMPANY_INFO + " TEXT,"
            + TransactionEntity.COL_TR_TRANSFER_SERIAL_NUMBER + " TEXT,"
            + TransactionEntity.COL_TR_STATUS + " TEXT,"
            + TransactionEntity.COL_TR_STANDARD_CODE + " TEXT,"
            + TransactionEntity.COL_TR_CARD_COMPANY_CODE + " TEXT,"
            + TransactionEntity.COL_TR_TRANSFER_DATE + " TEXT,"
            + TransactionEntity.COL_TR_CARD_TYPE + " TEXT,"
            + TransactionEntity.COL_TR_MESSAGE1 + " TEXT,"
            + TransactionEntity.COL_TR_MESSAGE2 + " TEXT,"
            + TransactionEntity.COL_TR_APPROVAL_NUMBER + " TEXT,"
            + TransactionEntity.COL_TR_TRANSACTION_UNIQUE_NUMBER + " TEXT,"
            + TransactionEntity.COL_TR_MERCHANT_NUMBER + " TEXT,"
            + TransactionEntity.COL_TR_ISSUANCE_CODE + " TEXT,"
            + TransactionEntity.COL_TR_CARD_CATEGORY_NAME + " TEXT,"
            + TransactionEntity.COL_TR_PURCHASE_COMPANY_CODE + " TEXT,"
            + TransactionEntity.COL_TR_PURCHASE_COMPANY_NAME + " TEXT,"
            + TransactionEntity.COL_TR_WORKINGKEY_INDEX + " TEXT,"
            + TransactionEntity.COL_TR_WORKINGKEY + " TEXT,"
            + TransactionEntity.COL_TR_BALANCE + " TEXT,"
            + TransactionEntity.COL_TR_POINT1 + " TEXT,"
            + TransactionEntity.COL_TR_POINT2 + " TEXT,"
            + TransactionEntity.COL_TR_POINT3 + " TEXT,"
            + TransactionEntity.COL_TR_NOTICE1 + " TEXT,"
            + TransactionEntity.COL_TR_NOTICE2 + " TEXT,"
            + TransactionEntity.COL_TR_RESERVED + " TEXT,"
            + TransactionEntity.COL_TR_GARVELIA_RESERVED + " TEXT,"
            + TransactionEntity.COL_TR_TOTAL_AMT + " TEXT,"
            + TransactionEntity.COL_TR_SERVICE_AMT + " TEXT,"
            + TransactionEntity.COL_TR_VAT + " TEXT,"
            + TransactionEntity.COL_TR_SUPPLY_AMT + " TEXT,"
            + TransactionEntity.COL_TR_TAXFREE_AMT + " TEXT,"
            + TransactionEntity.COL_TR_CARD_NO + " TEXT,"
            + TransactionEntity.COL_TR_INSTALLMENT + " TEXT,"
            + TransactionEntity.COL_TR_CASH_CUST_NO + " TEXT,"
            + pk + ")";

    /**
     * IF EXISTS makes the drop a no-op when the table is absent, so it can run before
     * SQL_CREATE_TABLE to rebuild the table, discarding every stored row.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TransactionEntity.TABLE_NAME;

    /**
     * Holds one transaction row: 41 fields, one per column and in the same order as the constants
     * above. mIndex is an int for the INTEGER column, and every other field is a String.
     */
    public static class TransactionData {
        /**
         * Unlike the String fields, which start as null, an unset mIndex reads as 0.
         */
        public int mIndex;
        public String mKey;
        public String mTRTransactionCode;  //거래 구분 코드
        public String mTROperationCode;  //작업 구분 코드
        public String mTRTransferCode;  //전송 구분 코드
        public String mTRTransferType;  //전송 종류
        public String mTRDeviceNumber;  //단말기 번호
        public String mTRCompanyInfo;  //사업자 정보
        public String mTRTransferSerialNumber;  //전송 일련 번호
        public String mTRStatus;  //결과 상태
        public String mTRStandardCode;  //표준 전문 코드
        public String mTRCardCompanyCode;  //카드사 코드
        public String mTRTransferDate;  //전송 일시
        public String mTRCardType;  //카드 종류
        public String mTRMessage1;  //메시지1
        public String mTRMessage2;  //메시지2
        public String mTRApprovalNumber;  //승인 번호
        public String mTRTransactionUniqueNumber;  //거래 고유 번호
        public String mTRMerchantNumber;  //가맹점 번호
        public String mTRIssuanceCode;  //발급사 코드
        public String mTRCardCategoryName;  //카드 분류명
        public String mTRPurchaseCompanyCode;  //매입사 코드
        public String mTRPurchaseCompanyName;  //매입사 명
        public String mTRWorkingKeyIndex;  //작업KEY Index
        public String mTRWorkingKey;  //작업KEY
        public String mTRBalance;  //잔액
        public String mPoint1;  //포인트1
        public String mPoint2;  //포인트2
        public String mPoint3;  //포인트3
        public String mNotice1;  //Notice 데이터1
        public String mNotice2;  //Notice 데이터2
        public String mReserved;  //예비
        public String mGARVELIAReserved;  //추가 예비
        /**
         * Amounts are kept as strings to match the TEXT columns, so arithmetic such as adding
         * mSupplyAmt and mVAT needs an explicit parse first. For example, "1000" + "100" as
         * strings gives "1000100", not 1100.
         */
        public String mTotalAmt;         //total amount
        public String mServiceAmt;       //service amount
        public String mVAT;              //VAT tax.
        public String mSupplyAmt;          //공급 가액
        public String mTaxfreeAmt;        //면세금액
        public String mCardNo;
        /**
         * Installment is a String like the TEXT column it fills, so a value such as "03" keeps its
         * leading zero.
         */
        public String mInstallment;
        public String mCashCustNo;  //현금 영수증 발행시 휴대폰 번호
    }
}
