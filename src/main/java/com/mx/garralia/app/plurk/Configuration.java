/*
 * Holds the Plurk client's process-wide settings: the saved login name and password, two one-way
 * choice flags, the UI language, the storage directories and a network flag. getInstance builds
 * one shared object on first use. Its constructor picks the language, settles and creates the
 * directories, loads the private "plurk" preferences and registers for connectivity broadcasts, in
 * that order. Setters commit to preferences and then update the cached fields the getters read.
 * The network flag and the path fields are static, so initFilePath changes the paths for the whole
 * process.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.google.jplurk.Lang;
import com.mx.garralia.MxBrowserProperties;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;

import java.io.File;

public class Configuration implements BroadcastDispatcher.BroadcastListener {

    private Context mContext;
    private String mKey;
    private String mSecret;
    private String mName;
    private String mPwd;
    private Lang mLang;
    /**
     * Cached copies of the stored flags, loaded in init and only ever set to true, by the two
     * choosed methods below.
     */
    private boolean mChoosedFollowMaxthon;
    private boolean mChoosedShareMaxthon;
    /**
     * Seeded in init from AppUtils.isNetworkAvailable, then overwritten by onReceiveAction on each
     * connectivity broadcast; static so it can be read without the instance.
     */
    public static boolean sIsNetworkAvailable;

    /**
     * Default locations under the shared data dir; initFilePath replaces all four when external
     * storage isn't mounted, and nothing in this class switches them back later.
     */
    public static String EMOTICON_PATH = MxBrowserProperties.MX_DATA_DIR + "Plurk/emoticon/";
    public static String IMAGE_PATH = MxBrowserProperties.MX_DATA_DIR + "Plurk/.image/";
    public static String JSON_PATH = MxBrowserProperties.MX_DATA_DIR + "Plurk/.json/";
    public static String PIC_PATH = MxBrowserProperties.MX_DATA_DIR + "Plurk/Pic/";
    public static String HOME_JSON = "home.json";
    public static String OWNER_JSON = "owner.json";

    private static final String PREFS_PLURK = "plurk";

    private static final String PREF_PWD = "pwd";

    private static final String PREF_UNAME = "uname";

    private static final String PREF_CHOOSED_FOLLOW_MAXTHON = "choosed_follow_maxthon";

    private static final String PREF_CHOOSED_SHARE_MAXTHON = "choosed_share_maxthon";

    public static final String API_KEY = "YOUR_PLURK_API_KEY";

    private static final String LOGTAG = "Configuration";

    private static Configuration _instance = null;

    private Configuration(Context context) {
        mContext = context;
        init();
    }

    /**
     * Only the first call's context is kept; later calls return the same object and ignore their
     * argument.
     */
    public static Configuration getInstance(Context context) {
        if (_instance == null) {
            _instance = new Configuration(context);
        }
        return _instance;

    }

    private void init() {
        // Directories are settled first, so the static paths hold their final values before
        // anything else in init runs.
        initLang();
        initFilePath();
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_PLURK, Context.MODE_PRIVATE);
        mName = prefs.getString(PREF_UNAME, null);
        mPwd = prefs.getString(PREF_PWD, null);
        mChoosedFollowMaxthon = prefs.getBoolean(PREF_CHOOSED_FOLLOW_MAXTHON, false);
        mChoosedShareMaxthon = prefs.getBoolean(PREF_CHOOSED_SHARE_MAXTHON, false);
        sIsNetworkAvailable = AppUtils.isNetworkAvailable(mContext);
        BroadcastDispatcher.getInstance().registerBroadcastListener(ConnectivityManager.CONNECTIVITY_ACTION, this);
    }

    public void destroy() {
        // _instance is kept, so getInstance still returns this object, which then gets no
        // connectivity updates and leaves sIsNetworkAvailable at its last value.
        BroadcastDispatcher.getInstance().unRegisterListener(this);
    }

    @Override
    public void onReceiveAction(Context context, Intent intent) {
        // An intent without this extra reads as false, so it counts as connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            sIsNetworkAvailable = false;
            Log.e(LOGTAG, "network has not been connected");
        } else {
            Log.e(LOGTAG, "network has been connected");
            sIsNetworkAvailable = true;
        }

    }

    public String getUserName() {
        return mName;
    }

    public String getPwd() {
        return mPwd;
    }

    /**
     * Checks for null only: a stored name of "" with password "x" gives needsLogin false, while
     * hasLogined returns false for the same values.
     */
    public boolean needsLogin() {
        boolean ret = true;
        if ((getUserName() != null) && (getPwd() != null)) {
            ret = false;
        }

        return ret;
    }

    public String getKeyFromPrefs() {
        return mKey;
    }

    public String getSecretFromPrefs() {
        return mSecret;
    }

    public boolean needsAuth() {
        boolean ret = true;
        if ((getKeyFromPrefs() != null) && (getSecretFromPrefs() != null)) {
            ret = false;
        }

        return ret;
    }

    public Lang getLang() {
        return mLang;
    }

    private void initLang() {
        // A code for which Lang.contains is false falls through to Lang.en and never reaches
        // Lang.valueOf.
        String countryCode = Utils.getCountryCode(mContext);
        if (Lang.contains(countryCode)) {
            mLang = Lang.valueOf(countryCode);
        } else {
            mLang = Lang.en;
        }
    }

    public void saveLoginInfo(String uname, String pwd) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_PLURK, Context.MODE_PRIVATE);
        // commit blocks until the write finishes; the cached fields are set afterwards, whatever
        // commit returns.
        prefs.edit().putString(PREF_UNAME, uname).putString(PREF_PWD, pwd).commit();
        mName = uname;
        mPwd = pwd;
    }

    /**
     * Stores the flag and keeps it, so getChoosedFollowMaxthon answers true from now on.
     */
    public void choosedFollowMaxthon() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_PLURK, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_CHOOSED_FOLLOW_MAXTHON, true).commit();
        mChoosedFollowMaxthon = true;
    }

    /**
     * Same store-then-cache pattern as the follow flag, applied to the share flag.
     */
    public void choosedShareMaxthon() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_PLURK, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_CHOOSED_SHARE_MAXTHON, true).commit();
        mChoosedShareMaxthon = true;
    }

    public boolean hasLogined() {
        // Stricter than needsLogin: both values must be non-null and non-empty.
        if (mName != null && !mName.equals("") && mPwd != null && !mPwd.equals("")) {
            return true;
        }
        return false;
    }

    public boolean getChoosedFollowMaxthon() {
        return mChoosedFollowMaxthon;
    }

    public boolean getChoosedShareMaxthon() {
        return mChoosedShareMaxthon;
    }

    public void initFilePath() {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, a read-only mount included, switches to the
        // app-private paths.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // no external storage, fall back to the app's private files
            EMOTICON_PATH = "/data/data/" + mContext.getPackageName() + "/files/Plurk/emoticon/";
            IMAGE_PATH = "/data/data/" + mContext.getPackageName() + "/files/Plurk/.image/";
            JSON_PATH = "/data/data/" + mContext.getPackageName() + "/files/Plurk/.json/";
            PIC_PATH = "/data/data/" + mContext.getPackageName() + "/files/Plurk/PIC/";
        }
        // mkdirs also creates missing parents, such as the Plurk folder before Plurk/emoticon/;
        // directories that already exist are left alone.
        createDirIfNoExists(EMOTICON_PATH);
        createDirIfNoExists(IMAGE_PATH);
        createDirIfNoExists(JSON_PATH);
        createDirIfNoExists(PIC_PATH);
    }

    private void createDirIfNoExists(String dirPath) {
        File path = new File(dirPath);
        if (!path.exists()) {
            path.mkdirs();
        }
    }

}
