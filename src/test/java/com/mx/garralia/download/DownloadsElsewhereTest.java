/*
 * Drives the browser as a user would, so that downloads started from two places both appear in the
 * downloads screen. A file link is fed to the WebView's download listener, and an update is
 * published and accepted through the Update menu dialog. The test then runs the started
 * DownloadService and opens the Downloads menu. Both rows, identified by title, must show the
 * state "Done".
 */
package com.mx.garralia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DownloadsElsewhereTest {

    /**
     * Finds the row text equal to title in the downloads list, then reads the state label from the
     * same parent view. This relies on the title and state views being siblings in one row layout.
     */
    private static String state(DownloadActivity screen, String title) {
        TextView text = AppDriver.findText(screen.findViewById(R.id.downloader_list), title);
        assertNotNull(title, text);
        return ((TextView) ((View) text.getParent()).findViewById(R.id.downloader_state)).getText().toString();
    }

    @Test
    public void downloadsFromAWebPageAndTheUpdateDialogAreListed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MxBrowserActivity browser = AppDriver.start("http://www.example.com/files.html");

        // the page's link to a file
        shadowOf(AppDriver.find(browser.getWindow().getDecorView(), WebView.class)).getDownloadListener()
                .onDownloadStart("http://files.example/manual.pdf", "Mozilla/5.0",
                        "attachment; filename=\"manual.pdf\"", "application/pdf", 163840);
        // The toast appears right after the link is handed over, before any service has run.
        assertEquals("Waiting", ShadowToast.getTextOfLatestToast());

        // Publishes update version 2 with a three-byte package, so the Update menu has something
        // to offer and the positive button starts its download.
        UpdateStub.publish(2, "Version 2.", new byte[] { 1, 2, 3 });
        AppDriver.menu(browser, "Update");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the click lets the dialog's queued work record the update download before
        // services are run.
        AppDriver.settle();

        // Only after this call do the queued downloads run, so both rows can reach "Done" by the
        // next settle.
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        AppDriver.menu(browser, "Downloads");
        DownloadActivity screen = AppDriver.next(browser, DownloadActivity.class);
        assertEquals("Done", state(screen, "manual.pdf"));
        // The update download is listed under the title browser.apk.
        assertEquals("Done", state(screen, "browser.apk"));
    }
}
