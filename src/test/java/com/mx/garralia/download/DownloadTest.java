/*
 * Checks the whole download path with a StubServer serving a fixed body. The test registers a
 * handler, mounts external storage, records a download through DownloadUtils.onDownloadStart and
 * runs DownloadService once. It then polls the Downloads provider until the row reaches a
 * completed status. Finally it checks that the stored file carries the name from the
 * Content-Disposition header and holds exactly the served bytes.
 */
package com.mx.garralia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Body served to the client and compared byte for byte afterwards; 100000 bytes is large
     * enough that a download handled in several reads is exercised.
     */
    private static final byte[] FILE = new byte[100000];
    static {
        // Fills the body with a varying pattern instead of zeros, so misplaced or missing bytes
        // show up in the array comparison; for example index 9 gives 279, stored as the byte 23.
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 31);
        }
    }

    @Test
    public void servedFileEndsOnDiskWithStatusSuccess() throws Exception {
        StubServer.start().register("files.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                StubServer.send(ex, 200, "application/octet-stream", FILE);
            }
        });
        // Marks external storage as mounted before the download is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The URL ends in report.dat, but the header names annual.dat, and the file-name assertion
        // below expects the header's name.
        DownloadUtils.onDownloadStart(activity, "http://files.example/pub/report.dat", null,
                "attachment; filename=\"annual.dat\"", "application/octet-stream", FILE.length);
        // Runs one start command on the service; by then onDownloadStart has already written the
        // row the loop below reads.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);

        int status = 0;
        String path = null;
        // Allows up to 20 seconds for the download to finish. If it never completes, status keeps
        // the last polled value and the equality check below fails on it.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Cursor c = activity.getContentResolver().query(Downloads.CONTENT_URI,
                    new String[] { Downloads.STATUS, Downloads.DATA }, null, null, null);
            // The row must exist from the first poll on, because it was inserted before the
            // service started.
            assertTrue(c.moveToFirst());
            status = c.getInt(0);
            path = c.getString(1);
            c.close();
            if (Downloads.isStatusCompleted(status)) {
                break;
            }
            // Sleeping 50 ms between queries keeps the loop from spinning while the service works.
            Thread.sleep(50);
        }
        assertEquals(Downloads.STATUS_SUCCESS, status);
        File file = new File(path);
        assertEquals("annual.dat", file.getName());
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
    }
}
