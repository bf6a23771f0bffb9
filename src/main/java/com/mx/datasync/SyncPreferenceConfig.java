/*
 * Stores one user's sync state in a private SharedPreferences file named after the uid. Each save
 * commits before it returns.
 */
package com.mx.datasync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sync engine's stored values (anchors, statuses) for one user.
 */
public class SyncPreferenceConfig {
    private final SharedPreferences mPrefs;

    public SyncPreferenceConfig(Context ctx, String uid) {
        mPrefs = ctx.getSharedPreferences("sync_config_" + uid, Context.MODE_PRIVATE);
    }

    public long loadLongKey(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public int loadIntKey(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void saveLongKey(String key, long value) {
        // commit writes on the calling thread and blocks until the write is done.
        mPrefs.edit().putLong(key, value).commit();
    }

    public void saveIntKey(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }
}
