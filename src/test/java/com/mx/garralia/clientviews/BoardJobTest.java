package com.mx.garralia.clientviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.MxWebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BoardJobTest {

    @Test
    public void checkInBoardLoadsItsPageAndThe404PageWhenItFails() throws Exception {
        MxBrowserActivity activity = AppDriver.start(null);
        AppDriver.typeAddress(activity, "mx://board");

        MxActivityClientView board = AppDriver.find(activity.getWindow().getDecorView(), MxActivityClientView.class);
        assertNotNull(board);
        // The web view is searched only within the board view, so the checks target the board's
        // own page.
        MxWebView web = AppDriver.find(board, MxWebView.class);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://checkin.example/mxbrowser2/checkin/checkin.php?country=" + MxBrowserProperties.COUNTRY_CODE
                + "&imei=" + MxBrowserProperties.IMEI, page.getLastLoadedUrl());

        // a link on the page opens in the board itself
        WebViewClient client = page.getWebViewClient();
        // A true result means the board handled the link, and the last loaded URL shows that it
        // loaded the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://checkin.example/mxbrowser2/checkin/list.php"));
        assertEquals("https://checkin.example/mxbrowser2/checkin/list.php", page.getLastLoadedUrl());

        // the check-in server cannot be reached: the bundled 404 page is shown
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", page.getLastLoadedUrl());
        assertEquals("file:///android_asset/404.html", page.getLastLoadedUrl());
        InputStream asset = activity.getAssets().open("404.html");
        assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("Page not available"));
        asset.close();
    }
}
