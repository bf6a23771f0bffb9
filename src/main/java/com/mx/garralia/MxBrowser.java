/*
 * Sets up process-wide singletons when the application starts and releases the database and
 * broadcast dispatcher on terminate. onCreate first tunes the Dalvik heap and prepares cookie
 * handling. It then initializes the shared managers one after another and ends by logging the
 * properties info and the package name.
 */
package com.mx.garralia;

import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.mx.garralia.account.AccountManager;
import com.mx.garralia.bookmark.BookmarkAutoSyncTask;
import com.mx.garralia.rss.RssTimeUpdate;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.SkinResource;
import com.mx.calsato.MxTaskBuilder;
import com.mx.utils.Log;

import dalvik.system.VMRuntime;

public class MxBrowser extends Application{
    private static final String LOGTAG = "browser";
    
    /**
     * TARGET_HEAP_UTILIZATION is 0.75, and HEAP_SIZE is 6 × 1024 × 1024 = 6,291,456 bytes. Both
     * are passed to VMRuntime in onCreate.
     */
    private static final float TARGET_HEAP_UTILIZATION = 0.75F;
    static final int HEAP_SIZE = 6 * 1024 * 1024;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        VMRuntime.getRuntime().setTargetHeapUtilization(
                TARGET_HEAP_UTILIZATION);
        VMRuntime.getRuntime().setMinimumHeapSize(HEAP_SIZE);
        // The cookie sync manager is created before expired cookies are removed through
        // CookieManager.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeExpiredCookie();
        MxTaskBuilder taskBuilder = new MxTaskBuilder();
        MxTaskManager.getInstance().setupTaskManager(this, taskBuilder);
        // MxBrowserProperties is initialized here, before the final log line reads getInfo from
        // it.
        MxBrowserProperties.getInstance().init(this);
        BroadcastDispatcher.getInstance().setup(this);
        BrowserSettings.getInstance().setContext(getBaseContext());
        NetworkConnectivityListener.getInstance(this);
        AccountManager.instance().init(this);
        BrowserDatabase.getInstance().setupDataBase(this);
        SkinResource.getInstance().setupSkinResource(this);
        RssTimeUpdate.getInstance().setupRssTimeUpdate(this);
        BookmarkAutoSyncTask.getInstance(this).scheduleTask();
        Log.i(LOGTAG, "info="+MxBrowserProperties.getInstance().getInfo()+","+getPackageName());
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on production devices, so this
        // cleanup cannot be relied on to run.
        super.onTerminate();
        BrowserDatabase.getInstance().closeDatabase();
        BroadcastDispatcher.getInstance().cleanBroadcast();
    }
}
