package com.mx.garralia.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.app.plurk.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads what the widget shows: the channels added to it, each with its newest items.
 */
public class RssWidgetUpdate {
	/** How many of each channel's newest items the widget cycles through. */
	private static final int WIDGET_ITEM_COUNT = 10;

	public ArrayList<RssDataStructure.RssChannelData> loadChannelData(Context context) {
		ArrayList<RssDataStructure.RssChannelData> channels = new ArrayList<RssDataStructure.RssChannelData>();
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		Cursor c = db.query(MxTableDefine.RSS_CHANNEL, MxTableDefine.RSS_CHANNEL_PROJECTION,
				MxTableDefine.RssChannelColumns.ADD_WIDGET + "=?", new String[] { "1" }, null, null,
				MxTableDefine.RssChannelColumns._ID);
		try {
			while (c.moveToNext()) {
				RssDataStructure.RssChannelData channel = new RssDataStructure.RssChannelData();
				channel.id = c.getLong(0);
				channel.title = c.getString(1);
				channel.url = c.getString(2);
				channel.addWidget = true;
				loadChannelItems(db, channel, WIDGET_ITEM_COUNT);
				channels.add(channel);
			}
		} finally {
			c.close();
		}
		return channels;
	}

	/**
	 * The channel's items, newest first; limit 0 reads them all. A link or description missing
	 * from a row (rows imported from 1.x may lack them) reads as empty.
	 */
	static void loadChannelItems(SQLiteDatabase db, RssDataStructure.RssChannelData channel, int limit) {
		channel.items.clear();
		Cursor c = db.query(MxTableDefine.RSS_CHANNEL_ITEM, MxTableDefine.RSS_CHANNEL_ITEM_PROJECTION,
				MxTableDefine.RssChannelItemColumns.CHANNEL_ID + "=?",
				new String[] { String.valueOf(channel.id) }, null, null, "pub_Date DESC, _id DESC",
				limit > 0 ? String.valueOf(limit) : null);
		try {
			while (c.moveToNext()) {
				RssDataStructure.RssItem item = new RssDataStructure.RssItem();
				item.id = c.getLong(0);
				item.title = c.getString(2);
				item.url = c.isNull(3) ? "" : c.getString(3);
				item.pubDate = c.getLong(4);
				item.description = c.isNull(5) ? "" : c.getString(5);
				item.read = c.getInt(6) == 1;
				channel.items.add(item);
			}
		} finally {
			c.close();
		}
	}

	/** The time for today, "yesterday", else the date; "unknown" when the feed gave none. */
	static String formatDate(Context context, long time) {
		if (time <= 0) {
			return context.getString(R.string.wg_rss_date_unknown);
		} else if (DateUtils.isToday(time)) {
			return DateFormat.getTimeFormat(context).format(new Date(time));
		} else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
			return context.getString(R.string.wg_rss_date_yesterday);
		}
		return DateFormat.getDateFormat(context).format(new Date(time));
	}
}
