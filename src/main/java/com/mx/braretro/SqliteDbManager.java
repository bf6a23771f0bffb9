/*
 * A process-wide singleton that registers each database name with a version and a DbInitCallBack.
 * On first use, it builds one SQLiteOpenHelper per name, and that helper forwards onCreate and
 * onUpgrade to the callback along with the name. registerAppDataBase must run before the first
 * getDataBase for that name. Every method synchronizes on the instance.
 */
package com.mx.braretro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Opens the app's databases by name. Each name is registered with its version and a callback
 * that creates or upgrades its tables; the open database is kept until closeAll.
 */
public class SqliteDbManager {

    public static interface DbInitCallBack {
        void onCreate(String dbName, SQLiteDatabase db);

        void onUpgrade(String dbName, SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static SqliteDbManager sInstance = null;

    /**
     * Re-registering a name replaces its version and callback, but a helper already built keeps
     * the earlier ones until closeAll.
     */
    private final HashMap<String, Integer> mVersions = new HashMap<String, Integer>();
    private final HashMap<String, DbInitCallBack> mCallBacks = new HashMap<String, DbInitCallBack>();
    private final HashMap<String, SQLiteOpenHelper> mHelpers = new HashMap<String, SQLiteOpenHelper>();

    public static synchronized SqliteDbManager getInstance() {
        if (sInstance == null) {
            sInstance = new SqliteDbManager();
        }
        return sInstance;
    }

    public synchronized void registerAppDataBase(String dbName, int version, DbInitCallBack cb) {
        mVersions.put(dbName, version);
        mCallBacks.put(dbName, cb);
    }

    /**
     * The writable database of a registered name, created or upgraded on first open.
     */
    public synchronized SQLiteDatabase getDataBase(Context ctx, final String dbName) {
        SQLiteOpenHelper helper = mHelpers.get(dbName);
        if (helper == null) {
            final DbInitCallBack cb = mCallBacks.get(dbName);
            // The version is unboxed here, so a name that was never registered throws
            // NullPointerException.
            helper = new SQLiteOpenHelper(ctx, dbName, null, mVersions.get(dbName)) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    cb.onCreate(dbName, db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    cb.onUpgrade(dbName, db, oldVersion, newVersion);
                }
            };
            mHelpers.put(dbName, helper);
        }
        // Opening runs onCreate for a new file, or onUpgrade when the stored version is older.
        return helper.getWritableDatabase();
    }

    public synchronized void closeAll() {
        for (SQLiteOpenHelper helper : mHelpers.values()) {
            helper.close();
        }
        // Cleared so that the next getDataBase builds a new helper and reopens the file.
        mHelpers.clear();
    }
}
