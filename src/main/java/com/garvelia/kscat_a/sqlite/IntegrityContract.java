/*
 * Gathers the integrity-check table's name, column names and create/drop statements, plus a holder
 * class whose seven String fields follow the seven columns in the same order. The create statement
 * is built from the same column constants, so renaming a constant changes the DDL and any query
 * built from it together.
 */
package com.garvelia.kscat_a.sqlite;

import android.provider.BaseColumns;

public class IntegrityContract {
    private IntegrityContract() { }

    /**
     * Implementing BaseColumns brings in the _ID and _COUNT names, but the create statement below
     * defines no _id column.
     */
    public static class IntegrityEntity implements BaseColumns {
        public static final String TABLE_NAME = "TB_INTEGRITY_CHECK";

        public static final String COL_INTEGRITY_CHECK_DATE = "COL_INTEGRITY_CHECK_DATE";
        public static final String COL_INTEGRITY_CHECK_TIME = "COL_INTEGRITY_CHECK_TIME";
        public static final String COL_INTEGRITY_CHECK_TYPE = "COL_INTEGRITY_CHECK_TYPE";
        public static final String COL_INTEGRITY_CHECK_AUTO = "COL_INTEGRITY_CHECK_AUTO";
        public static final String COL_INTEGRITY_CHECK_RESULT = "COL_INTEGRITY_CHECK_RESULT";
        public static final String COL_INTEGRITY_CHECK_READER = "COL_INTEGRITY_CHECK_READER";
        public static final String COL_INTEGRITY_CHECK_SW = "COL_INTEGRITY_CHECK_SW";
    }

    /**
     * Date and time together form the key, so a second check recorded with the same date and time
     * pair conflicts with the first. SQL_CREATE_TABLE reads pk once when the class initializes, so
     * assigning pk later does not change it.
     */
    public static String pk = String.format(" PRIMARY KEY(%s, %s)", IntegrityEntity.COL_INTEGRITY_CHECK_DATE, IntegrityEntity.COL_INTEGRITY_CHECK_TIME);

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + IntegrityEntity.TABLE_NAME + " ("
            + IntegrityEntity.COL_INTEGRITY_CHECK_DATE + " TEXT,"
            + IntegrityEntity.COL_INTEGRITY_CHECK_TIME + " TEXT,"
            + IntegrityEntity.COL_INTEGRITY_CHECK_TYPE + " TEXT,"
            + IntegrityEntity.COL_INTEGRITY_CHECK_AUTO + " TEXT,"
            + IntegrityEntity.COL_INTEGRITY_CHECK_RESULT + " TEXT,"
            + IntegrityEntity.COL_INTEGRITY_CHECK_READER + " TEXT,"
            + IntegrityEntity.COL_INTEGRITY_CHECK_SW + " TEXT,"
            + pk + ")";


    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + IntegrityEntity.TABLE_NAME;


    public static class IntegrityData {
        public String mIntegrityCheckDate;
        public String mIntegrityCheckTime;
        public String mIntegrityCheckType;
        public String mIntegrityCheckAuto;
        public String mIntegrityCheckResult;
        public String mIntegrityCheckReader;
        public String mIntegrityCheckSW;
    }
}
