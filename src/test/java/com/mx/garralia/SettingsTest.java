/*
 * Opens the settings page from the main menu, builds it from the intent the browser started, and
 * changes each preference through its row, edit dialog or list. After each change the row's
 * summary is read back. The effects elsewhere are checked only once the page has been paused,
 * stopped and destroyed: the download directory, the sync type, the search address, the WebView
 * settings and a gesture stroke that no longer opens a tab.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsTest {

    @Test
    public void eachSettingShowsItsValueAndTakesEffect() throws Exception {
        MxBrowserActivity activity = AppDriver.start(null);
        AppDriver.menu(activity, activity.getString(R.string.menu_settings));
        ActivityController<BrowserPreferencesPage> controller = Robolectric.buildActivity(
                BrowserPreferencesPage.class, AppDriver.deliver(activity).get(0)).setup();
        BrowserPreferencesPage page = controller.get();
        assertEquals("mx://home", summary(page, R.string.pref_default_homepage));
        assertEquals("MxBrowser/Downloads", summary(page, R.string.pref_default_download_path));

        // homepage: a typed address, then the restore button
        EditText field = edit(page, R.string.pref_default_homepage);
        field.setText("http://home.example/");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://home.example/", summary(page, R.string.pref_default_homepage));
        field = edit(page, R.string.pref_default_homepage);
        AppDriver.findText(AppDriver.topWindow(), page.getString(R.string.pref_restore_default_homepage)).performClick();
        assertEquals("mx://home", field.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("mx://home", summary(page, R.string.pref_default_homepage));

        edit(page, R.string.pref_default_download_path).setText("Saved");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Saved", summary(page, R.string.pref_default_download_path));

        choose(page, R.string.pref_search_engine_type, "Baidu");
        choose(page, R.string.pref_gesture_type, page.getString(R.string.gesture_mode_none));
        choose(page, R.string.pref_sync_type, page.getString(R.string.sync_mode_manual));
        choose(page, R.string.pref_ua_type, "Desktop");
        choose(page, R.string.pref_default_text_encoding, "Unicode (UTF-8)");
        choose(page, R.string.pref_text_size, "Largest");

        // Tapping the default-browser row is expected to record the browser as a preferred
        // activity, read back through the package manager.
        tap(page, R.string.pref_default_browser_setting);
        ComponentName browser = new ComponentName(activity, MxBrowserActivity.class);
        List<ComponentName> preferred = new ArrayList<ComponentName>();
        page.getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(), preferred, null);
        assertTrue(preferred.contains(browser));

        // leaving the page puts it all in force
        controller.pause().stop().destroy();
        AppDriver.settle();
        // The "Saved" path from above is expected as a full directory with the /sdcard/ prefix and
        // a trailing slash.
        assertEquals("/sdcard/Saved/", MxBrowserProperties.MX_DOWNLOADS_DIR);
        assertEquals(BrowserSettings.SyncType.Manual, BrowserSettings.getInstance().syncType);
        AppDriver.typeAddress(activity, "mx://nav");
        AppDriver.typeAddress(activity, "cats");
        View screen = activity.getWindow().getDecorView();
        // Typed text that is not an address becomes a search with the engine chosen above.
        assertNotNull(AppDriver.findText(AppDriver.find(screen, AddressPanel.class), "http://www.baidu.com/s?wd=cats"));
        WebSettings web = AppDriver.find(screen, WebView.class).getSettings();
        assertTrue(web.getUserAgentString().startsWith("Mozilla/5.0 (X11; Linux x86_64)"));
        assertEquals("UTF-8", web.getDefaultTextEncodingName());
        // The "Largest" text size is expected to show as a text zoom of 200.
        assertEquals(200, web.getTextZoom());
        TabPanel tabs = AppDriver.find(screen, TabPanel.class);
        // The same up-and-down stroke that opens a tab in the gesture test; with gestures set to
        // none the count stays 1.
        AppDriver.drag(activity, 180, 500, 180, 350, 180, 500); // the new-tab stroke, with gestures off
        assertEquals(1, tabs.getTabCount());
    }

    /** The preference's row, scrolled into view. */
    private static View row(BrowserPreferencesPage page, int title) {
        // Selecting the matching position scrolls the list so the row gets a view; the title's
        // text view is then walked up to the list's direct child, which is the row. If no title
        // matches, nothing is selected and the assertNotNull fails, naming the title.
        ListView list = page.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (page.getString(title).equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                list.setSelection(i);
            }
        }
        AppDriver.settle();
        View label = AppDriver.findText(list, page.getString(title));
        assertNotNull(page.getString(title), label);
        while (label.getParent() != list) {
            label = (View) label.getParent();
        }
        return label;
    }

    /** The summary line under the preference's title. */
    private static String summary(BrowserPreferencesPage page, int title) {
        AppDriver.settle();
        List<String> texts = AppDriver.texts(row(page, title));
        // Index 1 is the summary, the text after the title; a row with only one text gives the
        // empty string.
        return texts.size() > 1 ? texts.get(1) : "";
    }

    private static void tap(BrowserPreferencesPage page, int title) {
        ListView list = page.getListView();
        View row = row(page, title);
        // performItemClick is given the position and id as well as the view, the same arguments
        // the list's click listener gets from a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.settle();
    }

    /** Opens the preference's edit dialog and returns its field. */
    private static EditText edit(BrowserPreferencesPage page, int title) {
        tap(page, title);
        // The edit dialog is now the top window, and its first EditText is the field.
        return AppDriver.find(AppDriver.topWindow(), EditText.class);
    }

    /** Picks an entry of a list preference and checks that the summary shows it. */
    private static void choose(BrowserPreferencesPage page, int title, String entry) {
        tap(page, title);
        // The entry is picked by its visible text from the list the tap opened.
        AppDriver.pick(entry);
        assertEquals(entry, summary(page, title));
    }
}
