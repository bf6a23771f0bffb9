/*
 * Stores downloads in one SQLite table and serves it through the collection URI and a per-row id
 * URI. Each query, update and delete passes its selection through where(), which adds the id
 * condition for an id URI. Every successful write notifies Downloads.CONTENT_URI, the URI every
 * returned cursor watches, so open lists refresh after inserts, progress writes and deletes.
 * Inserts, and updates that set control to CONTROL_RUN or status to STATUS_RESET, start
 * DownloadService, which reads rows back through this provider and writes its progress to it.
 */
package com.mx.garralia.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The rows behind Downloads.CONTENT_URI, kept in downloads.db. A new row, or one set to run again,
 * starts DownloadService.
 */
public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;
    /**
     * Maps the collection path to DOWNLOADS and a path with a numeric id, such as download/7, to
     * DOWNLOADS_ID; anything else yields NO_MATCH.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(Downloads.AUTHORITY, "download", DOWNLOADS);
        sURIMatcher.addURI(Downloads.AUTHORITY, "download/#", DOWNLOADS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The helper opens or creates downloads.db lazily, on the first getReadableDatabase or
        // getWritableDatabase call, so no disk work happens here.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The column defaults let a bare insert stand as a queued download: pending
                // status, run control, and TOTAL_BYTES of -1, which the service also uses for an
                // unknown length.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + Downloads.URI + " TEXT,"
                        + Downloads.USER_AGENT + " TEXT,"
                        + Downloads.MIMETYPE + " TEXT,"
                        + Downloads.DATA + " TEXT,"
                        + Downloads.TITLE + " TEXT,"
                        + Downloads.DESCRIPTION + " TEXT,"
                        + Downloads.STATUS + " INTEGER DEFAULT " + Downloads.STATUS_PENDING + ","
                        + Downloads.CONTROL + " INTEGER DEFAULT " + Downloads.CONTROL_RUN + ","
                        + Downloads.VISIBILITY + " INTEGER DEFAULT " + Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED + ","
                        + Downloads.TOTAL_BYTES + " INTEGER DEFAULT -1,"
                        + Downloads.CURRENT_BYTES + " INTEGER DEFAULT 0,"
                        + Downloads.LAST_MODIFICATION + " INTEGER,"
                        + Downloads.SUPPORT_RANGE + " INTEGER DEFAULT 0);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // rows left running or pending by an earlier process go on
        getContext().startService(new Intent(getContext(), DownloadService.class));
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case DOWNLOADS:
            return "vnd.android.cursor.dir/download";
        case DOWNLOADS_ID:
            return "vnd.android.cursor.item/download";
        default:
            return null;
        }
    }

    /**
     * Narrows the selection to the row an id URI names.
     */
    private static String where(Uri uri, String selection) {
        int match = sURIMatcher.match(uri);
        if (match == DOWNLOADS_ID) {
            // concatenateWhere wraps both parts in parentheses, so selection "status=200" on
            // download/5 becomes "(status=200) AND (_id=5)"; an empty selection leaves only the id
            // condition.
            return DatabaseUtils.concatenateWhere(selection, Downloads._ID + "=" + ContentUris.parseId(uri));
        } else if (match != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        // Registering on the collection URI, even for a single-row query, lets the one
        // notifyChange each write makes reach every open cursor.
        c.setNotificationUri(getContext().getContentResolver(), Downloads.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through the collection URI; an id URI is rejected because the table
        // assigns the id.
        if (sURIMatcher.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        // insert returns -1 when SQLite rejects the row; then nothing is notified and the service
        // is not started.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
        getContext().startService(new Intent(getContext(), DownloadService.class));
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
            Integer control = values.getAsInteger(Downloads.CONTROL);
            Integer status = values.getAsInteger(Downloads.STATUS);
            // The service's own progress and result writes carry neither CONTROL_RUN nor
            // STATUS_RESET, so they do not restart it; a caller resuming a paused row by setting
            // control to 0, or resetting one with status 0, does.
            if ((control != null && control == Downloads.CONTROL_RUN)
                    || (status != null && status == Downloads.STATUS_RESET)) {
                getContext().startService(new Intent(getContext(), DownloadService.class));
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // where() throws for an unknown URI before anything is deleted; a delete that matches no
        // rows sends no notification.
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
        }
        return count;
    }
}
