/*
 * Defines the shop configuration table, keyed by TID, and a holder class with one field per
 * column. The three INT(3) columns default to 10, 0 and 0 in SQL, and the holder's int fields
 * start at the same values, so an unset holder and a row inserted without them agree.
 * SQL_ALTER_TABLE adds the service charge type column to a table created without it.
 * SQL_CREATE_TABLE already includes that column, so SQLite rejects the ALTER on a table built from
 * it as a duplicate column.
 */
package com.garvelia.kscat_a.sqlite;

import android.provider.BaseColumns;

public class ShopConfigContract {
    // To prevent someone from accidentally instantiating the contract class,
    // give it a private constructor.
    private ShopConfigContract() { }

    //하나의 테이블에 대한 정보를 정의한다
    //테이블명, 컬럼명들,인덱스들에 대한 정의를 모아둔다
    public static class ShopConfigEntry implements BaseColumns {
        public static final String TABLE_NAME = "TB_SHOP_CONF";

        public static final String COL_SHOP_CONF_TID = "COL_SHOP_CONF_TID";
        public static final String COL_SHOP_CONF_BIZ_NAME = "COL_SHOP_CONF_BIZ_NAME";
        public static final String COL_SHOP_CONF_BIZ_NO = "COL_SHOP_CONF_BIZ_NO";
        public static final String COL_SHOP_CONF_BIZ_TEL_NO = "COL_SHOP_CONF_BIZ_TEL_NO";
        public static final String COL_SHOP_CONF_BIZ_ADDR = "COL_SHOP_CONF_BIZ_ADDR";
        public static final String COL_SHOP_CONF_POS_SERIAL_NO = "COL_SHOP_CONF_POS_SERIAL_NO";
        public static final String COL_SHOP_CONF_VAT = "COL_SHOP_CONF_VAT";
        public static final String COL_SHOP_CONF_SERVICE = "COL_SHOP_CONF_SERVICE";
        public static final String COL_SHOP_CONF_SERVICE_CHARGE_TYPE = "COL_SHOP_CONF_SERVICE_CHARGE_TYPE";
    }

    /**
     * Only TID forms the key, so each TID has at most one configuration row. This pk has no
     * leading space, and SQLite still parses the resulting "TEXT,PRIMARY KEY(...)".
     */
    public static String pk = String.format("PRIMARY KEY(%s)",  ShopConfigEntry.COL_SHOP_CONF_TID);

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + ShopConfigEntry.TABLE_NAME + " ("
            + ShopConfigEntry.COL_SHOP_CONF_TID + " TEXT,"
            + ShopConfigEntry.COL_SHOP_CONF_BIZ_NAME + " TEXT,"
            + ShopConfigEntry.COL_SHOP_CONF_BIZ_NO + " TEXT,"
            + ShopConfigEntry.COL_SHOP_CONF_BIZ_TEL_NO + " TEXT,"
            + ShopConfigEntry.COL_SHOP_CONF_BIZ_ADDR + " TEXT,"
            + ShopConfigEntry.COL_SHOP_CONF_POS_SERIAL_NO + " TEXT,"
            + ShopConfigEntry.COL_SHOP_CONF_VAT + " INT(3) DEFAULT 10,"
            + ShopConfigEntry.COL_SHOP_CONF_SERVICE + " INT(3) DEFAULT 0,"
            + ShopConfigEntry.COL_SHOP_CONF_SERVICE_CHARGE_TYPE + " INT(3) DEFAULT 0,"
            + pk + ")";

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + ShopConfigEntry.TABLE_NAME;


    /**
     * mVAT, mService and mServiceChargeType are ints while every other field is a String, matching
     * the INT(3) and TEXT column types.
     */
    public static class ShopConfigData {
        public String mTid;
        public String mBizName;
        public String mBizNo;
        public String mBizTelNo;
        public String mBizAddr;
        public String mPosSerialNo;
        public int mVAT = 10;
        public int mService = 0;
        public int mServiceChargeType = 0;
    }

    // 기존 ShopConfig 테이블에 서비스 요금 구분 컬럼 추가
    public static final String SQL_ALTER_TABLE = "ALTER TABLE " + ShopConfigEntry.TABLE_NAME
            + " ADD COLUMN COL_SHOP_CONF_SERVICE_CHARGE_TYPE INT(3) DEFAULT 0";

}
