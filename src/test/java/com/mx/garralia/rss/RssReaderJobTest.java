/*
 * Walks the RSS reader as a user would, in one order-dependent test. The helpers act on an
 * activity's decor view by visible text. row finds a list row by its title, contextMenu
 * long-presses such a row, addFeed fills in and confirms the add-feed dialog, and read taps an
 * item and hands the reader's result to the browser. Later steps rely on earlier ones: the unread
 * counts come from the update, the added channel is reused for widget toggling and deletion, and
 * the read-mode setting changes how the last item opens. network only swaps the active network, so
 * the update button sees the change the next time it is tapped.
 */
package com.mx.garralia.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.TabPanel;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The RSS reader from the main menu: the default channels of rss.xml, update now, adding a feed,
 * the channel menu, reading items in a new tab or the RSS tab, the help and the no-network dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RssReaderJobTest {

	/**
	 * The browser the test starts; read() needs it to deliver the reader's intent back to it.
	 */
	private MxBrowserActivity mBrowser;

	private static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static void click(Activity a, String text) {
		AppDriver.tap(screen(a), text);
	}

	/** The row of the shown list whose title is the given one. */
	private static View row(Activity a, String title) {
		ListView list = AppDriver.find(screen(a), ListView.class);
		// getPositionForView gives the adapter position, while getChildAt indexes visible
		// children, so this finds the right row only while the list shows from its first row.
		return list.getChildAt(list.getPositionForView(AppDriver.findText(list, title)));
	}

	private static void contextMenu(Activity a, String channel, String command) {
		AppDriver.contextMenu(a, row(a, channel), command);
	}

	private void addFeed(RssActivity reader, String url) {
		click(reader, reader.getString(R.string.wg_rss_add_feed_title));
		// The latest dialog is the one the add-feed tap just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.rss_feed_url)).setText(url);
		// The outcome is shown only as a toast, which the callers assert on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
	}

	/** Reads the item: the browser gets the reader's intent and the reader closes. */
	private void read(RssActivity reader, String item) {
		click(reader, item);
		// Tapping an item finishes the reader, so this is checked before the browser receives the
		// intent.
		assertTrue(reader.isFinishing());
		AppDriver.deliver(mBrowser);
	}

	@SuppressWarnings("deprecation")
	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// true installs a connected Wi-Fi network and false clears it; no connectivity broadcast
		// is sent, unlike the background-update test.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void readerKeepsChannelsAndOpensItemsInTheBrowser() throws Exception {
		mBrowser = AppDriver.start(null);
		AppDriver.menu(mBrowser, mBrowser.getString(R.string.menu_rss));
		RssActivity reader = AppDriver.next(mBrowser, RssActivity.class);
		List<String> texts = AppDriver.texts(reader);
		// Before any update, the default channels are listed with their unread counts, and World
		// News shows "(0)".
		assertTrue(texts.toString(), texts.containsAll(List.of("World News", "(0)", "Tech Daily")));

		// Without a network, updating offers the network settings.
		network(false);
		click(reader, reader.getString(R.string.wg_rss_update));
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		// With no active network, tapping update opens a dialog with the network_error message
		// instead of fetching.
		assertEquals(reader.getString(R.string.network_error), shadowOf(offline).getMessage().toString());
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		// The dialog's positive button starts the system WirelessSettings screen.
		assertEquals("com.android.settings.WirelessSettings",
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Restores the network so the next update reaches the feed server.
		network(true);

		click(reader, reader.getString(R.string.wg_rss_update));
		assertEquals("New items(5)", ShadowToast.getTextOfLatestToast());
		// The list's texts alternate between title and unread count: 3 + 2 gives the 5 reported in
		// the toast.
		assertEquals(List.of("World News", "(3)", "Tech Daily", "(2)"), AppDriver.texts(
				AppDriver.find(screen(reader), ListView.class)));

		// Rejected because the page is not a feed; the sports URL below also has no scheme and is
		// still accepted.
		addFeed(reader, "feeds.example/index.html");
		assertEquals(reader.getString(R.string.wg_rss_add_new_feed_validate_faile), ShadowToast.getTextOfLatestToast());
		// news.xml is already one of the default channels, so adding it is refused as existing.
		addFeed(reader, "http://feeds.example/news.xml");
		assertEquals(reader.getString(R.string.wg_rss_is_exists), ShadowToast.getTextOfLatestToast());
		addFeed(reader, "feeds.example/sports.xml");
		assertEquals(reader.getString(R.string.wg_rss_save), ShadowToast.getTextOfLatestToast());
		// The new row takes its title from the feed, "Sports Today", and shows its one unread
		// item.
		assertNotNull(AppDriver.findText(row(reader, "Sports Today"), "(1)"));

		View widgetMark = row(reader, "Sports Today").findViewById(R.id.wg_mgr_add_to_wg);
		// The widget mark stays hidden until the channel is put on the widget.
		assertFalse(widgetMark.isShown());
		contextMenu(reader, "Sports Today", reader.getString(R.string.wg_rss_add_to_widget));
		assertEquals(reader.getString(R.string.wg_rss_added_to_widget), ShadowToast.getTextOfLatestToast());
		assertTrue(row(reader, "Sports Today").findViewById(R.id.wg_mgr_add_to_wg).isShown());
		contextMenu(reader, "Sports Today", reader.getString(R.string.wg_rss_cancel_to_widget));
		assertFalse(row(reader, "Sports Today").findViewById(R.id.wg_mgr_add_to_wg).isShown());
		// Marking all items as read brings the Tech Daily count from (2) to (0).
		contextMenu(reader, "Tech Daily", reader.getString(R.string.wg_rss_mgr_marker_all_had_read));
		assertNotNull(AppDriver.findText(row(reader, "Tech Daily"), "(0)"));
		contextMenu(reader, "Sports Today", reader.getString(R.string.wg_rss_mgr_delete));
		// Deleting the channel removes its row from the screen entirely.
		assertNull(AppDriver.findText(screen(reader), "Sports Today"));

		// The channel's items, unread; the first one opens in a new tab and reads as read on return.
		click(reader, "World News");
		ImageView mark = (ImageView) row(reader, "Harbour reopens after storm").findViewById(
				R.id.wg_rss_channel_item_read_tip);
		// Before reading, the item's tip shows the unread drawable.
		assertEquals(R.drawable.list_rss_unread, shadowOf(mark.getDrawable()).getCreatedFromResId());
		TabPanel tabs = AppDriver.find(screen(mBrowser), TabPanel.class);
		// Baseline tab count, so the next assertion can check that reading opened exactly one new
		// tab.
		int tabCount = tabs.getTabCount();
		read(reader, "Harbour reopens after storm");
		assertEquals(tabCount + 1, tabs.getTabCount());
		assertTrue(mBrowser.getViewManager().getActiveClientView().getUrl().startsWith(
				"http://feeds.example/items/harbour.html"));
		// A full down and up Back pair; the next line expects the browser to have started the
		// reader again.
		mBrowser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mBrowser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		reader = AppDriver.next(mBrowser, RssActivity.class);
		mark = (ImageView) row(reader, "Harbour reopens after storm").findViewById(R.id.wg_rss_channel_item_read_tip);
		// After the item was read, its tip shows the read drawable.
		assertEquals(R.drawable.list_rss_read, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// Set to read in the RSS tab, the next item replaces the page there.
		AppDriver.menu(reader, reader.getString(R.string.pref_rss_setting));
		PreferenceActivity settings = AppDriver.next(reader, RssActivity.RssSettings.class);
		click(settings, settings.getString(R.string.pref_rss_read_mode_settings));
		ListView modes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Index 1 of the read-mode choices; the next read shows that it loads the item in the RSS
		// tab.
		modes.performItemClick(modes.getChildAt(1), 1, 1);
		read(reader, "New bridge plans shown");
		// The tab count stays the same because the bridge page replaces the page in the existing
		// tab.
		assertEquals(tabCount + 1, tabs.getTabCount());
		assertTrue(mBrowser.getViewManager().getActiveClientView().getUrl().startsWith(
				"http://feeds.example/items/bridge.html"));

		// read() finished the reader, so it is reopened from the browser menu to reach help.
		AppDriver.menu(mBrowser, mBrowser.getString(R.string.menu_rss));
		reader = AppDriver.next(mBrowser, RssActivity.class);
		AppDriver.menu(reader, reader.getString(R.string.menu_help));
		String help = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Checks only the start of the help text, taken from the dialog's message.
		assertTrue(help, help.startsWith("Adding a feed\nOpen the RSS page from the menu"));
	}
}
