package com.mx.garralia.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.WeatherStub;

/**
 * The home-screen widget: the newest items of the channels put on it and today's weather for
 * the city the configuration feed chose; an item opens in the browser, the weather its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RssWidgetJobTest {

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Runs the widget service the app started, as the system would. */
	private static void runStartedService() {
		AppDriver.runStartedServices(RssUpdateService.class);
		AppDriver.settle();
	}

	@Test
	public void widgetShowsItemsAndWeatherAndOpensThem() throws Exception {
		MxBrowserActivity browser = AppDriver.start(null);
		Application app = RuntimeEnvironment.getApplication();

		// The user reads a channel in and puts it on the widget.
		AppDriver.menu(browser, browser.getString(R.string.menu_rss));
		RssActivity reader = AppDriver.next(browser, RssActivity.class);
		AppDriver.tap(reader.getWindow().getDecorView(), reader.getString(R.string.wg_rss_update));
		View row = AppDriver.findText(reader.getWindow().getDecorView(), "World News");
		AppDriver.contextMenu(reader, (View) row.getParent(), reader.getString(R.string.wg_rss_add_to_widget));
		reader.finish();

		// Placed on the home screen, it draws, and six seconds later draws again with the weather.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int[] ids = widgets.createWidgets(RssWidget.class, R.layout.wg_only_rss, 2);
		int id = ids[0];
		runStartedService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isServiceIntent()) {
				assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
				alarms.fireAlarm(alarm);
			}
		}
		runStartedService();

		View widget = widgets.getViewFor(id);
		assertEquals(List.of("101020100"), WeatherStub.CITIES.subList(0, 1));
		assertEquals("Riverton", text(widget, R.id.wg_weather_city));
		assertEquals("14 ~ 6 \u2103", text(widget, R.id.wg_weather_temp));
		assertEquals("Cloudy then light rain", text(widget, R.id.wg_weather_info));
		assertNotNull(((ImageView) widget.findViewById(R.id.wg_weather_icon)).getDrawable());
		assertTrue(new File(MxBrowserProperties.MX_DATA_DIR + "/weather_2.png").isFile());
		// It cycles through the channel's items, every widget showing the same one; the one shown opens.
		assertEquals(text(widget, R.id.wg_rss_title), text(widgets.getViewFor(ids[1]), R.id.wg_rss_title));
		Map<String, String> links = Map.of("Harbour reopens after storm", "harbour", "New bridge plans shown", "bridge",
				"Library hours extended", "library");
		String link = links.get(text(widget, R.id.wg_rss_title));
		assertNotNull(text(widget, R.id.wg_rss_title), link);

		widget.findViewById(R.id.wg_rss_title).performClick();
		AppDriver.deliver(browser);
		assertTrue(browser.getViewManager().getActiveClientView().getUrl().startsWith(
				"http://feeds.example/items/" + link + ".html"));

		widget.findViewById(R.id.wg_weather_layout).performClick();
		AppDriver.deliver(browser);
		assertEquals("http://updates.example/mxbrowser/weather_en",
				browser.getViewManager().getActiveClientView().getUrl());
	}
}
