package com.mx.garralia.account;

import android.content.Context;
import android.content.Intent;

import com.mx.braretro.BroadcastDispatcher;
import com.mx.garralia.MxActionDefine;
import com.mx.utils.AppUtils;

/**
 * Pauses the online-time reports while the device is offline and restarts them, with a report at
 * once, whenever a connection comes up.
 */
public class OnlineTimeStatConnListener implements BroadcastDispatcher.BroadcastListener {

    public OnlineTimeStatConnListener(Context context) {
        init(context);
    }

    /** Listens for connectivity and, when online, starts the reports. */
    public void init(Context context) {
        BroadcastDispatcher dispatcher = BroadcastDispatcher.getInstance();
        dispatcher.registerBroadcastListener(MxActionDefine.NET_WORK_WIFI_ACTIVITY_ACTION, this);
        dispatcher.registerBroadcastListener(MxActionDefine.NET_WORK_MOBILE_ACTIVITY_ACTION, this);
        dispatcher.registerBroadcastListener(MxActionDefine.NET_WORK_NO_ACTIVITY_ACTION, this);
        restart(AppUtils.isNetworkAvailable(context));
    }

    public void unreigisterListener() {
        BroadcastDispatcher.getInstance().unRegisterListener(this);
    }

    @Override
    public void onReceiveAction(Context context, Intent intent) {
        restart(!MxActionDefine.NET_WORK_NO_ACTIVITY_ACTION.equals(intent.getAction()));
    }

    /** One chain of reports at most: the waiting report is dropped before a new one starts. */
    private void restart(boolean online) {
        AccountManager.instance().pauseOnlineTimeStatistics();
        if (online) {
            AccountManager.instance().startOnlineTimeStatistics(0);
        }
    }
}
