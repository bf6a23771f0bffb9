/*
 * Drives the app under Robolectric to check that the RSS feeds refresh on their own. The test
 * starts the browser, finds the repeating alarm whose PendingIntent carries
 * CHECK_RSS_UPDATE_ACTION, fires it, then checks the toast and the feed paths recorded in
 * FeedStub.REQUESTS. Each connect call replaces the active network and broadcasts the change, so
 * the app reacts as it would to a real network change. The test then switches the auto-update
 * setting through the RSS settings screen and checks that mobile connections stop causing fetches
 * while Wi-Fi still does. FeedStub.REQUESTS only grows, so each check compares against a count
 * taken just before it.
 */
package com.mx.garralia.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxActionDefine;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedStub;

/**
 * The feeds update by themselves: every two hours, and when a connection comes up (only over
 * Wi-Fi once the setting says so).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RssBackgroundUpdateJobTest {

	/** Sets the active network (none, or of the given type) and lets the system tell the app. */
	@SuppressWarnings("deprecation")
	private static void connect(Application app, int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, meaning no connection at all; any other value
		// installs a connected NetworkInfo of that type before the broadcast goes out.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast is sent only after the network is set, so any receiver that queries the
		// ConnectivityManager sees the new state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Settling here lets the fetches started by the broadcast finish, so callers can count
		// requests right after connect returns.
		AppDriver.settle();
	}

	@Test
	public void feedsUpdateEveryTwoHoursAndOnConnecting() throws Exception {
		MxBrowserActivity browser = AppDriver.start(null);
		Application app = RuntimeEnvironment.getApplication();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm check = null;
		// Alarms for other actions are skipped; if several match, the last one wins.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (MxActionDefine.CHECK_RSS_UPDATE_ACTION.equals(
					shadowOf(alarm.operation).getSavedIntent().getAction())) {
				check = alarm;
			}
		}
		assertNotNull("the RSS alarm", check);
		assertEquals(2 * 3600 * 1000L, check.getIntervalMs());
		// The time left until the first trigger, measured from now on the elapsed-realtime clock.
		long wait = check.getTriggerAtMs() - SystemClock.elapsedRealtime();
		// The wait must be more than 7,000,000 ms and at most 7,200,000 ms, so the first check is
		// about two hours from startup, with up to 200 s allowed to have passed already.
		assertTrue("fires in two hours: " + wait, wait > 7000 * 1000L && wait <= 2 * 3600 * 1000L);
		alarms.fireAlarm(check);
		AppDriver.settle();
		assertEquals("New items(5)", ShadowToast.getTextOfLatestToast());
		assertTrue(FeedStub.REQUESTS.toString(), FeedStub.REQUESTS.containsAll(java.util.List.of("/news.xml", "/tech.xml")));

		// Baselines taken before the mobile connect, so the next assertions measure only what that
		// connection caused.
		int fetched = FeedStub.REQUESTS.size();
		int toasts = ShadowToast.shownToastCount();
		connect(app, ConnectivityManager.TYPE_MOBILE);
		// Under the default setting a mobile connection refetches both feeds, which is two more
		// requests.
		assertEquals(fetched + 2, FeedStub.REQUESTS.size());
		// The feeds return the same items again, so nothing is new and no toast is shown.
		assertEquals("nothing new, nothing told", toasts, ShadowToast.shownToastCount());

		// Set to Wi-Fi only, a mobile connection updates nothing; Wi-Fi does.
		AppDriver.menu(browser, browser.getString(R.string.menu_rss));
		RssActivity reader = AppDriver.next(browser, RssActivity.class);
		AppDriver.menu(reader, reader.getString(R.string.pref_rss_setting));
		PreferenceActivity settings = AppDriver.next(reader, RssActivity.RssSettings.class);
		AppDriver.tap(settings.getWindow().getDecorView(), settings.getString(R.string.pref_rss_auto_update_settings));
		ListView modes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picks index 1 of the auto-update choices; the assertions below show that this choice
		// limits updates to Wi-Fi.
		modes.performItemClick(modes.getChildAt(1), 1, 1);
		AppDriver.settle();
		fetched = FeedStub.REQUESTS.size();
		// Dropping the network first makes the following mobile broadcast come after a disconnect,
		// like a reconnection would.
		connect(app, -1);
		connect(app, ConnectivityManager.TYPE_MOBILE);
		// With Wi-Fi only, the mobile connection adds no requests.
		assertEquals(fetched, FeedStub.REQUESTS.size());
		connect(app, ConnectivityManager.TYPE_WIFI);
		// Wi-Fi still refetches both feeds.
		assertEquals(fetched + 2, FeedStub.REQUESTS.size());
	}
}
