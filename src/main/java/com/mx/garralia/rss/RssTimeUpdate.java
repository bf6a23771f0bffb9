/*
 * Keeps RSS feeds refreshed by calling RssUpdateTask.updateRss on connectivity broadcasts and on a
 * two-hour alarm. setupRssTimeUpdate must be called with a Context. It registers the singleton
 * with BroadcastDispatcher for the Wi-Fi, mobile and check-update actions, then schedules the
 * alarm that sends the check-update action.
 */
package com.mx.garralia.rss;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mx.braretro.BroadcastDispatcher;

public class RssTimeUpdate implements BroadcastDispatcher.BroadcastListener {
	private Context mContext;

	private static final String LOG_TAG = "RssTimeUpdate";

	private static RssTimeUpdate sRssTimeUpdate = null;

	RssTimeUpdate() {

	}

	public static RssTimeUpdate getInstance() {
		if (sRssTimeUpdate == null) {
			sRssTimeUpdate = new RssTimeUpdate();
		}
		return sRssTimeUpdate;
	}

	public void setupRssTimeUpdate(Context context) {
		mContext = context;
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"com.mx.garralia.CONN_WIFI_ACTIVITY", this);
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"com.mx.garralia.CONN_MOBILE_ACTIVITY", this);
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"com.mx.service.CHECK_RSS_UPDATE", this);
		setupTaskSchedule();
	}

	private void setupTaskSchedule() {

		long triggerTime;
		long intervalTime;

		// 2 * 3600 * 1000 = 7,200,000 ms, which is two hours. The first alarm is set one interval
		// after now on the elapsed-realtime clock, and the same value is passed as the interval.
		intervalTime = 2 * 3600 * 1000L;

		triggerTime = SystemClock.elapsedRealtime();
		triggerTime += intervalTime;

		BroadcastDispatcher.getInstance().setupAlarmNotify(
				"com.mx.service.CHECK_RSS_UPDATE", triggerTime,
				intervalTime);
	}

	@Override
	public void onReceiveAction(Context context, Intent intent) {
		final String action = intent.getAction();

		// A connectivity change and the periodic alarm trigger the same update.
		if (action.equals("com.mx.garralia.CONN_WIFI_ACTIVITY")
				|| action
						.equals("com.mx.garralia.CONN_MOBILE_ACTIVITY")) {
			RssUpdateTask.updateRss(context);
		} else if (action
				.equals("com.mx.service.CHECK_RSS_UPDATE")) {
			RssUpdateTask.updateRss(context);
		}
	}

}
