/*
 * Each method forwards to android.util.Log only while the shared static flag is true. The flag
 * starts false, so nothing is logged until some caller sets it.
 */
package com.mx.utils;

/**
 * android.util.Log wrapper: logs only while {@link #flag} is set.
 */
public final class Log {

    /**
     * The field is public and mutable, so any code can turn logging on or off for the whole
     * process at once.
     */
    public static boolean flag = false;

    private Log() {
    }

    public static void v(String tag, String msg) {
        // String.valueOf makes a null message print as "null".
        if (flag) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (flag) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (flag) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (flag) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable tr) {
        if (flag) android.util.Log.w(tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (flag) android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        if (flag) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (flag) android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
