/*
 * Publishes version 2 with notes and a notice through UpdateStub, starts the app and checks the
 * two start dialogs. Accepting the offer must queue the APK in the Downloads provider. The test
 * then checks by hand from the menu twice. With no active network this only shows a toast and
 * opens no dialog. With the network restored the offer appears again but the notice does not.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.mx.garralia.app.plurk.R;
import com.mx.garralia.download.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UpdateTest {

    /**
     * The download URL expected for the version published as 2.
     */
    private static final String APK = "http://updates.example/mxbrowser/releases/2/browser.apk";

    @Test
    public void aNewVersionAndANoticeAreOfferedAtStartAndByHand() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateStub.publish(2, "Version 2: faster pages.", new byte[] { 'P', 'K', 3, 4 });
        UpdateStub.announce(7, "The service moves on Monday.");
        MxBrowserActivity activity = AppDriver.start(null);

        // at start: the notice, and the new version with its notes over it
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The notice is shown first and the offer last, over it, which is why the offer is taken
        // as the latest alert dialog.
        assertEquals(2, shown.size());
        assertTrue(AppDriver.texts(shown.get(0).getWindow().getDecorView()).contains("The service moves on Monday."));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppDriver.texts(offer.getWindow().getDecorView()).containsAll(
                List.of(activity.getString(R.string.update_title), "Version 2: faster pages.")));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Queries only the URI column of every download. moveToFirst fails if nothing was queued,
        // and the first row must be this APK.
        Cursor c = activity.getContentResolver().query(Downloads.CONTENT_URI, new String[] { Downloads.URI },
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(APK, c.getString(0));
        c.close();

        // by hand without a network: only a toast
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        checkByHand(activity);
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        // The latest alert dialog is still the start's offer, so the offline check opened no new
        // dialog.
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

        // by hand with it: the new version again, the notice only once
        shadowOf(cm).setActiveNetworkInfo(network);
        checkByHand(activity);
        assertEquals(activity.getString(R.string.browser_update_tip), ShadowToast.getTextOfLatestToast());
        // Three dialogs in all: the two from the start plus one new offer. The notice was not
        // shown a second time.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertTrue(AppDriver.texts(AppDriver.topWindow()).contains("Version 2: faster pages."));
    }

    /**
     * A check by hand is the upgrade item of the main menu.
     */
    private static void checkByHand(MxBrowserActivity activity) {
        AppDriver.menu(activity, activity.getString(R.string.menu_upgrade));
    }
}
