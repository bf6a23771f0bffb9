/*
 * Opens the main menu by the menu key and by the toolbar button, checks the titles on both pages
 * against string resources, and picks each item in turn. Items that start another activity are
 * checked through the next started intent, which each check consumes, so every such pick is
 * followed by exactly one assertStarted. History, skin and help add tabs, so the asserted tab
 * counts build on one another; dialogs are taken as the latest dialog and cancelled before the
 * next pick.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.clientviews.MxHistoryClientView;
import com.mx.garralia.clientviews.MxSkinSettingsClientView;
import com.mx.garralia.download.DownloadActivity;
import com.mx.garralia.rss.RssActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Job: the main menu, from the menu key and the toolbar, with its two pages, and what each item opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainMenuTest {

    /**
     * Set at the start of the test and read by the helpers below, so the helpers work only after
     * that.
     */
    private MxBrowserActivity mActivity;
    private View mScreen;

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        mActivity = AppDriver.start(null);
        mScreen = mActivity.getWindow().getDecorView();

        menuKey();
        // The first page lists these eight titles in this order, as read from the open menu.
        assertEquals(strings(R.string.menu_account, R.string.menu_bookmarks, R.string.menu_history, R.string.menu_rss,
                R.string.menu_download, R.string.menu_settings, R.string.menu_exit, R.string.menu_more),
                AppDriver.menuItems());
        AppDriver.pick(mActivity.getString(R.string.menu_account));
        // Picking an item closes the menu, so the list of shown items comes back empty.
        assertTrue("menu closed", AppDriver.menuItems().isEmpty());
        assertStarted(AccountActivity.class);

        // the toolbar's menu button opens it too
        MxToolBar toolbar = (MxToolBar) mActivity.findViewById(R.id.mx_tool_bar);
        // The menu button is reached by child index 5 of the toolbar, so reordering the toolbar's
        // children changes what this clicks.
        toolbar.getChildAt(5).performClick();
        AppDriver.settle();
        AppDriver.pick(mActivity.getString(R.string.menu_bookmarks));
        assertStarted(BookmarkActivity.class);
        pick(R.string.menu_rss);
        assertStarted(RssActivity.class);
        pick(R.string.menu_download);
        assertStarted(DownloadActivity.class);
        pick(R.string.menu_settings);
        assertStarted(BrowserPreferencesPage.class);

        // history opens its page in a tab of its own; asked again, that tab comes back
        pick(R.string.menu_history);
        assertNotNull(AppDriver.find(mScreen, MxHistoryClientView.class));
        TabPanel tabs = AppDriver.find(mScreen, TabPanel.class);
        assertEquals(2, tabs.getTabCount());
        // Switching to the first tab before asking again shows that history returns to its
        // existing tab instead of opening a third: the count stays 2 and the current index goes
        // back to 1.
        tabs.getTab(0).performClick();
        AppDriver.settle();
        pick(R.string.menu_history);
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getCurTabIndex());

        // the second page, and back
        menuKey();
        AppDriver.pick(mActivity.getString(R.string.menu_more));
        assertEquals(strings(R.string.menu_switch_skin, R.string.menu_adjust_brightness, R.string.menu_help,
                R.string.menu_upgrade, R.string.menu_feedback, R.string.menu_about, R.string.menu_back),
                AppDriver.menuItems());
        AppDriver.pick(mActivity.getString(R.string.menu_back));
        assertTrue(AppDriver.menuItems().contains(mActivity.getString(R.string.menu_account)));
        AppDriver.pick(mActivity.getString(R.string.menu_more));
        AppDriver.pick(mActivity.getString(R.string.menu_switch_skin));
        assertNotNull(AppDriver.find(mScreen, MxSkinSettingsClientView.class));
        // The skin page also opens in a new tab, making three.
        assertEquals(3, tabs.getTabCount());

        more(R.string.menu_help);
        // Help opens a fourth tab, and the WebView found on screen is expected to have loaded the
        // help address.
        assertEquals(4, tabs.getTabCount());
        assertEquals(MxBrowserProperties.getInstance().getHelpUrl(),
                shadowOf(AppDriver.find(mScreen, WebView.class)).getLastLoadedUrl());

        more(R.string.menu_adjust_brightness);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppDriver.find(dialog.getWindow().getDecorView(), SeekBar.class));
        dialog.cancel();

        more(R.string.menu_feedback);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppDriver.find(dialog.getWindow().getDecorView(), EditText.class));
        dialog.cancel();

        more(R.string.menu_about);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), mActivity.getString(R.string.about_title)));
        dialog.cancel();

        more(R.string.menu_upgrade);
        // Upgrade shows a toast first and then a dialog with the check's answer.
        assertEquals(mActivity.getString(R.string.browser_update_tip), ShadowToast.getTextOfLatestToast());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue("the check's answer", dialog.isShowing());
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), mActivity.getString(R.string.update_title)));
        dialog.cancel();

        // exit closes the browser
        pick(R.string.menu_exit);
        assertTrue(mActivity.isFinishing());
    }

    private void menuKey() {
        // Both the down and the up event are sent, as a real key press would send them.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppDriver.settle();
    }

    private List<String> strings(int... ids) {
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = mActivity.getString(ids[i]);
        }
        // The list keeps the order of the ids, so comparing it with the shown items checks order
        // as well as content.
        return Arrays.asList(out);
    }

    private void pick(int title) {
        menuKey();
        AppDriver.pick(mActivity.getString(title));
    }

    /**
     * The more item switches the open menu to its second page, where the wanted title is then
     * picked.
     */
    private void more(int title) {
        menuKey();
        AppDriver.pick(mActivity.getString(R.string.menu_more));
        AppDriver.pick(mActivity.getString(title));
    }

    private void assertStarted(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // once, and null here means nothing was started since the last check.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }
}
