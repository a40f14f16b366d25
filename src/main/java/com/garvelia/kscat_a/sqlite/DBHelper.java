/*
 * Stores a payment app's local records in one SQLite database: shop configuration, reader
 * integrity-check results, card transactions and key/value app settings. Each public method opens
 * the database through SQLiteOpenHelper, runs one query, insert, update or delete, and closes it
 * again, so no call depends on another having run first. Transaction rows are keyed by a
 * yyMMddHHmmssSSS timestamp string, and most readers filter on a prefix of that key. The per-day
 * transaction counter lives in the application object (StateSetting): setTransactionSeq seeds it
 * from the table, and setTransactionData writes it into each row and advances it after a
 * successful insert. Two raw-SQL entry points record their last failure text, which getErrMsg
 * returns.
 */
package com.garvelia.kscat_a.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.widget.Toast;

import com.garvelia.kscat_a.common.StateSetting;
import com.garvelia.kscat_a.common.TransactionData;
import com.garvelia.kscat_a.common.Utils;
import com.garvelia.kscat_a.common.Utils.LogWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Schema creation and migration run through the SQLiteOpenHelper callbacks below; the remaining
 * public methods are the data access used by the rest of the app.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String TAG = "DBHelper";

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 4;

    public static final int DATABASE_OLD_VERSION = 2;
    public static final String DATABASE_NAME = "KSCAT_A.db";
    /**
     * Static, so it is shared by every instance, and each constructor call overwrites it. It is
     * used for logging, for the cast to the application object, for the files directory in
     * DBExport and for the export toast.
     */
    public static Context mContext;

    /**
     * Last error text from execNonQuery or execQuery; both reset it to "" before running, so it is
     * empty after a successful call. getErrMsg returns it.
     */
    private String mMsg = "";

    /**
     * Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file, onUpgrade when
     * the stored version is lower, and onDowngrade when it is higher, all on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Creates the four tables from the SQL held in each contract class. The statements run in
     * order inside one try, so if one throws, the ones after it are skipped and the exception is
     * only printed.
     */
    public void onCreate(SQLiteDatabase db) {
        LogWrapper.writeLog(mContext, TAG, "DbHelper onCreate");
        try{
            db.execSQL(ShopConfigContract.SQL_CREATE_TABLE);
            db.execSQL(IntegrityContract.SQL_CREATE_TABLE);
            db.execSQL(TransactionContract.SQL_CREATE_TABLE);
            db.execSQL(SettingContract.SQL_CREATE_TABLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Ignores oldVersion and newVersion and always runs the same ALTER, which adds the service
     * charge type column (default 0) that getShopConf and setShopConfig use. If the column already
     * exists, SQLite raises an error, which is caught and printed, so opening the database still
     * completes.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogWrapper.writeLog(mContext, TAG, "onUpgrade");
        try{
            db.execSQL("ALTER TABLE TB_SHOP_CONF ADD COLUMN COL_SHOP_CONF_SERVICE_CHARGE_TYPE INT(3) DEFAULT 0");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Overriding this replaces SQLiteOpenHelper's default downgrade handling, which throws.
     * Delegating to onUpgrade means a downgrade only retries the same column addition.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogWrapper.writeLog(mContext, TAG, "onDowngrade");
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns the first row of TB_SHOP_CONF, or null when the table is empty. With no WHERE or
     * ORDER BY, if several rows exist the returned one is whichever SQLite yields first. Callers
     * must handle the null case.
     */
    public ShopConfigContract.ShopConfigData getShopConf(){
        SQLiteDatabase db = this.getReadableDatabase();

        String limit = "1";

        Cursor cursor = db.query (
                "TB_SHOP_CONF",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null,
                limit
        );

        // Positions the cursor on the single row. When the table is empty, this returns false and
        // the count check below keeps the columns from being read.
        cursor.moveToFirst();

        ShopConfigContract.ShopConfigData result = null;

        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. For
        // example, the service charge type column is absent until onUpgrade has added it.
        if(cursor.getCount() != 0) {
            result = new ShopConfigContract.ShopConfigData();
            result.mTid = cursor.getString(cursor.getColumnIndexOrThrow("COL_SHOP_CONF_TID"));
            result.mVAT = cursor.getInt(cursor.getColumnIndexOrThrow("COL_SHOP_CONF_VAT"));
            result.mService = cursor.getInt(cursor.getColumnIndexOrThrow("COL_SHOP_CONF_SERVICE"));
            result.mServiceChargeType = cursor.getInt(cursor.getColumnIndexOrThrow("COL_SHOP_CONF_SERVICE_CHARGE_TYPE"));
            result.mBizNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_SHOP_CONF_BIZ_NO"));
            result.mPosSerialNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_SHOP_CONF_POS_SERIAL_NO"));
        }
        db.close();

        return result;
    }

    /**
     * Updates the POS serial number on the row matching both tid and biz_no; if no row matches,
     * inserts a new row with those three values. Returns true when either step touched a row.
     */
    public boolean setShopPosSerialNo(String tid, String biz_no, String pos_serial_no){
        long result = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("COL_SHOP_CONF_POS_SERIAL_NO", pos_serial_no);

        // update returns the number of rows changed, so 0 here means no row had this tid and
        // biz_no pair.
        result = db.update("TB_SHOP_CONF", values, "COL_SHOP_CONF_TID = ? AND COL_SHOP_CONF_BIZ_NO = ?", new String[]{tid, biz_no});

        // The key columns are added only for the insert, so the new row carries tid and biz_no
        // along with the serial. Its other columns take the table's defaults. With
        // CONFLICT_REPLACE, a row that clashes on a table constraint is deleted and replaced
        // instead of failing the insert.
        if( result == 0 ) {
            values.put("COL_SHOP_CONF_TID", tid);
            values.put("COL_SHOP_CONF_BIZ_NO", biz_no);

            result = db.insertWithOnConflict (
                    "TB_SHOP_CONF",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        }

        db.close();

        // Works for both paths: update gives a row count, and insertWithOnConflict gives the new
        // rowid or -1 on failure. Either way a value above 0 means success.
        return result > 0;
    }

    /**
     * Overwrites every row in TB_SHOP_CONF with the given five values, because the update has no
     * WHERE clause. When the table is empty, the update changes 0 rows and the same values are
     * inserted as the first row.
     */
    public boolean setShopConfig(String tid, int vat, int service, int service_charge_type, String biz_no){
        long result = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("COL_SHOP_CONF_TID", tid);
        values.put("COL_SHOP_CONF_VAT", vat);
        values.put("COL_SHOP_CONF_SERVICE", service);
        values.put("COL_SHOP_CONF_SERVICE_CHARGE_TYPE", service_charge_type);
        values.put("COL_SHOP_CONF_BIZ_NO", biz_no);

        // With a null where clause every row is updated. For example, two existing rows give a
        // result of 2, and both end up identical.
        result = db.update("TB_SHOP_CONF", values, null, null);

        if( result == 0 ) {
            result = db.insertWithOnConflict (
                    "TB_SHOP_CONF",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        }

        db.close();

        return result > 0;
    }

    /**
     * Inserts only tid and biz_no, without trying an update first. On a new row the VAT, service
     * and serial columns take their table defaults. If the insert clashes with an existing row,
     * REPLACE deletes that row and inserts this one, so the old row's other column values are
     * lost.
     */
    public boolean setShopConfig(String tid, String biz_no){
        long result = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("COL_SHOP_CONF_TID", tid);
        values.put("COL_SHOP_CONF_BIZ_NO", biz_no);

        result = db.insertWithOnConflict (
                "TB_SHOP_CONF",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        db.close();

        return result > 0;
    }

    /**
     * True when TB_INTEGRITY_CHECK has at least one row for today's date whose auto column is the
     * string "0". The date comes from the device clock in yyMMdd form, which matches the format
     * the date column is compared against here.
     */
    public boolean getAutoReaderIntegrity() {
        String[] selectionArgs = new String[2];

        final Date today = Calendar.getInstance().getTime();
        // Six-digit year-month-day text from the device clock in its default locale. Rows written
        // with any other date format would not match.
        final SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.getDefault());

        selectionArgs[0] = format.format(today);
        selectionArgs[1] = "0";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query (
                "TB_INTEGRITY_CHECK",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                "COL_INTEGRITY_CHECK_DATE = ? AND COL_INTEGRITY_CHECK_AUTO = ?",              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null
        );

        cursor.moveToFirst();

        try {
            db.close();
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }
    /**
     * Returns every integrity-check row whose date column equals date, ordered newest time first.
     * If there are no rows, the list is empty. If an exception occurs, it is logged and the rows
     * read so far are returned.
     */
    public ArrayList<IntegrityContract.IntegrityData> getIntegrityData(String date) {
        ArrayList<IntegrityContract.IntegrityData> result = new ArrayList<IntegrityContract.IntegrityData>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                "TB_INTEGRITY_CHECK",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                "COL_INTEGRITY_CHECK_DATE = ? ",              // The columns for the WHERE clause
                new String[]{date},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "COL_INTEGRITY_CHECK_TIME DESC"
        );

        // After moveToFirst, the if block reads row 0 and the while loop's moveToNext reads rows 1
        // onward. This keeps the DESC order from the query. With zero rows both calls return false
        // and nothing is added.
        cursor.moveToFirst();

        try{
            if(cursor.getCount() != 0) {

                IntegrityContract.IntegrityData data = new IntegrityContract.IntegrityData();

                data.mIntegrityCheckDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_DATE"));
                data.mIntegrityCheckTime = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_TIME"));
                data.mIntegrityCheckReader = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_READER"));
                data.mIntegrityCheckAuto = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_AUTO"));
                data.mIntegrityCheckType = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_TYPE"));
                data.mIntegrityCheckResult = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_RESULT"));

                result.add(data);
            }

            // moveToNext goes from the current position to the next row and returns false past the
            // last row. With three rows it returns true twice, so the list ends with three
            // entries.
            while (cursor.moveToNext()) {

                IntegrityContract.IntegrityData data = new IntegrityContract.IntegrityData();

                data.mIntegrityCheckDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_DATE"));
                data.mIntegrityCheckTime = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_TIME"));
                data.mIntegrityCheckReader = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_READER"));
                data.mIntegrityCheckAuto = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_AUTO"));
                data.mIntegrityCheckType = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_TYPE"));
                data.mIntegrityCheckResult = cursor.getString(cursor.getColumnIndexOrThrow("COL_INTEGRITY_CHECK_RESULT"));

                result.add(data);
            }

            db.close();
        } catch (Exception e) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
        }

        return result;
    }

    /**
     * Inserts one integrity-check row built from the six strings. With CONFLICT_REPLACE, a row
     * that clashes on a table constraint is replaced instead of rejected. Returns true only when
     * SQLite reports a rowid above 0; insertWithOnConflict returns -1 on failure.
     */
    public boolean setIntegrity(String date, String time, String reader, String auto, String type, String result){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("COL_INTEGRITY_CHECK_DATE", date);
        values.put("COL_INTEGRITY_CHECK_TIME", time);
        values.put("COL_INTEGRITY_CHECK_READER", reader);
        values.put("COL_INTEGRITY_CHECK_AUTO", auto);
        values.put("COL_INTEGRITY_CHECK_TYPE", type);
        values.put("COL_INTEGRITY_CHECK_RESULT", result);

        long rowId  = db.insertWithOnConflict(
                "TB_INTEGRITY_CHECK",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        db.close();

        return rowId > 0;
    }

    /**
     * Saves one card transaction. The row key is the current time down to milliseconds,
     * COL_TR_INDEX is the application's running row index, and each byte-array field of data is
     * turned into a string. Text fields shown to users are decoded as EUC-KR; the rest use the
     * platform default charset. After a successful insert the shared index is advanced, so a
     * failed insert leaves it unchanged.
     */
    public boolean setTransactionData(TransactionData data) throws UnsupportedEncodingException {
        Date date = Calendar.getInstance().getTime();
        // The key format yyMMddHHmmssSSS makes keys sort as text in time order, within one
        // century. This is why readers can use ORDER BY COL_TR_KEY and match a day with a yyMMdd
        // prefix plus "%".
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
        String transactionKey = format.format(date);
        long rowId = 0;

        // The application object must be a StateSetting; any other Application subclass makes this
        // cast throw ClassCastException.
        StateSetting globals = (StateSetting)mContext.getApplicationContext();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The index is read before the insert and advanced only after it succeeds, so two inserts
        // in a row without that advance would write the same index.
        values.put("COL_TR_INDEX", globals.getRowIndex());
        values.put("COL_TR_KEY", transactionKey);
        values.put("COL_TR_TRANSACTION_CODE", new String(data.transactionCode));
        values.put("COL_TR_OPERATION_CODE", new String(data.operationCode));
        values.put("COL_TR_TRANSFER_CODE", new String(data.transferCode));
        values.put("COL_TR_TRANSFER_TYPE", new String(data.transferType));
        values.put("COL_TR_DEVICE_NUMBER", new String(data.deviceNumber));
        values.put("COL_TR_COMPANY_INFO", new String(data.companyInfo));
        values.put("COL_TR_TRANSFER_SERIAL_NUMBER", new String(data.transferSerialNumber));
        values.put("COL_TR_STATUS", new String(data.status));
        values.put("COL_TR_STANDARD_CODE", new String(data.standardCode));
        values.put("COL_TR_CARD_COMPANY_CODE", new String(data.cardCompanyCode));
        values.put("COL_TR_TRANSFER_DATE", new String(data.transferDate));
        values.put("COL_TR_CARD_TYPE", new String(data.cardType));
        // The named-charset String constructor throws UnsupportedEncodingException if EUC-KR is
        // unavailable, which is why this method declares it. Every new String call here needs a
        // non-null array, or it throws NullPointerException.
        values.put("COL_TR_MESSAGE1", new String(data.message1, "EUC-KR"));
        values.put("COL_TR_MESSAGE2", new String(data.message2, "EUC-KR"));
        values.put("COL_TR_APPROVAL_NUMBER", new String(data.approvalNumber));
        values.put("COL_TR_TRANSACTION_UNIQUE_NUMBER", new String(data.transactionUniqueNumber));
        values.put("COL_TR_MERCHANT_NUMBER", new String(data.merchantNumber));
        values.put("COL_TR_ISSUANCE_CODE", new String(data.IssuanceCode));
        values.put("COL_TR_CARD_CATEGORY_NAME", new String(data.cardCategoryName,"EUC-KR"));
        values.put("COL_TR_PURCHASE_COMPANY_CODE", new String(data.purchaseCompanyCode));
        values.put("COL_TR_PURCHASE_COMPANY_NAME", new String(data.purchaseCompanyName, "EUC-KR"));
        values.put("COL_TR_BALANCE", new String(data.balance));
        values.put("COL_TR_POINT1", new String(data.point1));
        values.put("COL_TR_POINT2", new String(data.point2));
        values.put("COL_TR_POINT3", new String(data.point3));
        values.put("COL_TR_NOTICE1", new String(data.notice1, "EUC-KR"));
        values.put("COL_TR_NOTICE2", new String(data.notice2, "EUC-KR"));
        values.put("COL_TR_RESERVED", new String(data.reserved));
        values.put("COL_TR_GARVELIA_RESERVED", new String(data.KSNETreserved));
        values.put("COL_TR_WORKINGKEY_INDEX", new String(data.workingKeyIndex));
        values.put("COL_TR_WORKINGKEY", new String(data.workingKey));
        values.put("COL_TR_TOTAL_AMT", new String(data.totalAmt));
        values.put("COL_TR_SERVICE_AMT", new String(data.serviceAmt));
        values.put("COL_TR_VAT", new String(data.VAT));
        values.put("COL_TR_SUPPLY_AMT", new String(data.supplyAmt));
        values.put("COL_TR_TAXFREE_AMT", new String(data.taxfreeAmt));
        values.put("COL_TR_CARD_NO", new String(data.cardNo));
        values.put("COL_TR_INSTALLMENT", new String(data.installment));

        values.put("COL_TR_CASH_CUST_NO", new String(data.cashCustNo));

        rowId = db.insertWithOnConflict (
                "TB_TRANSACTION_DATA",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        db.close();

        // Only a positive rowid advances the counter. For example, a -1 from a failed insert
        // returns false and keeps the current index for the next attempt.
        if( rowId > 0 ){
            globals.rowIndexIncrease();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Seeds the shared row index from the highest COL_TR_INDEX among today's transactions, then
     * asks the application object to advance it, so the next setTransactionData continues the
     * day's sequence. The return value is always 1 and carries no status.
     */
    public int setTransactionSeq() {
        SQLiteDatabase db = this.getReadableDatabase();

        StateSetting globals = (StateSetting)mContext.getApplicationContext();

        // The alias keeps the column name COL_TR_INDEX in the result, so getColumnIndexOrThrow
        // below finds it even though the column is an aggregate.
        String myMaxValue = "max(COL_TR_INDEX) as COL_TR_INDEX";
        String whereFilterArg = "COL_TR_KEY LIKE ?";

        final Date today = Calendar.getInstance().getTime();
        final SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        // The prefix is today's yyMMdd followed by "%". LIKE then matches every key written today,
        // since keys start with the same six characters.
        String filter = format.format(today) + "%";

        String[] column = {
                myMaxValue
        };

        Cursor cursor = db.query (
                "TB_TRANSACTION_DATA",   // The table to query
                column,             // The array of columns to return (pass null to get all)
                whereFilterArg,              // The columns for the WHERE clause
                new String[]{filter},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null,
                null
        );

        cursor.moveToFirst();

        // An aggregate query without GROUP BY always returns exactly one row, so this check passes
        // even on a day with no transactions. In that case the MAX value in the row is NULL.
        if(cursor.getCount() != 0) {
            globals.setRowIndex(cursor.getInt(cursor.getColumnIndexOrThrow("COL_TR_INDEX")));
            globals.rowIndexIncrease();
        }

        db.close();

        return 1;
    }

    /**
     * Lists transactions whose key starts with dataFilter, newest key first. A yyMMdd filter
     * selects one day, and a shorter prefix such as yyMM selects a whole month. A trCode of
     * exactly "TOTAL" means any transaction code; any other value must equal
     * COL_TR_TRANSACTION_CODE. Only the columns needed for listing are copied, so taxfree amount,
     * cash customer number and the code fields stay unset.
     */
    public ArrayList<TransactionContract.TransactionData> getTransactionData(String dataFilter, String trCode) {
        ArrayList<TransactionContract.TransactionData> result = new ArrayList<TransactionContract.TransactionData>();

        SQLiteDatabase db = this.getReadableDatabase();

        String where = "COL_TR_KEY LIKE ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = dataFilter + "%";

        // The comparison is written as "TOTAL".equals so that a null trCode does not throw. A null
        // trCode takes the filtered branch.
        if(!"TOTAL".equals(trCode)) {
            selectionArgs = new String[2];
            selectionArgs[0] = dataFilter + "%";
            selectionArgs[1] = trCode;

            where = "COL_TR_KEY LIKE ?  AND COL_TR_TRANSACTION_CODE = ? ";
        }

        Cursor cursor = db.query (
                "TB_TRANSACTION_DATA",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                where,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "COL_TR_KEY DESC"
        );

        // This uses the same first-row-then-loop pattern as getIntegrityData, so the list keeps
        // the COL_TR_KEY DESC order. If an error occurs partway, the rows already added are still
        // returned.
        cursor.moveToFirst();

        try{
            if(cursor.getCount() != 0) {
                TransactionContract.TransactionData data = new TransactionContract.TransactionData();
                data.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("COL_TR_INDEX"));
                data.mTRTransactionCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_CODE"));
                data.mTROperationCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_OPERATION_CODE"));
                data.mTRTransferCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_CODE"));
                data.mCardNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_NO"));
                data.mTRCardCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_CATEGORY_NAME"));
                data.mTRPurchaseCompanyName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_PURCHASE_COMPANY_NAME"));
                data.mTRDeviceNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_DEVICE_NUMBER"));
                data.mTRMerchantNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MERCHANT_NUMBER"));
                data.mTRTransferDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_DATE"));
                data.mTRApprovalNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_APPROVAL_NUMBER"));
                data.mTRTransactionUniqueNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_UNIQUE_NUMBER"));
                data.mTotalAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TOTAL_AMT"));
                data.mInstallment= cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_INSTALLMENT"));
                data.mVAT = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_VAT"));
                data.mSupplyAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SUPPLY_AMT"));
                data.mServiceAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SERVICE_AMT"));
                data.mTRBalance = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_BALANCE"));
                data.mTRMessage1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE1"));
                data.mTRMessage2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE2"));
                data.mNotice1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE1"));
                data.mNotice2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE2"));

                result.add(data);
            }

            while (cursor.moveToNext()) {

                TransactionContract.TransactionData data = new TransactionContract.TransactionData();
                data.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("COL_TR_INDEX"));
                data.mTRTransactionCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_CODE"));
                data.mTROperationCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_OPERATION_CODE"));
                data.mTRTransferCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_CODE"));
                data.mCardNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_NO"));
                data.mTRCardCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_CATEGORY_NAME"));
                data.mTRPurchaseCompanyName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_PURCHASE_COMPANY_NAME"));
                data.mTRDeviceNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_DEVICE_NUMBER"));
                data.mTRMerchantNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MERCHANT_NUMBER"));
                data.mTRTransferDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_DATE"));
                data.mTRApprovalNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_APPROVAL_NUMBER"));
                data.mTRTransactionUniqueNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_UNIQUE_NUMBER"));
                data.mTotalAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TOTAL_AMT"));
                data.mInstallment= cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_INSTALLMENT"));
                data.mVAT = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_VAT"));
                data.mSupplyAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SUPPLY_AMT"));
                data.mServiceAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SERVICE_AMT"));
                data.mTRBalance = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_BALANCE"));
                data.mTRMessage1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE1"));
                data.mTRMessage2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE2"));
                data.mNotice1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE1"));
                data.mNotice2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE2"));

                result.add(data);

            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Looks up one transaction by its COL_TR_INDEX among the keys that start with dataFilter. The
     * ORDER BY and LIMIT 1 pick the newest key if the index appears more than once in that range.
     * When nothing matches, the result is a fresh, empty TransactionData rather than null, so
     * callers must check its fields. Compared with getTransactionData, this also copies the
     * taxfree amount and the cash customer number.
     */
    public TransactionContract.TransactionData getTransactionDataByIndex(String dataFilter, int Index) {

        TransactionContract.TransactionData result = new TransactionContract.TransactionData();

        SQLiteDatabase db = this.getReadableDatabase();

        String where = "COL_TR_KEY LIKE ?  AND COL_TR_INDEX = ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = dataFilter + "%";
        // The index is passed as text and compared with the = operator. SQLite applies the
        // column's type affinity, so "12" matches an integer 12.
        selectionArgs[1] = String.valueOf(Index);

        Cursor cursor = db.query (
                "TB_TRANSACTION_DATA",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                where,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "COL_TR_KEY DESC",
                "1"
        );

        cursor.moveToFirst();

        try{
            if(cursor.getCount() != 0) {
                TransactionContract.TransactionData data = new TransactionContract.TransactionData();
                data.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("COL_TR_INDEX"));
                data.mTRTransactionCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_CODE"));
                data.mTROperationCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_OPERATION_CODE"));
                data.mTRTransferCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_CODE"));
                data.mCardNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_NO"));
                data.mTRCardCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_CATEGORY_NAME"));
                data.mTRPurchaseCompanyName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_PURCHASE_COMPANY_NAME"));
                data.mTRDeviceNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_DEVICE_NUMBER"));
                data.mTRMerchantNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MERCHANT_NUMBER"));
                data.mTRTransferDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_DATE"));
                data.mTRApprovalNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_APPROVAL_NUMBER"));
                data.mTRTransactionUniqueNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_UNIQUE_NUMBER"));
                data.mTotalAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TOTAL_AMT"));
                data.mInstallment= cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_INSTALLMENT"));
                data.mVAT = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_VAT"));
                data.mSupplyAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SUPPLY_AMT"));
                data.mTaxfreeAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TAXFREE_AMT"));
                data.mServiceAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SERVICE_AMT"));
                data.mTRBalance = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_BALANCE"));
                data.mTRMessage1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE1"));
                data.mTRMessage2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE2"));
                data.mNotice1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE1"));
                data.mNotice2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE2"));
                data.mCashCustNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CASH_CUST_NO"));

                result = data;
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the row inserted most recently, taken by highest ROWID, whatever its date. It copies
     * every column the other readers copy plus the transfer type, codes, working key, points and
     * reserved fields. An empty table gives an empty TransactionData, not null.
     */
    public TransactionContract.TransactionData getTransactionDataForLast(){
        TransactionContract.TransactionData result = new TransactionContract.TransactionData();

        SQLiteDatabase db = this.getReadableDatabase();

        // ROWID grows with each insert, and a REPLACE also inserts a new row, so the highest ROWID
        // is the latest write. COL_TR_KEY would be an alternative ordering only if the device
        // clock never goes backwards.
        String sortOrder = "ROWID DESC";

        String limit = "1";

        Cursor cursor = db.query (
                "TB_TRANSACTION_DATA",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder,
                limit
        );

        cursor.moveToFirst();

        try{
            if(cursor.getCount() != 0) {
                TransactionContract.TransactionData data = new TransactionContract.TransactionData();
                data.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("COL_TR_INDEX"));
                data.mTRTransactionCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_CODE"));
                data.mTROperationCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_OPERATION_CODE"));
                data.mTRTransferCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_CODE"));
                data.mCardNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_NO"));
                data.mTRCardCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_CATEGORY_NAME"));
                data.mTRPurchaseCompanyName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_PURCHASE_COMPANY_NAME"));
                data.mTRDeviceNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_DEVICE_NUMBER"));
                data.mTRMerchantNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MERCHANT_NUMBER"));
                data.mTRTransferDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_DATE"));
                data.mTRApprovalNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_APPROVAL_NUMBER"));
                data.mTRTransactionUniqueNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_UNIQUE_NUMBER"));
                data.mTotalAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TOTAL_AMT"));
                data.mInstallment= cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_INSTALLMENT"));
                data.mVAT = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_VAT"));
                data.mSupplyAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SUPPLY_AMT"));
                data.mTaxfreeAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TAXFREE_AMT"));
                data.mServiceAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SERVICE_AMT"));
                data.mTRBalance = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_BALANCE"));
                data.mTRMessage1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE1"));
                data.mTRMessage2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE2"));
                data.mNotice1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE1"));
                data.mNotice2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE2"));
                data.mCashCustNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CASH_CUST_NO"));

                data.mTRTransferType = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_TYPE"));
                data.mTRCompanyInfo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_COMPANY_INFO"));
                data.mTRTransferSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_SERIAL_NUMBER"));
                data.mTRStatus = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_STATUS"));
                data.mTRStandardCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_STANDARD_CODE"));
                data.mTRCardCompanyCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_COMPANY_CODE"));
                data.mTRCardType = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_TYPE"));
                data.mTRIssuanceCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_ISSUANCE_CODE"));
                data.mTRPurchaseCompanyCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_PURCHASE_COMPANY_CODE"));
                data.mTRWorkingKeyIndex = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_WORKINGKEY_INDEX"));
                data.mTRWorkingKey = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_WORKINGKEY"));
                data.mPoint1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_POINT1"));
                data.mPoint2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_POINT2"));
                data.mPoint3 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_POINT3"));
                data.mReserved = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_RESERVED"));
                data.mGARVELIAReserved = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_GARVELIA_RESERVED"));

                result = data;
            }

            db.close();
        } catch (Exception e) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
        }

        return result;

    }

    /**
     * Same lookup as getTransactionDataByIndex, with dataFilter fixed to today's yyMMdd from the
     * device clock. For example, index 3 finds today's third-sequence transaction, not one from an
     * earlier day with the same index.
     */
    public TransactionContract.TransactionData getTransactionDataForLast(int index){
        TransactionContract.TransactionData result = new TransactionContract.TransactionData();

        SQLiteDatabase db = this.getReadableDatabase();

        String where = "COL_TR_KEY LIKE ?  AND COL_TR_INDEX = ? ";
        String[] selectionArgs = new String[2];

        final Date today = Calendar.getInstance().getTime();
        final SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        selectionArgs[0] = format.format(today) + "%";
        selectionArgs[1] = String.valueOf(index);

        Cursor cursor = db.query (
                "TB_TRANSACTION_DATA",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                where,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                "COL_TR_KEY DESC",
                "1"
        );

        cursor.moveToFirst();

        try{
            if(cursor.getCount() != 0) {
                TransactionContract.TransactionData data = new TransactionContract.TransactionData();
                data.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("COL_TR_INDEX"));
                data.mTRTransactionCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_CODE"));
                data.mTROperationCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_OPERATION_CODE"));
                data.mTRTransferCode = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_CODE"));
                data.mCardNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_NO"));
                data.mTRCardCategoryName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CARD_CATEGORY_NAME"));
                data.mTRPurchaseCompanyName = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_PURCHASE_COMPANY_NAME"));
                data.mTRDeviceNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_DEVICE_NUMBER"));
                data.mTRMerchantNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MERCHANT_NUMBER"));
                data.mTRTransferDate = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSFER_DATE"));
                data.mTRApprovalNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_APPROVAL_NUMBER"));
                data.mTRTransactionUniqueNumber = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TRANSACTION_UNIQUE_NUMBER"));
                data.mTotalAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TOTAL_AMT"));
                data.mInstallment= cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_INSTALLMENT"));
                data.mVAT = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_VAT"));
                data.mSupplyAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SUPPLY_AMT"));
                data.mTaxfreeAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_TAXFREE_AMT"));
                data.mServiceAmt = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_SERVICE_AMT"));
                data.mTRBalance = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_BALANCE"));
                data.mTRMessage1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE1"));
                data.mTRMessage2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_MESSAGE2"));
                data.mNotice1 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE1"));
                data.mNotice2 = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_NOTICE2"));
                data.mCashCustNo = cursor.getString(cursor.getColumnIndexOrThrow("COL_TR_CASH_CUST_NO"));

                result = data;
            }

            db.close();
        } catch (Exception e) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
        }

        return result;
    }

    /**
     * Writes one TB_APP_SETTING row for each entry in valueMap, all under the same m_class and
     * s_class and stamped with the same yyMMddHHmmssSSS time. CONFLICT_REPLACE lets a table
     * constraint on the class/key columns turn a repeated write into an overwrite. The return
     * value reflects only the last insert, and an empty map returns false because nothing is
     * written.
     */
    public boolean setAppSettings(String m_class, String s_class, HashMap<String,String> valueMap){
        long result = 0;
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
        String transactionKey = format.format(date);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The single ContentValues is reused for every row, but all five columns are put again in
        // each pass, so no value from the previous key carries over.
        Iterator<String> iterator = valueMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            values.put("COL_SETTING_M_CLASS", m_class);
            values.put("COL_SETTING_S_CLASS", s_class);
            values.put("COL_SETTING_KEY", key);
            values.put("COL_SETTING_VALUE", valueMap.get(key));
            values.put("COL_SETTING_UPDATE_DTIME", transactionKey);

            result = db.insertWithOnConflict (
                    "TB_APP_SETTING",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        }

        db.close();

        return result > 0;
    }

    /**
     * Collects key/value pairs from rows whose class columns start with m_class and s_class. LIKE
     * with "%" appended makes this a prefix match: an empty s_class matches every sub-class, and
     * "A" also matches "AB". If two matching rows share a key, the one read later overwrites the
     * earlier in the map, and row order is not specified.
     */
    public HashMap<String,String> getAppSettings(String m_class, String s_class) {
        HashMap<String, String> result = new HashMap<String, String>();

        SQLiteDatabase db = this.getReadableDatabase();

        String where = "COL_SETTING_M_CLASS LIKE ?  AND COL_SETTING_S_CLASS LIKE ? ";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = m_class + "%";
        selectionArgs[1] = s_class + "%";

        try{
            Cursor cursor = db.query (
                    "TB_APP_SETTING",   // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    where,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null
            );

            cursor.moveToFirst();

            // A do-while is used because moveToFirst has already placed the cursor on row 0.
            // Switching to a plain while (moveToNext()) loop would skip that first row.
            if(cursor.getCount() != 0) {
                do{
                    String key = cursor.getString(cursor.getColumnIndexOrThrow("COL_SETTING_KEY"));
                    String value = cursor.getString(cursor.getColumnIndexOrThrow("COL_SETTING_VALUE"));
                    result.put(key, value);
                }while (cursor.moveToNext());
            }

            db.close();
        } catch (Exception e) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
        }

        return result;

    }

    /**
     * Deletes transactions whose key sorts below a cutoff taken from Utils.getDate(-90), with its
     * first two characters dropped. Since keys begin with yyMMdd, the comparison is done as text
     * against that prefix.
     */
    public void deleteRegacyTR(){
        SQLiteDatabase db = this.getReadableDatabase();

        db.delete(
                "TB_TRANSACTION_DATA",
                "COL_TR_KEY < ?",
                new String[]{Utils.getDate(-90).substring(2)}
        );

        db.close();
    }

    /**
     * Removes integrity-check rows with a date column that sorts below a cutoff from
     * Utils.getDate(-30), trimmed by two characters the same way as in deleteRegacyTR. The
     * comparison is done as text, so the trimmed cutoff must use the same yyMMdd layout as the
     * stored dates.
     */
    public void deleteRegacyIntegrityCheck() {
        SQLiteDatabase db = this.getReadableDatabase();

        db.delete(
                "TB_INTEGRITY_CHECK",
                "COL_INTEGRITY_CHECK_DATE < ?",
                new String[]{Utils.getDate(-30).substring(2)}
        );

        db.close();
    }

    /**
     * Runs one SQL statement that returns no rows and reports success as a boolean. On failure the
     * exception is logged, its message is kept for getErrMsg, and false is returned. this.close()
     * closes the helper's open database, so the next call reopens it.
     */
    public boolean execNonQuery(String query) {
        mMsg = "";

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
            this.close();
        }
        catch (Exception ex) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(ex));
            mMsg = ex.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Runs a raw SELECT and returns every cell as a String in a rows-by-columns array. SQL NULLs
     * come back as null entries. The method returns null if any exception occurs, with the message
     * kept for getErrMsg. A query with no rows gives a zero-length array, not null.
     */
    public String[][] execQuery(String query) {
        mMsg = "";

        try {

            int row_count;
            int[] index = new int[2];

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, null);

            // index holds the two array dimensions. For example, 3 rows and 2 columns give {3, 2},
            // and Array.newInstance then builds a String[3][2].
            row_count = index[0] = cursor.getCount();
            int col_count = index[1] = cursor.getColumnCount();
            String[][] result = (String[][]) Array.newInstance(String.class, index);

            int i = 0;
            while(cursor.moveToNext()) {
                for(int j = 0; j < col_count; j++) {
                    result[i][j] = cursor.getString(j);
                }

                i += 1;
            }

            cursor.close();
            this.close();

            // Returns the array only when the number of rows read equals the count taken before
            // reading. Otherwise it falls through to return null.
            if(row_count == i) {
                return result;
            }
        } catch (Exception e) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
            mMsg = e.getMessage();
        }

        return null;
    }

    /**
     * Copies the database file from the system data directory into the app's private files
     * directory as KSCAT-A.sqlite. It shows a short toast when the backup file exists afterwards.
     * Nothing is copied if the files directory cannot be written or the source file is missing,
     * and any I/O failure is logged.
     */
    public void DBExport(){
        try {
            File sd = mContext.getFilesDir();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // The source path is resolved under Environment.getDataDirectory(), so it only
                // points at the live database when the app's package directory sits at that fixed
                // location.
                String currentDBPath = "/data/com.garvelia.kscat_a/databases/KSCAT_A.db";
                String backupDBPath = "KSCAT-A.sqlite";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes starting at position 0 of the destination.
                    // FileOutputStream has already truncated any earlier backup, so the result is
                    // a fresh full copy.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                if (backupDB.exists()) {
                    Toast.makeText(mContext, "DB Export Complete.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            LogWrapper.writeLog(mContext, TAG, Utils.getPrintStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Returns the message from the last failed execNonQuery or execQuery, or "" if the most recent
     * of those calls succeeded.
     */
    public String getErrMsg() {
        return this.mMsg;
    }
}
