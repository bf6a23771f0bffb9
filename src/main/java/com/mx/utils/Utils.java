package com.mx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.mx.calnezo.spds.SyncReport;
import com.mx.calsato.MxHttpClient;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.account.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Utils {
    private static final String LOGTAG = "Utils";
    private static long sLogStart = 0;

    private Utils() {
    }

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] bitmap2byte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static float getDentisy(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * A byte count for display, e.g. "1.5 MB".
     */
    public static String getSizeString(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * logStart and logEnd time the code between them and log the span under tag.
     */
    public static void logStart() {
        sLogStart = System.currentTimeMillis();
    }

    public static void logEnd(String tag) {
        Log.d(tag, "took " + (System.currentTimeMillis() - sLogStart) + " ms");
    }

    /**
     * The bitmap scaled to width x height; null for a null bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void shareMessage(Context context, String title, String url) {
        AppUtils.shareMessage(context, title, url);
    }

    /**
     * Posts a failed sync's report, in the crash report's plain-text form, to the same report URL.
     * It is sent from its own thread, as the callers run on the main thread.
     */
    public static void sendSyncReport(User user, SyncReport report) {
        final String text = "AT_TIME : " + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()) + "\r\n"
                + "USER : " + user._uid + "\r\n"
                + "SYNC_SOURCE : " + report.getSyncSource().getName() + "\r\n"
                + "SYNC_STATUS : " + report.getSyncStatus() + "\r\n"
                + "LAST_ANCHOR : " + report.getSyncSource().getLastAnchor() + "\r\n\r\n";
        final String url = MxBrowserProperties.DEFAULT_TRACE_URL;
        new Thread() {
            @Override
            public void run() {
                try {
                    new MxHttpClient().post(url, text);
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
            }
        }.start();
    }
}
