package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.download.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/**
 * Job: web pages in the page view. Robolectric's WebView stands in for the renderer, so the test
 * reports what a renderer would (page started, progress, title, finished, a followed link, a
 * download) and checks what the browser around the page then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WebPageTest {

    private MxBrowserActivity mActivity;
    private View mScreen;

    @Test
    public void barsFollowThePageAndItsCommandsAndMenusWork() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = AppDriver.start(null);
        mScreen = mActivity.getWindow().getDecorView();
        AppDriver.typeAddress(mActivity, "news.example");
        WebView page = AppDriver.find(mScreen, WebView.class);
        ShadowWebView renderer = shadowOf(page);
        MxToolBar toolbar = (MxToolBar) mActivity.findViewById(R.id.mx_tool_bar);

        // loading: the address bar shows progress and a stop button, the toolbar a stop button
        renderer.getWebViewClient().onPageStarted(page, "http://news.example/", null);
        renderer.getWebChromeClient().onProgressChanged(page, 40);
        AppDriver.settle();
        assertTrue(AppDriver.texts(mScreen).contains("http://news.example/"));
        assertEquals(AddressPanel.LOADING_STATE, controlButtonLevel());
        assertEquals(40, AppDriver.find(mScreen, ProgressTextView.class).getProgress());
        // the user stops it from the address bar
        mActivity.findViewById(R.id.control_btn).performClick();
        AppDriver.settle();
        assertEquals(AddressPanel.LOAD_FININSH_STATE, controlButtonLevel());
        // and reloads it from the address bar's button
        mActivity.findViewById(R.id.control_btn).performClick();
        AppDriver.settle();
        assertEquals(1, renderer.getReloadInvocations());
        loaded(page, "http://news.example/", "World News");
        assertTrue(AppDriver.findText(AppDriver.find(mScreen, TabPanel.class), "World News") != null);
        // ... and from the toolbar
        toolbar.getChildAt(3).performClick();
        AppDriver.settle();
        assertEquals(2, renderer.getReloadInvocations());
        assertFalse("nothing to go forward to", toolbar.getChildAt(1).isEnabled());

        // a link followed in the page opens in this tab, and back and forward walk between them
        renderer.getWebViewClient().shouldOverrideUrlLoading(page, link("http://news.example/sport"));
        AppDriver.settle();
        WebView sport = AppDriver.find(mScreen, WebView.class);
        assertEquals("http://news.example/sport", shadowOf(sport).getLastLoadedUrl());
        loaded(sport, "http://news.example/sport", "Sport");
        assertEquals(1, AppDriver.find(mScreen, TabPanel.class).getTabCount());
        assertTrue(toolbar.getChildAt(0).isEnabled());
        toolbar.getChildAt(0).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.texts(mScreen).contains("http://news.example/"));
        assertTrue(toolbar.getChildAt(1).isEnabled());
        toolbar.getChildAt(1).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.texts(mScreen).contains("http://news.example/sport"));

        // a drag over the page shows the float toolbar, whose zoom buttons work on web pages
        AppDriver.drag(mActivity, 180, 300, 240, 300);
        FloatToolbar floatBar = (FloatToolbar) mActivity.findViewById(R.id.float_tool_bar);
        assertTrue(floatBar.isShown());
        View zoomIn = ((ViewGroup) floatBar.getChildAt(2)).getChildAt(0);
        assertTrue(zoomIn.isEnabled());
        zoomIn.performClick();
        AppDriver.settle();

        // the page as a bookmark, from the toolbar
        toolbar.getChildAt(4).performClick();
        AppDriver.settle();
        Intent add = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BookmarkActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("new", false));
        assertEquals("http://news.example/sport", add.getStringExtra("url"));

        // long press on a link: its menu; open it in a new tab
        shadowOf(sport).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "http://news.example/weather"));
        longPress(sport);
        assertTrue(AppDriver.menuItems().contains(mActivity.getString(R.string.contextmenu_save_link)));
        AppDriver.pick(mActivity.getString(R.string.contextmenu_openlink_newwindow));
        AppDriver.deliver(mActivity);
        assertEquals(2, AppDriver.find(mScreen, TabPanel.class).getTabCount());
        WebView weather = AppDriver.find(mScreen, WebView.class);
        assertEquals("http://news.example/weather", shadowOf(weather).getLastLoadedUrl());
        assertTrue(AppDriver.texts(mScreen).contains("http://news.example/weather"));

        // a link opened in a background tab leaves this tab and its bars alone, even when it loads first
        shadowOf(weather).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "http://news.example/traffic"));
        longPress(weather);
        AppDriver.pick(mActivity.getString(R.string.contextmenu_openlink_newwindow_background));
        AppDriver.deliver(mActivity);
        TabPanel tabs = AppDriver.find(mScreen, TabPanel.class);
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getCurTabIndex());
        shadowOf(weather).getWebViewClient().onPageStarted(weather, "http://news.example/weather", null);
        AppDriver.settle();
        WebView traffic = (WebView) ((ViewGroup) mActivity.getViewManager().getGroup(2).getActiveClientView())
                .getChildAt(0);
        assertEquals("http://news.example/traffic", shadowOf(traffic).getLastLoadedUrl());
        loaded(traffic, "http://news.example/traffic", "Traffic");
        assertTrue(AppDriver.findText(tabs, "Traffic") != null);
        assertEquals(AddressPanel.LOADING_STATE, controlButtonLevel());
        assertTrue(AppDriver.texts(mScreen).contains("http://news.example/weather"));
        // the toolbar's stop button stops this page
        toolbar.getChildAt(3).performClick();
        AppDriver.settle();
        assertEquals(AddressPanel.LOAD_FININSH_STATE, controlButtonLevel());

        // long press on an image: its menu; save it
        shadowOf(weather).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://files.example/map.png"));
        longPress(weather);
        AppDriver.pick(mActivity.getString(R.string.contextmenu_download_image));
        assertTrue(downloaded("http://files.example/map.png"));

        // long press elsewhere: the page's menu
        shadowOf(weather).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        longPress(weather);
        assertTrue(AppDriver.menuItems().contains(mActivity.getString(R.string.contextmenu_page_properties)));
        assertTrue(AppDriver.menuItems().contains(mActivity.getString(R.string.contextmenu_set_homepage)));

        // a download link starts a download
        renderer = shadowOf(weather);
        renderer.getDownloadListener().onDownloadStart("http://files.example/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 2048);
        AppDriver.settle();
        assertTrue(downloaded("http://files.example/report.pdf"));
        assertEquals(mActivity.getString(R.string.download_pending), ShadowToast.getTextOfLatestToast());

        // a link the background last tab follows goes on in that tab, and this tab's page stays shown
        shadowOf(traffic).getWebViewClient().shouldOverrideUrlLoading(traffic, link("http://news.example/roads"));
        AppDriver.settle();
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getCurTabIndex());
        assertEquals(weather, AppDriver.find(mScreen, WebView.class));
        WebView roads = (WebView) ((ViewGroup) mActivity.getViewManager().getGroup(2).getActiveClientView())
                .getChildAt(0);
        assertEquals("http://news.example/roads", shadowOf(roads).getLastLoadedUrl());
    }

    /** A renderer answers a long press on the page by asking for the view's context menu. */
    private static void longPress(WebView page) {
        page.showContextMenu();
        AppDriver.settle();
    }

    private int controlButtonLevel() {
        return ((ImageView) mActivity.findViewById(R.id.control_btn)).getDrawable().getLevel();
    }

    /** What a renderer reports as the page comes in. */
    private static void loaded(WebView page, String url, String title) {
        ShadowWebView renderer = shadowOf(page);
        renderer.getWebViewClient().onPageStarted(page, url, null);
        renderer.getWebChromeClient().onProgressChanged(page, 60);
        renderer.getWebChromeClient().onReceivedTitle(page, title);
        renderer.getWebChromeClient().onProgressChanged(page, 100);
        renderer.getWebViewClient().onPageFinished(page, url);
        AppDriver.settle();
    }

    private boolean downloaded(String url) {
        Cursor c = mActivity.getContentResolver().query(Downloads.CONTENT_URI, new String[] { Downloads.URI },
                Downloads.URI + "=?", new String[] { url }, null);
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }

    /** A link the user taps in the page. */
    private static WebResourceRequest link(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
