/*
 * Opens the browser on a web address and changes the shadowed connectivity state to check that the
 * page on screen reports offline with no active network and online again with a connected Wi-Fi
 * network.
 */
package com.mx.garralia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityListenerTest {

    @SuppressWarnings("deprecation")
    private static void connectivity(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void thePageOnScreenGoesOfflineAndBackWithTheNetwork() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/"))
                .setClass(app, MxBrowserActivity.class);
        // setup takes the activity through create, start and resume before any connectivity
        // broadcast is sent.
        MxBrowserActivity activity = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup().get();
        BrowserClientView page = activity.getViewManager().getActiveClientView();

        connectivity(app, null);
        assertTrue(page.offline());

        connectivity(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(page.offline());
    }
}
