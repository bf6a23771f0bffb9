package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mx.garralia.app.plurk.MxPlurkLoginClientView;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.clientviews.MxNavigationClientView;
import com.mx.garralia.quickdial.MxQuickDialClientView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job: tabs, with the + button, switching, closing, undo, the tab limit and the tab menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TabsTest {

    private MxBrowserActivity mActivity;
    private View mScreen;
    private TabPanel mTabs;

    @Test
    public void tabsOpenSwitchCloseComeBackAndTheirMenuWorks() throws Exception {
        mActivity = AppDriver.start(null);
        mScreen = mActivity.getWindow().getDecorView();
        mTabs = AppDriver.find(mScreen, TabPanel.class);
        String plurk = mActivity.getViewManager().getActiveClientView().getUrl();

        // nothing closed yet: the undo gesture only says so
        gesture(0, 120, -120, 0);
        assertEquals(mActivity.getString(R.string.undo_list_empty_tip), ShadowToast.getTextOfLatestToast());

        // + opens the quick-dial page in a new tab
        plus();
        assertEquals(2, mTabs.getTabCount());
        assertEquals(1, mTabs.getCurTabIndex());
        assertNotNull(AppDriver.find(mScreen, MxQuickDialClientView.class));
        assertTrue(AppDriver.texts(mScreen).contains("mx://blank"));

        // tapping another tab switches to it; tapping the selected one closes it
        mTabs.getTab(0).performClick();
        AppDriver.settle();
        assertEquals(0, mTabs.getCurTabIndex());
        assertNotNull(AppDriver.find(mScreen, MxPlurkLoginClientView.class));
        mTabs.getTab(0).performClick();
        AppDriver.settle();
        assertEquals(1, mTabs.getTabCount());
        assertNotNull(AppDriver.find(mScreen, MxQuickDialClientView.class));

        // the undo gesture (down, then left) brings the closed tab back
        gesture(0, 120, -120, 0);
        assertEquals(2, mTabs.getTabCount());
        assertEquals(plurk, mActivity.getViewManager().getActiveClientView().getUrl());
        assertNotNull(AppDriver.find(mScreen, MxPlurkLoginClientView.class));

        // a web page in this tab, and the tab menu on it
        open("news.example");
        WebView page = AppDriver.find(mScreen, WebView.class);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "World News");
        AppDriver.settle();
        tabMenu(R.string.contextmenu_share_page);
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://news.example", share.getStringExtra(Intent.EXTRA_TEXT));

        tabMenu(R.string.contextmenu_page_properties);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        View infoView = info.getWindow().getDecorView();
        assertNotNull(AppDriver.findText(infoView, "http://news.example"));
        // light text on the dialog's dark background
        TextView title = (TextView) infoView.findViewById(R.id.page_title);
        TextView link = (TextView) infoView.findViewById(R.id.page_url);
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5f);
        assertTrue(Color.luminance(link.getLinkTextColors().getDefaultColor()) > 0.5f);
        infoView.findViewById(R.id.page_url_copy_btn).performClick();
        AppDriver.settle();
        assertEquals("http://news.example", clipboard());
        assertEquals(mActivity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        tabMenu(R.string.contextmenu_set_homepage);
        assertEquals("http://news.example", PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("default_homepage_setting", null));
        assertEquals(mActivity.getString(R.string.set_homepage_success), ShadowToast.getTextOfLatestToast());

        tabMenu(R.string.contextmenu_add_desktop);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("http://news.example",
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

        // select text: the user drags over the words, the page hands them over, they are copied
        tabMenu(R.string.contextmenu_select_mode);
        gesture(-60, 0, 0, 0);
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"breaking news\"");
        AppDriver.settle();
        assertEquals("breaking news", clipboard());

        // close others from the menu
        plus();
        assertEquals(3, mTabs.getTabCount());
        mTabs.getTab(1).performClick();
        AppDriver.settle();
        tabMenu(R.string.contextmenu_close_others);
        assertEquals(1, mTabs.getTabCount());
        assertEquals("http://news.example", mActivity.getViewManager().getActiveClientView().getUrl());

        // the last tab is not closed: it turns into the home page, which then stays
        tabMenu(R.string.contextmenu_close);
        assertEquals(1, mTabs.getTabCount());
        assertNotNull(AppDriver.find(mScreen, MxNavigationClientView.class));
        mTabs.getTab(0).performClick();
        AppDriver.settle();
        assertEquals(mActivity.getString(R.string.cannot_remove_last_homepage), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mTabs.getTabCount());

        // past 20 tabs the browser asks to close the others
        while (mTabs.getTabCount() < 21) {
            plus();
        }
        plus();
        assertEquals(21, mTabs.getTabCount());
        AlertDialog tooMany = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tooMany.isShowing());
        assertNotNull(AppDriver.findText(tooMany.getWindow().getDecorView(),
                mActivity.getString(R.string.dialog_too_many_tabs)));
        tooMany.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(1, mTabs.getTabCount());
    }

    private void plus() {
        mTabs.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
    }

    private void open(String address) {
        AppDriver.typeAddress(mActivity, address);
    }

    /** Long press on the selected tab, then the item with that title. */
    private void tabMenu(int title) {
        mTabs.getTab(mTabs.getCurTabIndex()).performLongClick();
        AppDriver.settle();
        AppDriver.pick(mActivity.getString(title));
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A finger stroke from the middle of the page: first by (dx1, dy1), then by (dx2, dy2). */
    private void gesture(int dx1, int dy1, int dx2, int dy2) {
        View content = mActivity.findViewById(R.id.main_content);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        float x = at[0] + content.getWidth() / 2f;
        float y = at[1] + content.getHeight() / 2f;
        AppDriver.drag(mActivity, x, y, x + dx1, y + dy1, x + dx1 + dx2, y + dy1 + dy2);
    }
}
