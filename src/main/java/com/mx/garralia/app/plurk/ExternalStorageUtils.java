/*
 * Static helpers reporting whether the primary external storage directory is readable or writable,
 * and its path, each looking the directory up again through Environment.
 */
package com.mx.garralia.app.plurk;

import android.os.Environment;

import java.io.File;

public class ExternalStorageUtils {

    public static boolean canRead() {
        return getExternalStorageFile().canRead();
    }

    public static boolean canWrite() {
        return getExternalStorageFile().canWrite();
    }

    public static File getExternalStorageFile() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getExternalStoragePath() {
        return getExternalStorageFile().getPath();
    }
}
