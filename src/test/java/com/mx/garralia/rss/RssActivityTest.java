/*
 * Follows an RSS item from the reader into the browser and back to its channel. A channel and one
 * item are inserted straight into the user database. The reader shows the channel with a count of
 * one, opens it, and sends a tap on the item as a READ_RSS_ACTION intent, marking the item as
 * read. A new reader started with the return action opens that channel again. click and activeList
 * reach the list on the reader's current client view.
 */
package com.mx.garralia.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxActionDefine;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssActivityTest {

	/**
	 * Builds the row view from the adapter and clicks it at its position. It then idles the main
	 * looper so work posted by the click listener runs before the caller asserts.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The list is the first child of whatever client view the reader's view manager shows at the
	 * moment, so it must be looked up again after each navigation.
	 */
	private static ListView activeList(RssActivity reader) {
		return (ListView) ((ViewGroup) reader.getViewManager().getActiveClientView()).getChildAt(0);
	}

	@Test
	public void anItemOpensInTheBrowserAsReadAndTheBrowserComesBackToItsChannel() {
		// The rows are written straight into the user database, so the reader must read them from
		// there and not from a feed download.
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		ContentValues cv = new ContentValues();
		cv.put("title", "News");
		cv.put("url", "http://feeds.example/news.xml");
		long channel = db.insert("channel", null, cv);
		cv = new ContentValues();
		// Links the item to the channel by the row id that insert returned.
		cv.put("channel_id", channel);
		cv.put("title", "Item 1");
		cv.put("url", "http://feeds.example/1");
		long item = db.insert("channel_item", null, cv);

		RssActivity reader = Robolectric.buildActivity(RssActivity.class).setup().get();
		ListView channels = activeList(reader);
		// The channel row shows its item count in brackets, here "(1)" for the single item.
		assertEquals("(1)", ((TextView) channels.getAdapter().getView(0, null, channels)
				.findViewById(R.id.wg_mgr_list_count)).getText().toString());
		click(channels, 0);
		assertEquals("News", ((TextView) reader.findViewById(R.id.rss_channel_title)).getText().toString());
		// After the channel click the active client view is the item list, so activeList is called
		// again here.
		click(activeList(reader), 0);

		Intent open = shadowOf(reader).getNextStartedActivity();
		assertEquals(MxActionDefine.READ_RSS_ACTION, open.getAction());
		assertEquals("http://feeds.example/1", open.getDataString());
		assertEquals(MxActionDefine.SOURCE_APP_RSS_READER, open.getStringExtra(MxActionDefine.EXTRA_APPLICATION_ID));
		// Opening the item must set its read column to 1 in the database.
		Cursor c = db.rawQuery("SELECT read FROM channel_item WHERE _id=?", new String[] { String.valueOf(item) });
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();

		// An intent with the return action starts a fresh reader, which must reopen the channel
		// last viewed instead of the channel list.
		Intent back = new Intent(RuntimeEnvironment.getApplication(), RssActivity.class)
				.setAction(MxActionDefine.RETURN_RSS_CHANNEL_ITEM_ACTION);
		RssActivity returned = Robolectric.buildActivity(RssActivity.class, back).setup().get();
		assertEquals("News", ((TextView) returned.findViewById(R.id.rss_channel_title)).getText().toString());
	}
}
