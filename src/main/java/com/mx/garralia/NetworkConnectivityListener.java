/*
 * A single receiver, made on the first getInstance call and registered at once for the system
 * connectivity action, turns each system change into one of three app actions. onReceive reads the
 * current network state, maps it to an action and sends that action only to this package. It
 * remembers the last action sent so repeats are dropped.
 */
package com.mx.garralia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mx.utils.AppUtils;

/**
 * Turns the system's connectivity changes into the app's own broadcasts:
 * com.mx.garralia.CONN_WIFI_ACTIVITY, CONN_MOBILE_ACTIVITY or CONN_NO_ACTIVITY. Each carries
 * ConnectivityManager.EXTRA_NO_CONNECTIVITY. A change is sent only when the kind of connection
 * differs from the last one sent.
 */
public final class NetworkConnectivityListener extends BroadcastReceiver {

    private static NetworkConnectivityListener sInstance;

    private final Context mContext;

    /**
     * Null until the first broadcast, so the first change is always sent.
     */
    private String mLastAction = null;

    public static synchronized NetworkConnectivityListener getInstance(Context context) {
        if (sInstance == null) {
            // The singleton is kept in a static field, so it holds the application context rather
            // than whatever context the caller passed.
            sInstance = new NetworkConnectivityListener(context.getApplicationContext());
        }
        return sInstance;
    }

    @SuppressWarnings("deprecation")
    private NetworkConnectivityListener(Context context) {
        mContext = context;
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        switch (AppUtils.getNetworkState(mContext)) {
        case AppUtils.NETWORK_STATE_NOT_CONNECTED:
            action = MxActionDefine.NET_WORK_NO_ACTIVITY_ACTION;
            break;
        case AppUtils.NETWORK_STATE_CONNECT_WITH_WIF:
            action = MxActionDefine.NET_WORK_WIFI_ACTIVITY_ACTION;
            break;
        // Any state other than not connected or Wi-Fi counts as mobile.
        default:
            action = MxActionDefine.NET_WORK_MOBILE_ACTIVITY_ACTION;
        }
        if (action.equals(mLastAction)) {
            return;
        }
        mLastAction = action;
        Intent out = new Intent(action).setPackage(mContext.getPackageName());
        out.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                action == MxActionDefine.NET_WORK_NO_ACTIVITY_ACTION);
        mContext.sendBroadcast(out);
    }
}
