package com.mx.garralia.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Starts downloads: picks the file on the external storage and adds the row that
 * DownloadService fetches.
 */
public class DownloadUtils {
    private static final String DEFAULT_MIMETYPE = "application/octet-stream";

    public static void onDownloadStart(Activity activity, String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
        onDownloadStart(activity, url, userAgent, contentDisposition, mimetype, contentLength, true, null);
    }

    /**
     * @param showToast false when the caller tells the user itself that the download started
     * @param fileName the file's name, or null to take it from contentDisposition or the URL
     */
    public static void onDownloadStart(Activity activity, String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength, boolean showToast,
            String fileName) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            boolean busy = Environment.MEDIA_SHARED.equals(state);
            new AlertDialog.Builder(activity)
                    .setTitle(busy ? R.string.download_sdcard_busy_dlg_title : R.string.download_no_sdcard_dlg_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(busy ? R.string.download_sdcard_busy_dlg_msg : R.string.download_no_sdcard_dlg_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        if (mimetype == null) {
            mimetype = guessMimeType(url, null);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        }
        File file = reserveFile(activity, fileName);

        ContentValues values = new ContentValues();
        values.put(Downloads.URI, url);
        values.put(Downloads.USER_AGENT, userAgent);
        values.put(Downloads.MIMETYPE, mimetype);
        values.put(Downloads.DATA, file.getAbsolutePath());
        values.put(Downloads.TITLE, file.getName());
        values.put(Downloads.DESCRIPTION, Uri.parse(url).getHost());
        values.put(Downloads.TOTAL_BYTES, contentLength > 0 ? contentLength : -1);
        values.put(Downloads.STATUS, Downloads.STATUS_PENDING);
        values.put(Downloads.CONTROL, Downloads.CONTROL_RUN);
        values.put(Downloads.VISIBILITY, Downloads.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        values.put(Downloads.LAST_MODIFICATION, System.currentTimeMillis());
        activity.getContentResolver().insert(Downloads.CONTENT_URI, values);
        if (showToast) {
            Toast.makeText(activity, R.string.download_pending, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A file of that name in the download folder (the "default_download_path" preference on the
     * external storage), numbered when the name is taken. It is created here so a second download
     * of the same name gets another one.
     */
    private static File reserveFile(Activity activity, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("default_download_path",
                        "MxBrowser/Downloads"));
        dir.mkdirs();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        File file = new File(dir, fileName);
        try {
            for (int i = 1; !file.createNewFile(); i++) {
                file = new File(dir, base + "-" + i + ext);
            }
        } catch (IOException e) {
            // the service reports the file error when it cannot write
        }
        return file;
    }

    /**
     * The media type of a Content-Type header without its parameters; never null.
     */
    public static String parseContentTypeHeader(String url, String contentType, String contentEncoding,
            String transferEncoding) {
        if (contentType == null) {
            return DEFAULT_MIMETYPE;
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim()
                .toLowerCase(Locale.US);
        return type.length() == 0 ? DEFAULT_MIMETYPE : type;
    }

    /**
     * The type that goes with the extension of a URL or file name, or with a bare extension;
     * null when unknown.
     */
    public static String guessMimeTypeFromExtension(String extOrUrl) {
        if (extOrUrl == null) {
            return null;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(extOrUrl);
        if (TextUtils.isEmpty(ext) && extOrUrl.indexOf('.') < 0 && extOrUrl.indexOf('/') < 0) {
            ext = extOrUrl;
        }
        return TextUtils.isEmpty(ext) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }

    /**
     * The type the URL's extension names, else the given type, else application/octet-stream.
     */
    public static String guessMimeType(String url, String mimetype) {
        String guessed = guessMimeTypeFromExtension(url);
        if (guessed != null) {
            return guessed;
        }
        return mimetype != null ? mimetype : DEFAULT_MIMETYPE;
    }
}
