/*
 * A single shared instance listens for two broadcast actions and decides whether to start a
 * bookmark sync. scheduleTask arms an hourly repeating alarm for the sync action. onReceiveAction
 * applies the account, network and sync-type checks and then calls startSynchronization.
 * startSynchronization hands a new BookmarkSyncTask to MxTaskManager, or returns null for an
 * anonymous user. The instance keeps the context given on the first getInstance call, and that
 * context is used for every later network check and task.
 */
package com.mx.garralia.bookmark;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mx.garralia.BrowserSettings;
import com.mx.garralia.BrowserSettings.SyncType;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.User;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxTaskManager;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;

public class BookmarkAutoSyncTask implements BroadcastDispatcher.BroadcastListener {
    private Context mContext = null;
    
    private static BookmarkAutoSyncTask mInstance;
    
    private boolean mScheduledTask = false;
    
    /**
     * Both listeners are registered only here, and getInstance builds at most one instance, so
     * each action is registered once.
     */
    private BookmarkAutoSyncTask(Context context) {
        mContext = context;
        BroadcastDispatcher.getInstance().registerBroadcastListener(
                "com.mx.service.SYNC_MXFAV", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.CONN_WIFI_ACTIVITY", this);
    }
    
    /**
     * Synchronized so that two threads calling this at once cannot each build an instance.
     * Contexts passed after the first call are ignored.
     */
    public synchronized static BookmarkAutoSyncTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BookmarkAutoSyncTask(context);
        }
        
        return mInstance;
    }
    
    /**
     * The flag stops this instance from setting up the alarm twice. The first alarm comes one hour
     * from now, then one every hour.
     */
    public void scheduleTask() {
        if (!mScheduledTask) {

            BroadcastDispatcher.getInstance().setupAlarmNotify(
                "com.mx.service.SYNC_MXFAV", SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR);
            
            mScheduledTask = true;
        }
    }

    /**
     * The returned task is whatever executeTask hands back, cast to BookmarkSyncTask. Callers must
     * handle null, which is returned when the online user is anonymous.
     */
    public BookmarkSyncTask startSynchronization() {
        Log.d("BookmarkAutoSyncTask", "start synchronize book-mark.");
        BookmarkSyncTask task = null;
        
        User user = AccountManager.getOnlineUser();
        
        if (!AccountManager.isAnonyMousUser(user)) {
            task = new BookmarkSyncTask(mContext, null);
            task = (BookmarkSyncTask) MxTaskManager.getInstance().executeTask(task);
        }
        
        return task;
    }
    
    @Override
    public void onReceiveAction(Context context, Intent intent) {
        // Neither action does anything until HAS_VERIFIED is true.
        if (AccountManager.HAS_VERIFIED) {
            if (intent.getAction().equals("com.mx.garralia.CONN_WIFI_ACTIVITY")) {
                if (BrowserSettings.getInstance().syncType == SyncType.Auto_WIFI) {
                    startSynchronization();
                }
            } else if (intent.getAction().equals("com.mx.service.SYNC_MXFAV")) {
                if (mContext == null) {
                    return;
                }

                int state = AppUtils.getNetworkState(mContext);
                SyncType type = BrowserSettings.getInstance().syncType;
                // With no connection nothing happens. Auto syncs on any connection, Auto_WIFI
                // syncs only when the state is Wi-Fi, and any other type never syncs here. For
                // example, a mobile connection with Auto_WIFI falls through without syncing.
                if (state != AppUtils.NETWORK_STATE_NOT_CONNECTED) {
                    if (type == SyncType.Auto) {
                        startSynchronization();
                    } else if (state == AppUtils.NETWORK_STATE_CONNECT_WITH_WIF) {
                        if (type == SyncType.Auto_WIFI) {
                            startSynchronization();
                        }
                    }
                }
            }
        }
    }
}
