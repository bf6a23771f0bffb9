/*
 * Types a series of addresses into the address bar of one browser window and checks where each
 * lands: a built-in page in the current tab, another activity of the browser, a dialog, a new tab,
 * or an intent for another app. The checks share one window, so the tab counts build up: built-in
 * pages replace the current tab and leave one, help and mm:blank add one each, and the external
 * schemes leave three tabs and the navigation page in place. Started intents are read one at a
 * time, so each address that starts something is followed by exactly one next or assertStarted.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.mx.braretro.MxClientView;
import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.app.gfan.MxGfanHomeClientView;
import com.mx.garralia.app.plurk.MxPlurkLoginClientView;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.app.taskmanager.MxTaskManagerClientView;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.clientviews.MxActivityClientView;
import com.mx.garralia.clientviews.MxHahaClientView;
import com.mx.garralia.clientviews.MxHistoryClientView;
import com.mx.garralia.clientviews.MxNavigationClientView;
import com.mx.garralia.clientviews.MxSkinSettingsClientView;
import com.mx.garralia.clientviews.MxSlidableScreenClientView;
import com.mx.garralia.clientviews.MxWebClientView;
import com.mx.garralia.quickdial.MxMoreAppClientView;
import com.mx.garralia.quickdial.MxQuickDialClientView;
import com.mx.garralia.rss.RssActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: mx:// pages, special addresses and the schemes handed to other apps, typed in the address bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SpecialUrlsTest {

    /**
     * Set at the start of the test and used by every helper below.
     */
    private MxBrowserActivity mActivity;
    private View mScreen;

    @Test
    public void eachAddressReachesItsPageOrApp() throws Exception {
        mActivity = AppDriver.start(null);
        mScreen = mActivity.getWindow().getDecorView();

        // built-in pages open in the tab
        page("mx://his", MxHistoryClientView.class);
        page("mx://home", MxNavigationClientView.class);
        page("mx://nav", MxNavigationClientView.class);
        page("mx://blank", MxQuickDialClientView.class);
        page("mx://more", MxMoreAppClientView.class);
        page("mx://market", MxGfanHomeClientView.class);
        page("mx://skin", MxSkinSettingsClientView.class);
        page("mx://board", MxActivityClientView.class);
        page("mx://task", MxTaskManagerClientView.class);
        page("mx://haha", MxHahaClientView.class);
        // The views/ form names a client view class in full, reaching views that have no short
        // address.
        page("mx://views/com.mx.garralia.clientviews.MxHistoryClientView", MxHistoryClientView.class);
        page("mx://views/com.mx.garralia.clientviews.MxSlidableScreenClientView", MxSlidableScreenClientView.class);
        // the sign-in page shows itself as the plurk start page
        type("mx://plurk?action=login");
        assertNotNull(AppDriver.find(mScreen, MxPlurkLoginClientView.class));
        assertTrue(AppDriver.texts(mScreen).contains("mx://plurk"));
        // an address the factory does not know is a web page
        page("mx://nowhere", MxWebClientView.class);
        // Each page above replaced the first tab, so only one tab exists.
        assertEquals(1, tabCount());

        // addresses that open other screens of the browser
        type("mx://login");
        assertStarted(AccountActivity.class);
        type("mx://rss");
        assertStarted(RssActivity.class);
        type("mx://fav");
        assertStarted(BookmarkActivity.class);
        type("mx://feedback");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppDriver.find(dialog.getWindow().getDecorView(), EditText.class));
        dialog.cancel();
        type("mx://info");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), mActivity.getString(R.string.about_title)));
        dialog.cancel();

        // the help page and the navigation address open in tabs of their own
        type("mx://help");
        assertEquals(2, tabCount());
        assertEquals(MxBrowserProperties.getInstance().getHelpUrl(),
                shadowOf(AppDriver.find(mScreen, WebView.class)).getLastLoadedUrl());
        // This address opens the navigation page in a new tab, making three.
        type("http://mm:blank");
        assertEquals(3, tabCount());
        assertNotNull(AppDriver.find(mScreen, MxNavigationClientView.class));

        // other apps: with none to take a store or stream address, the browser says so
        type("market://details?id=com.example.app");
        // No app in the test environment takes the market address, so the browser shows the
        // no_market_app toast instead.
        assertEquals(mActivity.getString(R.string.no_market_app), ShadowToast.getTextOfLatestToast());
        type("rtsp://media.example/live");
        assertEquals(mActivity.getString(R.string.no_rtsp_app), ShadowToast.getTextOfLatestToast());
        // The wtai address becomes a view intent for a tel: address holding the number after the
        // semicolon.
        type("wtai://wp/mc;5550100");
        Intent call = next();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        type("sms:5550100");
        // The sms address is started wrapped: the outer intent carries a send intent as
        // EXTRA_INTENT, with the address as its text.
        Intent sms = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("sms:5550100", sms.getStringExtra(Intent.EXTRA_TEXT));
        type("mailto:someone@example.org");
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:someone@example.org", mail.getDataString());
        type("http://media.example/clip.mp4");
        Intent video = next();
        assertEquals("video/*", video.getType());
        assertEquals("http://media.example/clip.mp4", video.getDataString());
        type("http://media.example/song.mp3");
        assertEquals("audio/*", next().getType());
        // none of them changed the page or the tabs
        assertEquals(3, tabCount());
        assertNotNull(AppDriver.find(mScreen, MxNavigationClientView.class));
    }

    private void type(String address) {
        AppDriver.typeAddress(mActivity, address);
    }

    private void page(String address, Class<? extends MxClientView> view) {
        type(address);
        assertNotNull(address, AppDriver.find(mScreen, view));
        // The message lists the screen's texts, so a failure shows what the address bar held
        // instead.
        assertTrue(address + " in " + AppDriver.texts(mScreen), AppDriver.texts(mScreen).contains(address));
    }

    private int tabCount() {
        return AppDriver.find(mScreen, TabPanel.class).getTabCount();
    }

    private Intent next() {
        // getNextStartedActivity removes what it returns, so each call sees the next started
        // intent in order.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull("an app started", next);
        return next;
    }

    private void assertStarted(Class<?> screen) {
        Intent next = next();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }
}
