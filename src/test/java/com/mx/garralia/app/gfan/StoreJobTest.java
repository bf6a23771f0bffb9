/*
 * Walks the store inside one browser activity, from the home tiles to a product's download,
 * checking list contents, paging, search, the product page and its permission lists. Helpers read
 * the window's decor view and settle after each action; back sends a full key press.
 * devicePermission registers permissions in the shadow package manager, and the product page uses
 * them to label the product's permissions and split them by protection level. Later sections reuse
 * the products list found earlier and reopen the product page after the registered permissions
 * change.
 */
package com.mx.garralia.app.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.AddressPanel;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.download.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.StoreStub;

/**
 * The app store from mx://market?target=home: the home tiles, a group's categories and topics, a
 * category's products a page at a time, a search from the address bar, a product's page and its
 * download into the download list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StoreJobTest {

	/**
	 * Set at the start of the test; every helper reads the screen through it.
	 */
	private MxBrowserActivity mBrowser;

	private View screen() {
		return mBrowser.getWindow().getDecorView();
	}

	private List<String> list() {
		// Returns the texts of the ListView that AppDriver.find picks from the whole window, so it
		// reflects whichever list screen is showing.
		return AppDriver.texts(AppDriver.find(screen(), ListView.class));
	}

	private void back() {
		// Both the down and the up events are sent, because an Activity acts on back only when the
		// up event follows the down.
		mBrowser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mBrowser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.settle();
	}

	private static void scrollToEnd(ListView list) {
		// Selecting the last row brings the end of the list into view, so the closing rows and the
		// footer get laid out before they are read or tapped.
		list.setSelection(list.getCount() - 1);
		AppDriver.settle();
	}

	/** The platform's own permissions, as a device knows them. */
	private void devicePermission(String name, int level, String res) {
		PermissionInfo info = new PermissionInfo();
		info.name = name;
		info.packageName = "android";
		info.protectionLevel = level;
		// Label and description resources are found by name in the system package, for example
		// permlab_camera and permdesc_camera for res "camera".
		info.labelRes = Resources.getSystem().getIdentifier("permlab_" + res, "string", "android");
		info.descriptionRes = Resources.getSystem().getIdentifier("permdesc_" + res, "string", "android");
		// The resolved label is also set as nonLocalizedLabel, so loadLabel returns it without
		// resolving labelRes again.
		info.nonLocalizedLabel = mBrowser.getString(info.labelRes);
		shadowOf(mBrowser.getPackageManager()).addPermissionInfo(info);
	}

	@Test
	public void browsesSearchesAndDownloadsApps() throws Exception {
		mBrowser = AppDriver.start("mx://market?target=home");
		// External storage is reported as mounted before the download step later in the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		devicePermission("android.permission.INTERNET", PermissionInfo.PROTECTION_NORMAL, "createNetworkSockets");
		devicePermission("android.permission.CAMERA", PermissionInfo.PROTECTION_DANGEROUS, "camera");
		List<String> home = AppDriver.texts(screen());
		assertTrue(home.toString(), home.containsAll(List.of("Apps", "Games", "Topics", "E-books")));

		AppDriver.tap(screen(), "Topics");
		ListView topics = AppDriver.find(screen(), ListView.class);
		// Header views are subtracted, so only the two topic rows are counted.
		assertEquals(2, topics.getCount() - topics.getHeaderViewsCount());
		// SERVED lists the request paths; both topic images must have been fetched when the topics
		// list opened.
		assertTrue(StoreStub.SERVED.toString(), StoreStub.SERVED.containsAll(List.of(
				"/market/images/topic_picks.png", "/market/images/topic_new.png")));
		back();

		// A category's products come ten at a time, most downloaded first.
		AppDriver.tap(screen(), "Apps");
		assertEquals(List.of("Tools", "Reading"), list());
		AppDriver.tap(screen(), "Tools");
		List<String> page = list();
		assertEquals(page.toString(), "Pocket Torch", page.get(0));
		assertTrue(page.containsAll(List.of("Lumen Labs", "(120)", "Free", "Download")));
		ListView products = AppDriver.find(screen(), ListView.class);
		assertEquals(4.5f, ((RatingBar) products.getChildAt(1).findViewById(R.id.app_rating)).getRating(), 0);
		// Two rows of the list are not products, so count minus 2 gives the products: 10 after the
		// first page and 12 after "more" loads the remaining 2.
		assertEquals(10, products.getCount() - 2);
		scrollToEnd(products);
		assertTrue(list().contains("Tip Calculator"));
		AppDriver.tap(screen(), mBrowser.getString(R.string.haha_more_content));
		assertEquals(12, products.getCount() - 2);
		scrollToEnd(products);
		assertTrue(list().containsAll(List.of("Sound Meter", "Color Picker")));
		// Once every product is loaded, the "more" entry is no longer shown.
		assertNull(AppDriver.findText(products, mBrowser.getString(R.string.haha_more_content)));

		// Search from the address bar; nothing found is told.
		MxToolBar toolbar = (MxToolBar) mBrowser.findViewById(R.id.mx_tool_bar);
		// Toolbar child 4 opens the address panel; on the store screen its hint is the store's
		// search hint.
		toolbar.getChildAt(4).performClick();
		AddressPanel address = AppDriver.find(screen(), AddressPanel.class);
		EditText field = AppDriver.find(address, EditText.class);
		assertEquals(mBrowser.getString(R.string.gfan_search_hint), field.getHint().toString());
		AppDriver.typeAddress(mBrowser, "sailboat");
		// A search with no results shows only a toast, so the panel is opened again for the next
		// search.
		assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
		toolbar.getChildAt(4).performClick();
		AppDriver.typeAddress(mBrowser, "clock");
		List<String> found = list();
		assertTrue(found.toString(), found.containsAll(List.of("Tide Clock", "World Clock")));
		assertFalse(found.contains("Pocket Torch"));
		// Two back presses leave the search results and return to the category list, so the
		// products view found earlier is used again.
		back();
		back();

		// The product's page.
		products.setSelection(0);
		AppDriver.settle();
		AppDriver.tap(screen(), "Pocket Torch");
		List<String> detail = AppDriver.texts(screen());
		assertTrue(detail.toString(), detail.containsAll(List.of("Pocket Torch", "Lumen Labs", "(120)", "Free",
				"A bright torch from the camera light.", "Version： 1.2", "Size： 245.76K", "Downloads： 15230")));
		assertEquals(4.5f, AppDriver.find(screen(), RatingBar.class).getRating(), 0);
		// Tapping the description swaps the short text for the full text; tapping the full text
		// swaps it back.
		AppDriver.tap(screen(), "A bright torch from the camera light.");
		String more = "A bright torch from the camera light. It turns on at once, has a strobe mode and a screen "
				+ "light for phones without a flash.";
		assertNotNull(AppDriver.findText(screen(), more));
		AppDriver.tap(screen(), more);
		assertNotNull(AppDriver.findText(screen(), "A bright torch from the camera light."));
		assertEquals(2, AppDriver.find(screen(), Gallery.class).getAdapter().getCount());
		LinearLayout dangerous = (LinearLayout) mBrowser.findViewById(R.id.app_dangerous_permisions);
		LinearLayout normal = (LinearLayout) mBrowser.findViewById(R.id.app_normal_permisions);
		// With INTERNET registered as normal and CAMERA as dangerous, each list holds one entry,
		// and the dangerous one carries the CAMERA label registered above.
		assertEquals(1, dangerous.getChildCount());
		assertEquals(1, normal.getChildCount());
		assertTrue(AppDriver.texts(dangerous).contains(mBrowser.getPackageManager().getPermissionInfo(
				"android.permission.CAMERA", 0).loadLabel(mBrowser.getPackageManager()).toString()));

		// Its download lands in the download list.
		AppDriver.tap(screen(), mBrowser.getString(R.string.gfan_app_download));
		assertEquals(mBrowser.getString(R.string.gfan_app_download_toast), ShadowToast.getTextOfLatestToast());
		Cursor c = mBrowser.getContentResolver().query(Downloads.CONTENT_URI, new String[] { Downloads.URI,
				Downloads.TITLE }, null, null, null);
		assertTrue(c.moveToFirst());
		// The download row stores the product's download address, and its title is the product
		// name with ".apk" appended.
		assertEquals("http://api.gfan.com/market/download/1001.apk", c.getString(0));
		assertEquals("Pocket Torch.apk", c.getString(1));
		c.close();

		// A permission in a group the device does not declare (as newer devices give platform
		// permissions) leaves the product's other permissions listed.
		PermissionInfo internet = mBrowser.getPackageManager().getPermissionInfo("android.permission.INTERNET", 0);
		// The group is changed and the permission registered again; reopening the page shows that
		// CAMERA is still listed as dangerous.
		internet.group = "android.permission-group.UNDEFINED";
		shadowOf(mBrowser.getPackageManager()).addPermissionInfo(internet);
		back();
		AppDriver.tap(screen(), "Pocket Torch");
		assertEquals(1, ((LinearLayout) mBrowser.findViewById(R.id.app_dangerous_permisions)).getChildCount());

		// A permission the launcher defines, labelled in its own words, is listed by that label.
		PermissionInfo shortcut = new PermissionInfo();
		shortcut.name = "com.android.launcher.permission.INSTALL_SHORTCUT";
		shortcut.packageName = "com.android.launcher";
		shortcut.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
		// Only nonLocalizedLabel is set, with no labelRes, so the page must list this permission
		// by that string.
		shortcut.nonLocalizedLabel = "install shortcuts";
		shadowOf(mBrowser.getPackageManager()).addPermissionInfo(shortcut);
		back();
		AppDriver.tap(screen(), "Pocket Torch");
		assertTrue(AppDriver.texts(mBrowser.findViewById(R.id.app_normal_permisions)).contains("install shortcuts"));

		// Refreshing the product's page lists its permissions and screenshots once.
		toolbar.getChildAt(3).performClick();
		AppDriver.settle();
		assertEquals(1, ((LinearLayout) mBrowser.findViewById(R.id.app_dangerous_permisions)).getChildCount());
		assertEquals(2, AppDriver.find(screen(), Gallery.class).getAdapter().getCount());
	}
}
