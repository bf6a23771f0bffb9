package com.mx.garralia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Rows of the statistics table in the common database. Each row is stamped with the time it was
 * written; MxStatisticTask uploads them and then deletes them.
 */
public final class StatisticsDbWrapper {

    private StatisticsDbWrapper() {
    }

    private static SQLiteDatabase getDb() {
        return BrowserDatabase.getInstance().getDatabase(BrowserDatabase.COMMON_DATABASE);
    }

    /**
     * The arguments follow the table's columns after time: login_state, type_name, type_action,
     * data.
     */
    public static void insert(int loginState, String typeName, int typeAction, String data) {
        ContentValues values = new ContentValues();
        values.put(MxTableDefine.StatisticsColumns.TIME, System.currentTimeMillis());
        values.put(MxTableDefine.StatisticsColumns.LOGIN_STATE, loginState);
        values.put(MxTableDefine.StatisticsColumns.TYPE_NAME, typeName);
        values.put(MxTableDefine.StatisticsColumns.TYPE_ACTION, typeAction);
        values.put(MxTableDefine.StatisticsColumns.DATA, data);
        getDb().insert(MxTableDefine.STATISTICS_TABLE, null, values);
    }

    /**
     * Every row, oldest first. The caller closes the cursor.
     */
    public static Cursor getAllEntries() {
        return getDb().query(MxTableDefine.STATISTICS_TABLE, MxTableDefine.STATISTICS_PROJECTION,
                null, null, null, null, MxTableDefine.StatisticsColumns.TIME);
    }

    public static void deleteAllEntries() {
        getDb().delete(MxTableDefine.STATISTICS_TABLE, null, null);
    }
}
