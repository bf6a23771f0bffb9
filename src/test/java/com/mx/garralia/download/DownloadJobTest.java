/*
 * Runs one long scenario on the downloads screen. It rejects an empty address, watches a download
 * wait, run, pause and resume from where it stopped, opens the finished file and downloads it
 * again, pauses and starts all, deletes with and without the file, and clears all. It also checks
 * that a slow host does not block the form and that a size above 2 GiB is shown in full.
 * FileStub.HOLD stops transfers part-way so running states can be seen, and await polls the
 * downloads provider until a row reaches a status. Every step depends on the rows the earlier
 * steps left in mScreen.
 */
package com.mx.garralia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.FileStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DownloadJobTest {

    private DownloadActivity mScreen;

    /**
     * The test uses child 3 as pause or start all, 4 as clear all and 5 as new task.
     */
    private View toolbarButton(int index) {
        return ((MxToolBar) mScreen.findViewById(R.id.mx_tool_bar)).getChildAt(index);
    }

    /**
     * This helper does not run the download service, so new rows stay Waiting until
     * runStartedServices is called.
     */
    private void newTask(String url) {
        toolbarButton(5).performClick();
        AppDriver.settle();
        ((EditText) mScreen.findViewById(R.id.downloader_url_edit)).setText(url);
        mScreen.findViewById(R.id.downloader_new_task_confirm).performClick();
        AppDriver.settle();
    }

    /** The row of the download of that file name. */
    private View row(String title) {
        TextView text = AppDriver.findText(mScreen.findViewById(R.id.downloader_list), title);
        // Returns null when no row shows the title, which the delete checks rely on.
        return text == null ? null : (View) text.getParent();
    }

    private void tap(String title) {
        DownloadsListView list = (DownloadsListView) mScreen.findViewById(R.id.downloader_list);
        int position = list.getPositionForView(row(title));
        list.performItemClick(row(title), position, list.getItemIdAtPosition(position));
        AppDriver.settle();
    }

    private String state(String title) {
        return ((TextView) row(title).findViewById(R.id.downloader_state)).getText().toString();
    }

    /** Status, current bytes and file of the download of that file name, once it has the status. */
    private static Object[] await(String title, int status, long minBytes) throws InterruptedException {
        // Gives up after 30 seconds and returns the last row read, which may be null or at another
        // status.
        long end = System.currentTimeMillis() + 30000;
        Object[] row = null;
        while (System.currentTimeMillis() < end) {
            Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                    Downloads.CONTENT_URI, new String[] { Downloads.STATUS, Downloads.CURRENT_BYTES, Downloads.DATA },
                    Downloads.TITLE + "=?", new String[] { title }, null);
            // Columns come back in projection order: status, current bytes, file path. Only the
            // first matching row is read, and null means no row has that title yet.
            row = c.moveToFirst() ? new Object[] { c.getInt(0), c.getLong(1), c.getString(2) } : null;
            c.close();
            // Both the status and at least minBytes must match, so a running row that has written
            // nothing yet keeps the loop going.
            if (row != null && (Integer) row[0] == status && (Long) row[1] >= minBytes) {
                break;
            }
            // The sleep gives the service's worker thread time to write progress to the provider.
            Thread.sleep(20);
        }
        // Idling the main looper once the loop ends delivers the list updates that were posted, so
        // the state checks after await see them.
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static void letGo() {
        // Releases the held transfer, then clears the latch so later transfers run straight
        // through until a new latch is set; with no latch set the countDown call throws
        // NullPointerException.
        FileStub.HOLD.countDown();
        FileStub.HOLD = null;
    }

    private static void confirm(boolean deleteFile) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The delete dialog's checkbox decides whether the file on disk is removed as well, so it
        // is set before OK is pressed.
        AppDriver.find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(deleteFile);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void downloadWatchPauseResumeOpenAgainDeleteAndClearAll() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] manual = Files.readAllBytes(new File(StubServer.DATA, "files/manual.pdf").toPath());
        MxBrowserActivity browser = AppDriver.start(null);
        AppDriver.menu(browser, "Downloads");
        mScreen = AppDriver.next(browser, DownloadActivity.class);
        assertTrue(AppDriver.texts(mScreen).contains("No downloads"));

        // An address with nothing after the scheme is rejected with a toast, and the form is then
        // cancelled.
        newTask("http://");
        assertEquals("Enter a web address starting with http://", ShadowToast.getTextOfLatestToast());
        mScreen.findViewById(R.id.downloader_new_task_cancel).performClick();
        AppDriver.settle();
        // the network holds each transfer part-way until let go, so it can be watched
        FileStub.HOLD = new CountDownLatch(1);
        newTask("http://files.example/manual.pdf");
        assertEquals("Waiting", state("manual.pdf"));
        // the host names the size (Content-Length) before the download runs
        assertEquals("0 B / 164 kB", ((TextView) row("manual.pdf").findViewById(R.id.complete_text)).getText().toString());
        AppDriver.runStartedServices(DownloadService.class);
        // Waits for at least one byte; the transfer is then held, so the row stays running while
        // its state and progress are checked.
        await("manual.pdf", Downloads.STATUS_RUNNING, 1);
        assertEquals("Downloading", state("manual.pdf"));
        assertTrue(((DownloadsItemView) row("manual.pdf")).getProgress() > 0);

        AppDriver.contextMenu(mScreen, row("manual.pdf"), "Pause");
        // Pause is requested while the transfer is held; letting go lets the worker stop, so the
        // row pauses with fewer bytes than the whole file.
        letGo();
        Object[] paused = await("manual.pdf", Downloads.STATUS_RUNNING_PAUSED, 1);
        assertEquals("Paused", state("manual.pdf"));
        assertTrue((Long) paused[1] < manual.length);
        AppDriver.contextMenu(mScreen, row("manual.pdf"), "Resume");
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        assertEquals("Done", state("manual.pdf"));
        // The resume request asks for a range starting at the paused byte count: with 100 bytes
        // saved, the recorded request is the file name followed by bytes=100-.
        assertTrue(FileStub.REQUESTS.contains("manual.pdf bytes=" + paused[1] + "-"));
        File file = new File((String) paused[2]);
        // The saved file matches the source byte for byte, so the resumed part was appended to the
        // part already saved.
        assertArrayEquals(manual, Files.readAllBytes(file.toPath()));

        tap("manual.pdf");
        Intent open = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // Tapping a finished download opens it with a view intent that carries its MIME type and
        // path.
        assertEquals(file.getAbsolutePath(), open.getData().getPath());

        AppDriver.contextMenu(mScreen, row("manual.pdf"), "Download again");
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        assertEquals("Done", state("manual.pdf"));
        // Download again starts from zero: the last request carries no range, which is recorded as
        // null.
        assertEquals("manual.pdf null", FileStub.REQUESTS.get(FileStub.REQUESTS.size() - 1));

        // pause all stops the running download and keeps the waiting one back; then start all
        FileStub.HOLD = new CountDownLatch(1);
        newTask("http://files.example/manual.pdf");
        // The same address added twice more gets numbered names, manual-1.pdf and manual-2.pdf,
        // because manual.pdf is already taken.
        newTask("http://files.example/manual.pdf");
        AppDriver.runStartedServices(DownloadService.class);
        // Only the -1 copy starts running, so await targets it while the -2 copy waits behind it.
        await("manual-1.pdf", Downloads.STATUS_RUNNING, 1);
        toolbarButton(3).performClick();
        // Pause all is pressed while the transfer is held and let go only afterwards, so the
        // running download stops at a pause instead of finishing.
        letGo();
        AppDriver.settle();
        assertEquals("Paused", state("manual-1.pdf"));
        assertEquals("Waiting", state("manual-2.pdf"));
        ImageView pauseOrStart = (ImageView) toolbarButton(3);
        // After pause all the same button shows the start-all icon, and pressing it again starts
        // both downloads.
        assertEquals(R.drawable.tb_downloader_start_all, shadowOf(pauseOrStart.getDrawable()).getCreatedFromResId());
        toolbarButton(3).performClick();
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        assertEquals("Done", state("manual-1.pdf"));
        assertEquals("Done", state("manual-2.pdf"));

        AppDriver.contextMenu(mScreen, row("manual-1.pdf"), "Delete");
        confirm(true);
        assertNull(row("manual-1.pdf"));
        // With the checkbox set, the -1 file is removed from the folder it shares with the first
        // file.
        assertFalse(new File(file.getParent(), "manual-1.pdf").exists());
        AppDriver.contextMenu(mScreen, row("manual.pdf"), "Delete");
        confirm(false);
        assertNull(row("manual.pdf"));
        // Without the checkbox only the row goes, and the first file stays on disk.
        assertTrue(file.exists());

        newTask("http://files.example/manual.pdf");
        AppDriver.runStartedServices(DownloadService.class);
        AppDriver.settle();
        toolbarButton(4).performClick();
        confirm(true);
        assertTrue(AppDriver.texts(mScreen).contains("No downloads"));

        // a host slow to answer does not hold up the tap; the download is listed once it answers
        final CountDownLatch answer = new CountDownLatch(1);
        final CountDownLatch answered = new CountDownLatch(1);
        // The handler waits up to ten seconds for answer before it serves, so the confirm tap
        // below returns while the host is still silent.
        StubServer.start().register("slow.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                answered.countDown();
                new FileStub().handle(ex);
            }
        });
        toolbarButton(5).performClick();
        AppDriver.settle();
        ((EditText) mScreen.findViewById(R.id.downloader_url_edit)).setText("http://slow.example/manual.pdf");
        mScreen.findViewById(R.id.downloader_new_task_confirm).performClick();
        // A count still at 1 shows that the tap returned before the host replied.
        assertEquals(1, answered.getCount());
        answer.countDown();
        // Settling after the release lets the background reply add the row.
        AppDriver.settle();
        assertTrue(AppDriver.texts(mScreen).contains("Waiting"));

        // a file over 2 GiB: its size is taken as the host names it
        StubServer.start().register("big.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // Sends headers only, with a length of 3L << 30 = 3,221,225,472 bytes, which is
                // past the int range; shown as 3.22 GB, it divides by 10^9, as the earlier 164 kB
                // divides by 1000.
                ex.sendResponseHeaders(200, 3L << 30);
            }
        });
        newTask("http://big.example/disc.iso");
        assertEquals("0 B / 3.22 GB", ((TextView) row("disc.iso").findViewById(R.id.complete_text)).getText().toString());
    }
}
