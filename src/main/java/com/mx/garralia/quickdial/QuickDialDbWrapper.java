/*
 * Static helpers that read and write the quickdial table, each fetching the user database again
 * through getDb, so they act on whatever user database BrowserDatabase holds at the time and keep
 * no state of their own. addQuickDial is the checked path used by the form: it tests the URL with
 * isExistQuickDialItem, stores through insertQuickDialItem and reports the outcome in a toast. The
 * other methods act on one row by id, count rows by source or read the whole table.
 */
package com.mx.garralia.quickdial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.MxTableDefine.QuickDialColumns;
import com.mx.garralia.app.plurk.R;

/**
 * The quickdial table of the current user's database. Source 1 marks the entries that come with
 * a server icon URL, source 0 the ones the user adds; type 2 marks entries taken from "more apps".
 */
public class QuickDialDbWrapper
{
    private static SQLiteDatabase getDb()
    {
        return BrowserDatabase.getInstance().getUserDb();
    }
    
    /**
     * Adds a user entry unless the URL is already on the quick dial; a toast tells which.
     */
    public static boolean addQuickDial(Context context, String title, String url)
    {
        // The duplicate test compares the URL string exactly, so two spellings of the same address
        // are both accepted.
        if (isExistQuickDialItem(url))
        {
            Toast.makeText(context, context.getText(R.string.quick_dial_url_had_exist), Toast.LENGTH_SHORT).show();
            return false;
        }
        // A user entry is stored without an icon URL or icon.
        insertQuickDialItem(title, url, null, null, 0, 1);
        Toast.makeText(context, context.getText(R.string.quick_dial_add_success), Toast.LENGTH_SHORT).show();
        return true;
    }
    
    public static Cursor getQuickDial()
    {
        // The caller owns the returned cursor and must close it.
        return getDb().query(MxTableDefine.QUICK_DIAL, MxTableDefine.QUICK_DIAL_PROJECTION,
                null, null, null, null, QuickDialColumns._ID);
    }
    
    public static int queryDuickDialItemCount(int source)
    {
        return (int) DatabaseUtils.queryNumEntries(getDb(), MxTableDefine.QUICK_DIAL,
                QuickDialColumns.SOURCE + "=?", new String[] { Integer.toString(source) });
    }
    
    public static long insertQuickDialItem(String title, String url, String iconUrl, byte[] icon,
            int source, int type)
    {
        ContentValues values = new ContentValues();
        values.put(QuickDialColumns.TITLE, title);
        values.put(QuickDialColumns.URL, url);
        values.put(QuickDialColumns.ICON_URL, iconUrl);
        values.put(QuickDialColumns.ICON, icon);
        values.put(QuickDialColumns.SOURCE, source);
        values.put(QuickDialColumns.TYPE, type);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return getDb().insert(MxTableDefine.QUICK_DIAL, null, values);
    }
    
    public static void updateQuickDial(String title, String url, int id)
    {
        ContentValues values = new ContentValues();
        values.put(QuickDialColumns.TITLE, title);
        values.put(QuickDialColumns.URL, url);
        // An id with no matching row changes nothing and reports no error; the same holds for the
        // delete below.
        getDb().update(MxTableDefine.QUICK_DIAL, values, QuickDialColumns._ID + "=?",
                new String[] { Integer.toString(id) });
    }
    
    public static void deleteQuickDialItem(int id)
    {
        getDb().delete(MxTableDefine.QUICK_DIAL, QuickDialColumns._ID + "=?",
                new String[] { Integer.toString(id) });
    }
    
    public static boolean isExistQuickDialItem(String url)
    {
        return DatabaseUtils.queryNumEntries(getDb(), MxTableDefine.QUICK_DIAL,
                QuickDialColumns.URL + "=?", new String[] { url }) > 0;
    }
}
