package com.mx.garralia.rss;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.calsato.MxHttpClient;
import com.mx.calsato.MxTaskDefine;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxActionDefine;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.MxTableDefine.RssChannelColumns;
import com.mx.garralia.MxTableDefine.RssChannelItemColumns;
import com.mx.garralia.app.plurk.R;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the feed of each given channel, stores the items the channel does not hold yet (keeping
 * its newest MAX_RSS_CHANNEL_ITEM) and then has the widget service redraw any widget.
 */
public class RssUpdateTask extends MxAsyncTaskRequest {
	private static final String LOG_TAG = "RssUpdateTask";

	/** New items stored by the last finished update, for RssDialog.showUpdateToast. */
	private static int sUpdateCount = 0;

	private Context mContext;
	private ArrayList<RssDataStructure.RssChannelData> mChannels;

	public RssUpdateTask(Context context, Handler h, int taskId,
			ArrayList<RssDataStructure.RssChannelData> channels) {
		super(h, taskId);
		mContext = context;
		mChannels = channels;
	}

	public static int getUpdateCount() {
		return sUpdateCount;
	}

	/**
	 * The periodic and connection-driven update. It honours the auto-update setting (auto, Wi-Fi
	 * only or off) and, with notification on, shows the update toast when new items came in.
	 */
	public static void updateRss(Context context) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		String mode = sp.getString("rss_auto_update_settings",
				appContext.getString(R.string.default_rss_auto_update));
		int state = AppUtils.getNetworkState(appContext);
		if (mode.equals("cancel") || state == AppUtils.NETWORK_STATE_NOT_CONNECTED
				|| (mode.equals("wifi") && state != AppUtils.NETWORK_STATE_CONNECT_WITH_WIF)) {
			return;
		}
		MxTaskManager.getInstance().executeTask(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MxTaskDefine.RSS_UPDATE && msg.arg1 == 1 && sUpdateCount > 0
						&& sp.getBoolean("rss_notification", true)) {
					RssDialog.showUpdateToast(appContext);
				}
			}
		}, MxTaskDefine.CHECK_RSS_UPDATE);
	}

	/**
	 * Fills out with every channel and its count of unread items. The first time a user database
	 * is read after rss.xml has arrived, the default channels of rss.xml are added to it.
	 */
	public static void loadRssChannelData(Context context,
			ArrayList<RssDataStructure.RssChannelData> out) {
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		addDefaultChannels(context, db);
		Cursor c = db.rawQuery("SELECT _id, title, url, add_widget, (SELECT COUNT(*) FROM "
				+ "channel_item WHERE channel_id = channel._id AND read = 0) FROM channel ORDER BY _id",
				null);
		try {
			while (c.moveToNext()) {
				RssDataStructure.RssChannelData channel = new RssDataStructure.RssChannelData();
				channel.id = c.getLong(0);
				channel.title = c.getString(1);
				channel.url = c.getString(2);
				channel.addWidget = c.getInt(3) == 1;
				channel.unreadCount = c.getInt(4);
				out.add(channel);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * rss.xml: a root element holding {@code <channel title="..." url="..."/>} elements.
	 */
	private static void addDefaultChannels(Context context, SQLiteDatabase db) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "rss_default_" + BrowserDatabase.getInstance().getUserDbName();
		File file = new File(MxBrowserProperties.getInstance().getResourceFileName(
				MxBrowserProperties.UPDATED_RSS));
		if (sp.getBoolean(key, false) || !file.exists()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(in, null);
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				String url = event == XmlPullParser.START_TAG && xpp.getName().equals("channel")
						? xpp.getAttributeValue(null, "url") : null;
				if (url != null && !channelExists(db, url)) {
					ContentValues cv = new ContentValues();
					cv.put(RssChannelColumns.TITLE, xpp.getAttributeValue(null, "title"));
					cv.put(RssChannelColumns.URL, url);
					cv.put(RssChannelColumns.SOURCE, 0);
					db.insert(MxTableDefine.RSS_CHANNEL, null, cv);
				}
			}
			in.close();
			sp.edit().putBoolean(key, true).commit();
		} catch (Exception e) {
			Log.w(LOG_TAG, "rss.xml: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static boolean channelExists(SQLiteDatabase db, String url) {
		Cursor c = db.query(MxTableDefine.RSS_CHANNEL, new String[] { RssChannelColumns._ID },
				RssChannelColumns.URL + "=?", new String[] { url }, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}

	/**
	 * Adds the feed at url as a new channel with its items. Returns the string to tell the user:
	 * saved, already there, or not a feed (which includes a feed that cannot be fetched).
	 */
	static int addChannel(String url) {
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		if (channelExists(db, url)) {
			return R.string.wg_rss_is_exists;
		}
		ArrayList<RssDataStructure.RssItem> items = new ArrayList<RssDataStructure.RssItem>();
		String title = null;
		try {
			title = parseFeed(new ByteArrayInputStream(new MxHttpClient().getBody(url)), items);
		} catch (Exception e) {
			Log.w(LOG_TAG, "add " + url + ": " + e);
		}
		if (title == null) {
			return R.string.wg_rss_add_new_feed_validate_faile;
		}
		ContentValues cv = new ContentValues();
		cv.put(RssChannelColumns.TITLE, title.length() > 0 ? title : url);
		cv.put(RssChannelColumns.URL, url);
		insertNewItems(db, db.insert(MxTableDefine.RSS_CHANNEL, null, cv), items);
		return R.string.wg_rss_save;
	}

	@Override
	protected void doTaskInBackground() {
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		MxHttpClient client = new MxHttpClient();
		int count = 0;
		for (RssDataStructure.RssChannelData channel : mChannels) {
			try {
				ArrayList<RssDataStructure.RssItem> items = new ArrayList<RssDataStructure.RssItem>();
				if (parseFeed(new ByteArrayInputStream(client.getBody(channel.url)), items) != null) {
					count += insertNewItems(db, channel.id, items);
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "update " + channel.url + ": " + e);
			}
		}
		sUpdateCount = count;
		putExecuteResult(count);
		refreshWidget(mContext);
	}

	/**
	 * Has the widget service redraw the widgets. The service re-arms itself while it runs, so it
	 * is only woken when a widget exists.
	 */
	static void refreshWidget(Context context) {
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, RssWidget.class)).length > 0) {
			context.startService(new Intent(MxActionDefine.RSS_WIDGET_UPDATE_ACTION).setClass(
					context, RssUpdateService.class));
		}
	}

	/**
	 * Reads an RSS document into items and returns its channel title (empty when it has none), or
	 * null when the document has no channel, that is when it is not a feed.
	 */
	static String parseFeed(InputStream in, ArrayList<RssDataStructure.RssItem> items)
			throws XmlPullParserException, IOException {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(in, null);
		String channelTitle = null;
		boolean isFeed = false;
		RssDataStructure.RssItem item = null;
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equals("channel")) {
					isFeed = true;
				} else if (tag.equals("item")) {
					item = new RssDataStructure.RssItem();
				} else if (tag.equals("title")) {
					String title = xpp.nextText().trim();
					if (item != null) {
						item.title = title;
					} else if (isFeed && channelTitle == null) {
						channelTitle = title;
					}
				} else if (item != null && tag.equals("link")) {
					item.url = xpp.nextText().trim();
				} else if (item != null && tag.equals("description")) {
					item.description = xpp.nextText().trim();
				} else if (item != null && tag.equals("pubDate")) {
					item.pubDate = parseDate(xpp.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG && item != null && xpp.getName().equals("item")) {
				items.add(item);
				item = null;
			}
		}
		return isFeed ? (channelTitle == null ? "" : channelTitle) : null;
	}

	/** RFC 822 dates as RSS 2.0 writes them; 0 when unreadable. */
	private static long parseDate(String date) {
		try {
			return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Stores the items (the first MAX_RSS_CHANNEL_ITEM of the feed) that the channel does not hold
	 * yet, oldest first so that row order follows the feed, then drops the channel's rows beyond its
	 * newest MAX_RSS_CHANNEL_ITEM. Returns how many were stored.
	 */
	static int insertNewItems(SQLiteDatabase db, long channelId,
			ArrayList<RssDataStructure.RssItem> items) {
		String channel = String.valueOf(channelId);
		int count = 0;
		for (int i = Math.min(items.size(), MxTableDefine.MAX_RSS_CHANNEL_ITEM) - 1; i >= 0; i--) {
			RssDataStructure.RssItem item = items.get(i);
			String title = item.title == null ? "" : item.title;
			String url = item.url == null ? "" : item.url;
			Cursor c = db.query(MxTableDefine.RSS_CHANNEL_ITEM, new String[] { RssChannelItemColumns._ID },
					"channel_id=? AND url=? AND title=?", new String[] { channel, url, title },
					null, null, null);
			boolean exists = c.moveToFirst();
			c.close();
			if (!exists) {
				ContentValues cv = new ContentValues();
				cv.put(RssChannelItemColumns.CHANNEL_ID, channelId);
				cv.put(RssChannelItemColumns.TITLE, title);
				cv.put(RssChannelItemColumns.URL, url);
				cv.put(RssChannelItemColumns.PUB_DATE, item.pubDate);
				cv.put(RssChannelItemColumns.DESCRIPTION, item.description == null ? "" : item.description);
				db.insert(MxTableDefine.RSS_CHANNEL_ITEM, null, cv);
				count++;
			}
		}
		db.execSQL("DELETE FROM channel_item WHERE channel_id=? AND _id NOT IN (SELECT _id FROM "
				+ "channel_item WHERE channel_id=? ORDER BY pub_Date DESC, _id DESC LIMIT "
				+ MxTableDefine.MAX_RSS_CHANNEL_ITEM + ")", new Object[] { channelId, channelId });
		return count;
	}
}
