/*
 * Checks that a failed download shows why it failed, both as its row state and in the dialog a tap
 * opens, and that a file error can be retried once its cause is gone. A plain file is created
 * where the download folder goes, so the first download cannot write; deleting that file and
 * pressing the dialog's negative button retries it. A second download, started through the page's
 * download listener, asks for a file the host does not have. newTask, tap and state all read the
 * downloads screen in mScreen, so it must be set before any of them runs.
 */
package com.mx.garralia.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DownloadFailureTest {

    private DownloadActivity mScreen;

    /**
     * Opens the new-task form through the toolbar's sixth child, confirms the address, then runs
     * the download service, so each call ends with the download already tried.
     */
    private void newTask(String url) {
        ((MxToolBar) mScreen.findViewById(R.id.mx_tool_bar)).getChildAt(5).performClick();
        AppDriver.settle();
        ((EditText) mScreen.findViewById(R.id.downloader_url_edit)).setText(url);
        mScreen.findViewById(R.id.downloader_new_task_confirm).performClick();
        // the download is added once the host has answered
        AppDriver.settle();
        // The transfer runs in a started service; runStartedServices runs it here, and the settle
        // after it lets the status updates reach the list.
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
    }

    /** Taps the download of that file name and returns the dialog that tells why it failed. */
    private AlertDialog tap(String title) {
        DownloadsListView list = (DownloadsListView) mScreen.findViewById(R.id.downloader_list);
        TextView text = AppDriver.findText(list, title);
        // The position is resolved from the title text through the list row that holds it.
        int position = list.getPositionForView(text);
        list.performItemClick(text, position, list.getItemIdAtPosition(position));
        AppDriver.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String state(String title) {
        TextView text = AppDriver.findText(mScreen.findViewById(R.id.downloader_list), title);
        // The state text sits in the same row as the title, so it is found from the title's
        // parent.
        return ((TextView) ((android.view.View) text.getParent()).findViewById(R.id.downloader_state)).getText().toString();
    }

    @Test
    public void aFailedDownloadTellsWhyAndAFileErrorCanBeRetried() throws Exception {
        // The storage is set as mounted first, so the only thing that stops the write is the file
        // created below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a file stands where the download folder goes, so nothing can be written there
        File folder = new File(Environment.getExternalStorageDirectory(), "MxBrowser/Downloads");
        folder.getParentFile().mkdirs();
        // createNewFile returns false when something already exists at the path, so this assertion
        // makes sure the blocking file was made here.
        assertTrue(folder.createNewFile());
        MxBrowserActivity browser = AppDriver.start("http://www.example.com/files.html");
        AppDriver.menu(browser, "Downloads");
        mScreen = AppDriver.next(browser, DownloadActivity.class);

        newTask("http://files.example/manual.pdf");
        assertEquals("The file cannot be written", state("manual.pdf"));
        AlertDialog dialog = tap("manual.pdf");
        assertEquals("File error", shadowOf(dialog).getTitle().toString());
        assertEquals("manual.pdf could not be saved", shadowOf(dialog).getMessage().toString());
        assertTrue(folder.delete());
        // The negative button retries here, and only after the blocking file is gone; the download
        // then succeeds and the folder exists in its place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        assertEquals("Done", state("manual.pdf"));
        assertTrue(new File(folder, "manual.pdf").isFile());

        // a link on the page to a file the host no longer has
        shadowOf(AppDriver.find(browser.getWindow().getDecorView(), WebView.class)).getDownloadListener()
                .onDownloadStart("http://files.example/missing.pdf", "Mozilla/5.0", null, "application/pdf", 0);
        // The listener call only hands the link to the app; running the started service makes the
        // request that fails.
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        assertEquals("Download failed", state("missing.pdf"));
        dialog = tap("missing.pdf");
        assertEquals("Download failed", shadowOf(dialog).getTitle().toString());
        // A network failure shows the same plain text as title and message, unlike the file error,
        // whose message names the file.
        assertEquals("Download failed", shadowOf(dialog).getMessage().toString());
    }
}
