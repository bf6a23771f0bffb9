/*
 * Builds the widget's RemoteViews from channel data handed in by the caller, and asks
 * RssUpdateService to redraw when the system updates the widget. updateAppWidget flattens every
 * channel's items into one list and picks the next item with a static counter, so the same item is
 * never shown on two calls in a row unless only one exists. It reads the service's static
 * weatherData and bm to choose between two layouts and fill the weather panel. It wires the taps:
 * item text to the in-app browser, logo to the channel list, weather text to the weather page, and
 * weather icon back to the service.
 */
package com.mx.garralia.rss;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.RemoteViews;

import com.mx.garralia.MxActionDefine;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;

import java.util.ArrayList;

/**
 * The home-screen widget: one item of the widget's channels at a time (RssUpdateService redraws
 * it every few seconds, showing the next one) and, once the service holds today's weather, the
 * weather beside it.
 */
public class RssWidget extends AppWidgetProvider {
	/**
	 * Static, so the position survives between calls for as long as the process lives; it is
	 * reduced modulo the current item count on each use.
	 */
	private static int sItemIndex = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The weather action has the service redraw every widget and fetch today's weather.
		context.startService(new Intent(context, RssUpdateService.class).setAction(
				MxActionDefine.SOURCE_APP_WEATHER));
	}

	@Override
	public void onDisabled(Context context) {
		// onDisabled runs when the last widget instance is removed, so the service's periodic
		// redraws stop with it.
		RssUpdateService.cancelAlarm();
	}

	public static RemoteViews updateAppWidget(Context context,
			ArrayList<RssDataStructure.RssChannelData> channels) {
		// Items keep channel order, and within a channel the order they were loaded in.
		ArrayList<RssDataStructure.RssItem> items = new ArrayList<RssDataStructure.RssItem>();
		for (RssDataStructure.RssChannelData channel : channels) {
			items.addAll(channel.items);
		}
		// A city name in slot 0 selects the layout with the weather panel. The two layouts use
		// different ids for title and description, but the same date and logo ids.
		boolean weather = RssUpdateService.weatherData[0] != null;
		RemoteViews views = new RemoteViews(context.getPackageName(),
				weather ? R.layout.wg_rss : R.layout.wg_only_rss);
		int titleId = weather ? R.id.wg_rss_title : R.id.wg_olny_rss_title;
		int descriptionId = weather ? R.id.wg_rss_description : R.id.wg_olny_rss_description;

		// With no items there is no item URL, so title and description get no click intent.
		if (items.isEmpty()) {
			views.setTextViewText(titleId, context.getString(R.string.wg_rss_no_feed));
			views.setTextViewText(descriptionId, "");
			views.setTextViewText(R.id.wg_rss_date, "");
		} else {
			// Post-increment: with 3 items and sItemIndex 7, item 7 % 3 = 1 is shown and the next
			// call shows item 2.
			RssDataStructure.RssItem item = items.get(sItemIndex++ % items.size());
			views.setTextViewText(titleId, item.title);
			// Descriptions are HTML, and fromHtml reduces them to plain text for the TextView.
			views.setTextViewText(descriptionId, Html.fromHtml(item.description).toString());
			views.setTextViewText(R.id.wg_rss_date, RssWidgetUpdate.formatDate(context, item.pubDate));
			Intent read = new Intent(context, MxBrowserActivity.class)
					.setAction(MxActionDefine.READ_RSS_ACTION).setData(Uri.parse(item.url))
					.putExtra(MxActionDefine.EXTRA_APPLICATION_ID, MxActionDefine.SOURCE_APP_RSS_READER);
			// FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take this intent's extras
			// instead of keeping old ones.
			PendingIntent readIntent = PendingIntent.getActivity(context, 0, read,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(titleId, readIntent);
			views.setOnClickPendingIntent(descriptionId, readIntent);
		}
		// The logo opens the channel list in both layouts, with or without items.
		views.setOnClickPendingIntent(R.id.wg_logo, PendingIntent.getActivity(context, 0,
				new Intent(context, RssActivity.class).setAction(MxActionDefine.OPEN_RSS_CHANNEL_LIST_ACTION),
				PendingIntent.FLAG_IMMUTABLE));

		// Slots 0 to 2 hold the city, temperature and description text that fill these views.
		if (weather) {
			views.setTextViewText(R.id.wg_weather_city, RssUpdateService.weatherData[0]);
			views.setTextViewText(R.id.wg_weather_temp, RssUpdateService.weatherData[1]);
			views.setTextViewText(R.id.wg_weather_info, RssUpdateService.weatherData[2]);
			// Without a bitmap, the icon keeps whatever the layout gives it.
			if (RssUpdateService.bm != null) {
				views.setImageViewBitmap(R.id.wg_weather_icon, RssUpdateService.bm);
			}
			// The weather page opens from the text; the icon fetches the weather again.
			Intent page = new Intent(context, MxBrowserActivity.class).setAction(
					MxActionDefine.SOURCE_APP_WEATHER).setData(Uri.parse(
					MxBrowserProperties.getInstance().getWeatherUrl()));
			views.setOnClickPendingIntent(R.id.wg_weather_layout, PendingIntent.getActivity(context,
					0, page, PendingIntent.FLAG_IMMUTABLE));
			Intent refresh = new Intent(context, RssUpdateService.class).setAction(
					MxActionDefine.SOURCE_APP_WEATHER);
			// The icon has its own listener, so tapping it sends the same weather action as
			// onUpdate instead of opening the page.
			views.setOnClickPendingIntent(R.id.wg_weather_icon, PendingIntent.getService(context, 0,
					refresh, PendingIntent.FLAG_IMMUTABLE));
		}
		// Nothing is pushed to the widgets here; the caller applies the views.
		return views;
	}
}
