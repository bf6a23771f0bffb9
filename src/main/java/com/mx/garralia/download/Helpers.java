package com.mx.garralia.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

public class Helpers {
    /**
     * Sets the row's control column: Downloads.CONTROL_RUN lets DownloadService fetch it,
     * Downloads.CONTROL_PAUSED makes it stop.
     */
    public static void writeControlValue(Context context, int downloadId, int control) {
        ContentValues values = new ContentValues();
        values.put(Downloads.CONTROL, control);
        context.getContentResolver().update(
                ContentUris.withAppendedId(Downloads.CONTENT_URI, downloadId), values, null, null);
    }
}
