/*
 * Refreshes the RSS home-screen widgets and, on request, fetches today's weather in the
 * background. onStart puts every RssWidget id into a static queue guarded by mLock and starts a
 * worker thread if none is running. run drains that queue, pushing the same RemoteViews to each
 * id, then sets an alarm that restarts the service with the widget-update action six seconds
 * later. The weather action also runs getTodayWeatherInfo on its own thread, which fills the
 * static bm and weatherData.
 */
package com.mx.garralia.rss;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.mx.garralia.MxBrowserProperties;
import com.mx.utils.AppUtils;
import com.mx.obrora.weather.Weather;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RssUpdateService extends Service implements Runnable {
	/**
	 * Parsed as milliseconds in run, so it means 6000 ms, or six seconds.
	 */
	private static final String UPDATE_TIMER = "6000";

	static Bitmap bm = null;
	/**
	 * Filled by getTodayWeatherInfo: index 0 holds the city name, index 1 the temperature range,
	 * index 2 the description.
	 */
	static String[] weatherData = new String[3];

	private static AlarmManager mAlarm;
	private static PendingIntent mPending;

	private static Queue<Integer> mAppWidgetIds = new LinkedList<Integer>();
	/**
	 * True while a worker thread is draining mAppWidgetIds. onStart sets it and only
	 * hasMoreUpdates clears it, both under mLock.
	 */
	private static boolean mThreadRunning = false;
	private static Object mLock = new Object();

	private RssWidgetUpdate mRssWgUpdate = new RssWidgetUpdate();

	public static void updateAppWidgetIds(int[] appWidgetIds) {
		synchronized (mLock) {
			for (int id : appWidgetIds) {
				mAppWidgetIds.add(id);
			}
		}
	}

	/**
	 * Returns 0 when the queue is empty. run calls this right after hasMoreUpdates has seen ids.
	 */
	public int getNextWidgetId() {
		synchronized (mLock) {
			int id = 0;
			if (mAppWidgetIds.peek() == null) {
				id = 0;
			} else {
				id = mAppWidgetIds.poll();
			}
			return id;
		}
	}

	public static void cancelAlarm() {
		if (mAlarm != null && mPending != null)
			mAlarm.cancel(mPending);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Checking emptiness and clearing mThreadRunning under one lock means ids queued after this
	 * point make onStart start a new thread. They are not left for a worker that is about to exit.
	 */
	private boolean hasMoreUpdates() {
		synchronized (mLock) {
			boolean has = !mAppWidgetIds.isEmpty();
			if (has == false) {
				mThreadRunning = false;
			}
			return has;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			if ("com.mx.rsswidget.RSS_WIDGET_UPDATE".equals(intent.getAction())) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(this);
				ComponentName componentName = new ComponentName(this,
						RssWidget.class);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(componentName);
				updateAppWidgetIds(appWidgetIds);
			} else if ("com.mx.garralia.weather".equals(intent.getAction())) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(this);
				ComponentName componentName = new ComponentName(this,
						RssWidget.class);
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(componentName);
				updateAppWidgetIds(appWidgetIds);
				new Thread() {
					public void run() {
						try {
							getTodayWeatherInfo();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}

		// The flag check under mLock keeps at most one thread draining the queue; later starts
		// only add ids for it.
		synchronized (mLock) {
			if (mThreadRunning == false) {
				mThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	// get weather info
	public boolean getTodayWeatherInfo() {
		boolean isSuccess = false;

		Weather weather = new Weather();
		String cityID = weather.GetCityId();
		// An empty city id skips the fetch and returns false. A non-numeric id or error code
		// throws NumberFormatException, which the calling thread catches.
		if (cityID.length() != 0) {
			List<String> list = weather.getWeatherInfoByCityId(Integer
					.parseInt(cityID));
			if (list.size() == 0) {
				isSuccess = false;
			} else {
				// The first list entry is a status code; only 0 leads to reading today's info and
				// the day-2 detail.
				int errorCode = Integer.parseInt(list.get(0));
				if (errorCode == 0) {
					Weather.WeatherInfo winfo = weather.getTodayWeatherInfo(list);
					Weather.WeatherInfoDetail windfo = weather.getWeatherInfoByDay(2,
							list);
					String localPath = MxBrowserProperties.MX_DATA_DIR
							+ "/weather_" + winfo.WeatherID + ".png";
					try {
						File file = new File(localPath);
						BitmapDrawable iconDrawable = null;
						// The icon is cached in the data dir under its WeatherID. On a miss it is
						// loaded from the weather URL and saved there, so later calls read the
						// local file.
						if (file.exists()) {
							iconDrawable = (BitmapDrawable) AppUtils
									.loadDrawable(localPath);
							bm = iconDrawable.getBitmap();
						} else {
							try {
								String strImgUrl = MxBrowserProperties
										.getInstance().getWeatherUrl()
										+ "/icon/" + winfo.WeatherID + ".png";
								iconDrawable = (BitmapDrawable) AppUtils
										.loadDrawable(strImgUrl);
								AppUtils.saveBitmapToFile(iconDrawable
										.getBitmap(), localPath);
								bm = iconDrawable.getBitmap();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					weatherData[0] = winfo.CityName;
					weatherData[1] = windfo.TemperatureTo + " ~ "
							+ windfo.TemperatureFrom + " \u2103";
					weatherData[2] = windfo.WeatherDescriptionTotal;

					isSuccess = true;
				}
			}
		}
		return isSuccess;
	}

	@Override
	public void run() {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(RssUpdateService.this);
		RemoteViews views = null;
		while (hasMoreUpdates()) {
			int id = getNextWidgetId();
			try {
				// Channel data is loaded and the next item picked once a pass; every widget
				// receives the same views.
				if (views == null)
					views = RssWidget.updateAppWidget(
						RssUpdateService.this, mRssWgUpdate
								.loadChannelData(RssUpdateService.this));
				if (views != null) {
					appWidgetManager.updateAppWidget(id, views);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The alarm re-sends the widget-update action to this service, which queues all widget ids
		// again and starts another pass.
		Intent updateIntent = new Intent("com.mx.rsswidget.RSS_WIDGET_UPDATE");
		updateIntent.setClass(this, RssUpdateService.class);
		mPending = PendingIntent.getService(this, 0, updateIntent, 0);
		Time time = new Time();
		long nowTime = System.currentTimeMillis();
		time.set(Long.parseLong(UPDATE_TIMER) + nowTime);
		// The round trip through Time gives the wall-clock time six seconds from now; RTC_WAKEUP
		// fires even while the device sleeps.
		long updateTimes = time.toMillis(true);
		mAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mAlarm.set(AlarmManager.RTC_WAKEUP, updateTimes, mPending);
	}
}
