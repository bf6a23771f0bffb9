package com.mx.garralia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mx.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the data of a 1.x installation into a newly created user database. Version 1.x kept a
 * single database, mxbrowser.db; the rows of each of its tables that the new database also has
 * are copied, column by column where the names match. The old file is then renamed, so only the
 * first user database gets the data.
 */
public class DataImportFromV1x {

    private static final String LOGTAG = "DataImportFromV1x";

    static final String V1X_DATABASE = "mxbrowser.db";

    private static final String[] TABLES = { "bookmark", "history", "quickdial", "channel", "channel_item" };

    private final Context mContext;

    private final SQLiteDatabase mDb;

    public DataImportFromV1x(Context context, SQLiteDatabase db) {
        mContext = context;
        mDb = db;
    }

    public void importUserData() {
        File file = mContext.getDatabasePath(V1X_DATABASE);
        if (!file.exists()) {
            return;
        }
        SQLiteDatabase old = null;
        try {
            old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            for (String table : TABLES) {
                importTable(old, table);
            }
        } catch (SQLiteException e) {
            Log.w(LOGTAG, "import from " + file + " failed", e);
        } finally {
            if (old != null) {
                old.close();
            }
        }
        file.renameTo(new File(file.getPath() + ".imported"));
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        } finally {
            c.close();
        }
        return names;
    }

    private void importTable(SQLiteDatabase old, String table) {
        List<String> shared = columns(old, table);
        shared.retainAll(columns(mDb, table));
        if (shared.isEmpty()) {
            return;
        }
        Cursor c = old.query(table, shared.toArray(new String[shared.size()]), null, null, null, null, null);
        try {
            ContentValues values = new ContentValues();
            while (c.moveToNext()) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(c, values);
                // blobs come back as text from cursorRowToContentValues
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                        values.put(c.getColumnName(i), c.getBlob(i));
                    }
                }
                mDb.insert(table, null, values);
            }
            Log.i(LOGTAG, "imported " + c.getCount() + " rows of " + table);
        } finally {
            c.close();
        }
    }
}
