package com.mx.braretro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers one receiver per action (or filter) on the application context and hands each
 * broadcast, on the main thread, to every listener of that receiver. Listeners are held weakly,
 * so a view that never unregisters does not outlive its activity.
 */
public final class BroadcastDispatcher {

    public static interface BroadcastListener {
        void onReceiveAction(Context context, Intent intent);
    }

    private static BroadcastDispatcher sInstance = null;

    private Context mContext = null;
    private final ArrayList<Receiver> mReceivers = new ArrayList<Receiver>();

    private BroadcastDispatcher() {
    }

    public static synchronized BroadcastDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new BroadcastDispatcher();
        }
        return sInstance;
    }

    /**
     * A new application context replaces the old one and its receivers.
     */
    public void setup(Context appContext) {
        if (mContext != null)
            cleanBroadcast();
        mContext = appContext.getApplicationContext();
    }

    /**
     * All actions share one receiver each; a listener registered twice is called once.
     */
    public void registerBroadcastListener(String action, BroadcastListener l) {
        for (Receiver r : mReceivers) {
            if (action.equals(r.mAction)) {
                r.add(l);
                return;
            }
        }
        Receiver r = new Receiver(action);
        r.add(l);
        register(r, new IntentFilter(action));
    }

    public void registerBroadcastListener(IntentFilter filter, BroadcastListener l) {
        Receiver r = new Receiver(null);
        r.add(l);
        register(r, filter);
    }

    /**
     * Removes the listener from every action; a receiver left with no listener is unregistered.
     */
    public void unRegisterListener(BroadcastListener l) {
        for (Iterator<Receiver> it = mReceivers.iterator(); it.hasNext();) {
            Receiver r = it.next();
            r.remove(l);
            if (r.mListeners.isEmpty()) {
                mContext.unregisterReceiver(r);
                it.remove();
            }
        }
    }

    public void cleanBroadcast() {
        for (Receiver r : mReceivers) {
            mContext.unregisterReceiver(r);
        }
        mReceivers.clear();
    }

    /**
     * Broadcasts action first at triggerAt (SystemClock.elapsedRealtime() time base) and then
     * every interval ms. A later call for the same action replaces the schedule.
     */
    public void setupAlarmNotify(String action, long triggerAt, long interval) {
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
                new Intent(action).setPackage(mContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAt, interval, pi);
    }

    private void register(Receiver r, IntentFilter filter) {
        mReceivers.add(r);
        if (Build.VERSION.SDK_INT >= 33)
            mContext.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(r, filter);
    }

    private static class Receiver extends BroadcastReceiver {
        final String mAction;
        final ArrayList<WeakReference<BroadcastListener>> mListeners = new ArrayList<WeakReference<BroadcastListener>>();

        Receiver(String action) {
            mAction = action;
        }

        void add(BroadcastListener l) {
            for (WeakReference<BroadcastListener> ref : mListeners) {
                if (ref.get() == l)
                    return;
            }
            mListeners.add(new WeakReference<BroadcastListener>(l));
        }

        void remove(BroadcastListener l) {
            for (Iterator<WeakReference<BroadcastListener>> it = mListeners.iterator(); it.hasNext();) {
                BroadcastListener cur = it.next().get();
                if (cur == null || cur == l)
                    it.remove();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A copy, because a listener may unregister itself while it is called.
            for (WeakReference<BroadcastListener> ref : new ArrayList<WeakReference<BroadcastListener>>(mListeners)) {
                BroadcastListener l = ref.get();
                if (l != null)
                    l.onReceiveAction(context, intent);
            }
        }
    }
}
