/*
 * Defines the settings table, with its create/drop statements and a holder class whose five String
 * fields follow the five columns in order.
 */
package com.garvelia.kscat_a.sqlite;

import android.provider.BaseColumns;

public class SettingContract {
    private SettingContract() { }

    public static class SettingEntity implements BaseColumns {
        public static final String TABLE_NAME = "TB_APP_SETTING";

        public static final String COL_SETTING_M_CLASS = "COL_SETTING_M_CLASS";
        public static final String COL_SETTING_S_CLASS = "COL_SETTING_S_CLASS";
        public static final String COL_SETTING_KEY = "COL_SETTING_KEY";
        public static final String COL_SETTING_VALUE = "COL_SETTING_VALUE";
        public static final String COL_SETTING_UPDATE_DTIME = "COL_SETTING_UPDATE_DTIME";
    }

    /**
     * Because the key spans M class, S class and key, one key name can hold separate values under
     * different class pairs. For example, (A, B, key1) and (A, C, key1) are two rows, while a
     * second (A, B, key1) conflicts.
     */
    public static String pk = String.format(" PRIMARY KEY(%s, %s, %s)", SettingEntity.COL_SETTING_M_CLASS, SettingEntity.COL_SETTING_S_CLASS, SettingEntity.COL_SETTING_KEY);

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + SettingEntity.TABLE_NAME + " ("
            + SettingEntity.COL_SETTING_M_CLASS + " TEXT,"
            + SettingEntity.COL_SETTING_S_CLASS + " TEXT,"
            + SettingEntity.COL_SETTING_KEY + " TEXT,"
            + SettingEntity.COL_SETTING_VALUE + " TEXT,"
            + SettingEntity.COL_SETTING_UPDATE_DTIME + " TEXT,"
            + pk + ")";

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + SettingEntity.TABLE_NAME;

    public static class SettingData {
        public String mMClass;
        public String mSClass;
        public String mKey;
        public String mValue;
        public String mDTime;
    }
}
