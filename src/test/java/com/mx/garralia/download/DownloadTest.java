package com.mx.garralia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] FILE = new byte[100000];
    static {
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DownloadUtils.onDownloadStart(activity, "http://files.example/pub/report.dat", null,
                "attachment; filename=\"annual.dat\"", "application/octet-stream", FILE.length);
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);

        int status = 0;
        String path = null;
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Cursor c = activity.getContentResolver().query(Downloads.CONTENT_URI,
                    new String[] { Downloads.STATUS, Downloads.DATA }, null, null, null);
            assertTrue(c.moveToFirst());
            status = c.getInt(0);
            path = c.getString(1);
            c.close();
            if (Downloads.isStatusCompleted(status)) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(Downloads.STATUS_SUCCESS, status);
        File file = new File(path);
        assertEquals("annual.dat", file.getName());
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
    }

    /** Status and current_bytes of the row once the wait condition holds. */
    private static long[] waitFor(Activity activity, Uri uri, int status, long minBytes) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Cursor c = activity.getContentResolver().query(uri,
                    new String[] { Downloads.STATUS, Downloads.CURRENT_BYTES, Downloads.TOTAL_BYTES }, null, null, null);
            c.moveToFirst();
            long[] row = { c.getInt(0), c.getLong(1), c.getLong(2) };
            c.close();
            if ((row[0] == status && row[1] >= minBytes) || System.currentTimeMillis() > deadline) {
                return row;
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void pausedDownloadGoesOnFromWhereItStopped() throws Exception {
        final List<String> ranges = new ArrayList<String>();
        StubServer.start().register("slow.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                ex.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
                OutputStream out = ex.getResponseBody();
                try {
                    for (int i = from; i < FILE.length; i += 5000) {
                        out.write(FILE, i, Math.min(5000, FILE.length - i));
                        out.flush();
                        Thread.sleep(100);
                    }
                    out.close();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } catch (IOException e) {
                    // the client stopped reading
                }
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadUtils.onDownloadStart(activity, "http://slow.example/big.bin", null, null, null, -1);
        Cursor c = activity.getContentResolver().query(Downloads.CONTENT_URI, new String[] { Downloads._ID }, null, null, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);

        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        service.startCommand(0, 1);
        waitFor(activity, uri, Downloads.STATUS_RUNNING, 1);
        Helpers.writeControlValue(activity, id, Downloads.CONTROL_PAUSED);
        long[] paused = waitFor(activity, uri, Downloads.STATUS_RUNNING_PAUSED, 0);
        assertEquals(Downloads.STATUS_RUNNING_PAUSED, paused[0]);
        assertTrue(paused[1] > 0 && paused[1] < FILE.length);

        Helpers.writeControlValue(activity, id, Downloads.CONTROL_RUN);
        // what the provider's startService delivers on a device
        service.startCommand(0, 2);
        long[] done = waitFor(activity, uri, Downloads.STATUS_SUCCESS, 0);

        assertEquals(Downloads.STATUS_SUCCESS, done[0]);
        assertEquals(FILE.length, done[2]);
        assertEquals(List.of("null", "bytes=" + paused[1] + "-"), ranges);
        c = activity.getContentResolver().query(uri, new String[] { Downloads.DATA }, null, null, null);
        c.moveToFirst();
        assertArrayEquals(FILE, Files.readAllBytes(new File(c.getString(0)).toPath()));
        c.close();
    }
}
