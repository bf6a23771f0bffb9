/*
 * Tests RssUpdateTask and RssWidgetUpdate against the app's user database and a StubServer handler
 * for feeds.example. setUp registers that handler: /news.xml returns an RSS channel titled News
 * whose items are the current sItems, and any other path returns an HTML page. Each test sets
 * sItems before starting work; it is volatile because the server's handler thread reads it. check
 * triggers an update through the periodic broadcast and waits for its toast. addChannel writes
 * rows directly into the channel table, and titles reads a channel's stored items back, newest
 * first.
 */
package com.mx.garralia.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxActionDefine;
import com.mx.garralia.app.plurk.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RssUpdateTaskTest {
	private static final String FEED_URL = "http://feeds.example/news.xml";

	/** The items the feed server answers with, newest first. */
	private static volatile String sItems = "";

	private Context mContext;
	private SQLiteDatabase mDb;

	@Before
	public void setUp() throws IOException {
		mContext = RuntimeEnvironment.getApplication();
		mDb = BrowserDatabase.getInstance().getUserDb();
		// Registered before every test, so each test gets the same routes even though sItems
		// changes.
		StubServer.start().register("feeds.example", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				if (ex.getRequestURI().getPath().equals("/news.xml")) {
					StubServer.send(ex, 200, "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\">"
							+ "<channel><title>News</title><link>http://feeds.example/</link>" + sItems
							+ "</channel></rss>");
				} else {
					StubServer.send(ex, 200, "text/html", "<html><body>no feed</body></html>");
				}
			}
		});
	}

	private static String item(int n) {
		// Item n has pubDate 10:00 plus n minutes on the same day, so a larger n is newer; for
		// example, n = 61 gives "11:01:00 GMT".
		return "<item><title>Item " + n + "</title><link>http://feeds.example/" + n + "</link>"
				+ "<description>Text " + n + "</description><pubDate>Mon, 02 Jan 2023 "
				+ String.format("%02d:%02d", 10 + n / 60, n % 60) + ":00 GMT</pubDate></item>";
	}

	private long addChannel(String url, int widget) {
		ContentValues cv = new ContentValues();
		cv.put("title", url);
		cv.put("url", url);
		cv.put("add_widget", widget);
		// The returned row id is the channel_id of its stored items; widget 1 places the channel
		// on the widget.
		return mDb.insert("channel", null, cv);
	}

	/**
	 * Fires the periodic RSS alarm and waits for the update it starts to show its toast; returns
	 * the update's count.
	 */
	private int check() throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		// setPackage keeps the broadcast to the app's own receivers.
		mContext.sendBroadcast(new Intent(MxActionDefine.CHECK_RSS_UPDATE_ACTION)
				.setPackage(mContext.getPackageName()));
		// The update finishes asynchronously, so the loop idles the main looper and sleeps 10 ms
		// up to 1000 times, about ten seconds, until the toast count changes; on timeout it still
		// returns the current count.
		for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return RssUpdateTask.getUpdateCount();
	}

	private String titles(long channelId) {
		Cursor c = mDb.query("channel_item", new String[] { "title" }, "channel_id=?",
				new String[] { String.valueOf(channelId) }, null, null, "pub_Date DESC");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(';');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void theTimedCheckStoresOnlyTheNewItemsAndTellsTheirCount() throws InterruptedException {
		long channel = addChannel(FEED_URL, 0);
		sItems = item(2) + item(1);
		// Both items are new on the first check, so the count is 2.
		assertEquals(2, check());
		assertEquals("New items(2)", ShadowToast.getTextOfLatestToast());
		sItems = item(3) + item(2) + item(1);
		// Items 2 and 1 are already stored, so only Item 3 counts as new.
		assertEquals(1, check());
		assertEquals("Item 3;Item 2;Item 1;", titles(channel));
	}

	@Test
	public void updateKeepsTheNewestItemsUpToTheLimit() throws InterruptedException {
		long channel = addChannel(FEED_URL, 0);
		StringBuilder items = new StringBuilder();
		// Items 49 down to 0, newest first, fill the channel with 50 items.
		for (int n = 49; n >= 0; n--) {
			items.append(item(n));
		}
		sItems = items.toString();
		assertEquals(50, check());
		// The feed now lists 51 items; only Item 50 is new.
		sItems = item(50) + sItems;
		assertEquals(1, check());
		String titles = titles(channel);
		// The store holds 50 items at most: Item 50 is added and the oldest, Item 0, is dropped.
		assertEquals(50, titles.split(";").length);
		assertTrue(titles.startsWith("Item 50;"));
		assertFalse(titles.contains("Item 0;"));
	}

	@Test
	public void addingAFeedRejectsPagesThatAreNoFeedAndFeedsAlreadyThere() {
		sItems = item(1);
		// page.html is answered with HTML, so it fails validation as a feed.
		assertEquals(R.string.wg_rss_add_new_feed_validate_faile,
				RssUpdateTask.addChannel("http://feeds.example/page.html"));
		assertEquals(R.string.wg_rss_save, RssUpdateTask.addChannel(FEED_URL));
		// The URL was saved by the previous call, so a second add is refused as existing.
		assertEquals(R.string.wg_rss_is_exists, RssUpdateTask.addChannel(FEED_URL));
		Cursor c = mDb.rawQuery("SELECT channel.title, channel_item.title FROM channel JOIN channel_item "
				+ "ON channel_item.channel_id = channel._id", null);
		// Exactly one channel-item pair exists: the rejected page and the duplicate stored
		// nothing.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The channel's title comes from the feed's title element, not from the URL.
		assertEquals("News", c.getString(0));
		assertEquals("Item 1", c.getString(1));
		c.close();
	}

	@Test
	public void theWidgetLoadsOnlyItsChannelsWithTheirNewestItems() throws InterruptedException {
		long shown = addChannel(FEED_URL, 1);
		sItems = item(2) + item(1);
		// The check runs before the second channel exists, so only the widget channel has items.
		check();
		addChannel("http://feeds.example/other.xml", 0);
		// Only channels with add_widget set are loaded; other.xml has add_widget 0 and is left
		// out.
		ArrayList<RssDataStructure.RssChannelData> channels = new RssWidgetUpdate().loadChannelData(mContext);
		assertEquals(1, channels.size());
		assertEquals(shown, channels.get(0).id);
		assertEquals(2, channels.get(0).items.size());
		// Items come newest first, so Item 2 precedes Item 1.
		assertEquals("Item 2", channels.get(0).items.get(0).title);
	}
}
