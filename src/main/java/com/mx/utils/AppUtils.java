/*
 * Static helpers with no shared state except the "mx_versions" preferences file. They report
 * network state, load drawables from a URL or a file, delegate bitmap resizing and saving, and
 * build launcher-shortcut and share intents. They also read screen metrics and keep per-name
 * version numbers; isNewVersion parses a version, compares it with the stored one and stores it
 * when it is higher.
 */
package com.mx.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.mx.calsato.MxHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AppUtils {
    /**
     * Values returned by getNetworkState; any connected network other than Wi-Fi reports as
     * mobile.
     */
    public static final int NETWORK_STATE_NOT_CONNECTED = 0;
    public static final int NETWORK_STATE_CONNECT_WITH_WIF = 1;
    public static final int NETWORK_STATE_CONNECT_WITH_MOBILE = 2;

    /**
     * One int per name, written by setVersion and isNewVersion.
     */
    private static final String VERSION_PREFS = "mx_versions";

    private AppUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) != NETWORK_STATE_NOT_CONNECTED;
    }

    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is null when there is no default network, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return NETWORK_STATE_NOT_CONNECTED;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_STATE_CONNECT_WITH_WIF
                : NETWORK_STATE_CONNECT_WITH_MOBILE;
    }

    /**
     * An image from an http(s) URL or a local file path; null when it cannot be decoded.
     */
    public static Drawable loadDrawable(String urlOrPath) throws IOException {
        if (!urlOrPath.startsWith("http://") && !urlOrPath.startsWith("https://"))
            return Drawable.createFromPath(urlOrPath);
        // The request goes through the app's own connection factory.
        HttpURLConnection conn = new MxHttpClient().getMxURLConnection(new URL(urlOrPath));
        try {
            // Any status other than 200, even another 2xx, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            try {
                // The nested finally blocks close the stream before the connection is
                // disconnected, even when decoding throws.
                return Drawable.createFromStream(in, urlOrPath);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Utils.resizeBitmap(bitmap, width, height);
    }

    public static void saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
        ImageUtils.saveBitmap(new File(path), bitmap);
    }

    /**
     * Sets the drawable as the view's background, tiled when it is a bitmap.
     */
    public static void setTileBackground(Resources res, int drawableId, View v) {
        Drawable d = res.getDrawable(drawableId);
        if (d instanceof BitmapDrawable)
            ((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        v.setBackgroundDrawable(d);
    }

    /**
     * Asks the launcher for a home-screen shortcut that opens url.
     */
    public static void createShortcutIcon(Context context, String url, String title, int iconResId) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A broadcast to launchers that accept this action; no result comes back.
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResId));
        context.sendBroadcast(add);
    }

    public static void shareMessage(Context context, String text) {
        // With a null subject, no subject extra is added and the chooser has no title.
        shareMessage(context, null, text);
    }

    /**
     * Offers text (and a subject, when not null) to the apps that can send plain text.
     */
    public static void shareMessage(Context context, String subject, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (subject != null)
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, subject);
        // NEW_TASK lets a non-Activity context start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static int getCurScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * "WIDTHxHEIGHT" in pixels.
     */
    public static String getScreenResolution(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // For example "720x1280"; the values follow the current orientation.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * The version number in versionText; 0 when it is not a number.
     */
    public static int getNewVersion(String versionText) {
        try {
            // "12" gives 12; "1.2", "" and null give 0.
            return Integer.parseInt(versionText);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The version last stored for name; 0 when none is.
     */
    public static int getVersion(Context context, String name) {
        // Mode 0 is a private preferences file.
        return context.getSharedPreferences(VERSION_PREFS, 0).getInt(name, 0);
    }

    public static void setVersion(Context context, String name, int version) {
        // commit writes synchronously before returning.
        context.getSharedPreferences(VERSION_PREFS, 0).edit().putInt(name, version).commit();
    }

    /**
     * True, once, for a version newer than the one stored for name; it is stored then.
     */
    public static boolean isNewVersion(Context context, String name, String version) {
        // Example: with 3 stored, "4" returns true and stores 4, and then "4" returns false. "abc"
        // parses as 0, which is never above a stored value, so it returns false.
        int v = getNewVersion(version);
        if (v <= getVersion(context, name))
            return false;
        setVersion(context, name, v);
        return true;
    }
}
