/*
 * Works through the provider's queue on one background thread: it takes the lowest-id row whose
 * status is below STATUS_SUCCESS and whose control is CONTROL_RUN, downloads it, and looks again
 * until none is left. onStartCommand and runQueue share mWorker and mPending under the service's
 * lock, so a start that arrives during a scan causes another scan instead of a second thread.
 * download() writes byte counts back through the provider every half second, which is also when it
 * notices a deleted row or a pause request, and finish() records the final status, counts and
 * time.
 */
package com.mx.garralia.download;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.mx.calsato.MxHttpClient;
import com.mx.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the provider's rows one after another over HTTP: every row that is pending, paused or
 * reset and whose control is CONTROL_RUN. A row paused through its control stops and can go on
 * from where it stopped when the server answers byte ranges.
 */
public class DownloadService extends Service {
    private static final String LOGTAG = "DownloadService";
    /**
     * Milliseconds between progress writes; each write is also the only point where a delete or
     * pause is noticed.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private Thread mWorker;
    /**
     * Set by every start request and cleared by the worker before it scans, so a request that
     * lands mid-scan is still seen.
     */
    private boolean mPending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // a running worker looks for work once more before it ends
            mPending = true;
            // Only one worker thread exists at a time; later starts just raise mPending for it.
            if (mWorker == null) {
                mWorker = new Thread("DownloadService") {
                    public void run() {
                        runQueue();
                    }
                };
                mWorker.start();
            }
        }
        // The queue is rebuilt from the table on each scan, not from intents, so no intent needs
        // redelivering.
        return START_NOT_STICKY;
    }

    private void runQueue() {
        while (true) {
            synchronized (this) {
                // Clearing the flag before the scan, not after, means any start from here on
                // forces another pass.
                mPending = false;
            }
            long id;
            while ((id = nextDownload()) >= 0) {
                download(id);
            }
            synchronized (this) {
                // This check runs under the same lock as onStartCommand, so a start either sees
                // mWorker still set and is caught here, or sees null and starts a fresh thread.
                if (!mPending) {
                    mWorker = null;
                    stopSelf();
                    return;
                }
            }
        }
    }

    private long nextDownload() {
        // Status below 200 covers reset (0), pending (190), running (192, left by an earlier
        // process) and paused (193); completed rows are 200 and above. Ordering by _ID takes rows
        // first in, first out.
        Cursor c = getContentResolver().query(Downloads.CONTENT_URI, new String[] { Downloads._ID },
                Downloads.STATUS + "<? AND " + Downloads.CONTROL + "=?",
                new String[] { Integer.toString(Downloads.STATUS_SUCCESS), Integer.toString(Downloads.CONTROL_RUN) },
                Downloads._ID);
        try {
            // -1 ends the inner loop in runQueue.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Leaves the row finished, failed, paused or deleted, so nextDownload never returns it again
     * unchanged.
     */
    private void download(long id) {
        ContentResolver resolver = getContentResolver();
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        String url, userAgent, mimetype;
        File file;
        long current;
        Cursor c = resolver.query(uri, new String[] { Downloads.URI, Downloads.USER_AGENT, Downloads.DATA,
                Downloads.STATUS, Downloads.SUPPORT_RANGE, Downloads.MIMETYPE }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            url = c.getString(0);
            userAgent = c.getString(1);
            file = new File(c.getString(2));
            // Resuming needs both a pause and a server known to answer ranges; otherwise the
            // download starts again from byte 0.
            boolean resume = c.getInt(3) == Downloads.STATUS_RUNNING_PAUSED && c.getInt(4) == 1;
            // For a paused row whose 1000-byte partial file exists, current becomes 1000 and the
            // request carries Range: bytes=1000-.
            current = resume && file.exists() ? file.length() : 0;
            mimetype = c.getString(5);
        } finally {
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put(Downloads.STATUS, Downloads.STATUS_RUNNING);
        values.put(Downloads.CURRENT_BYTES, current);
        // Shows the row as running and sets its progress to the resume point before the connection
        // is made.
        resolver.update(uri, values, null, null);

        HttpURLConnection con = null;
        FileOutputStream out = null;
        try {
            con = new MxHttpClient().getMxURLConnection(new URL(url));
            if (userAgent != null) {
                con.setRequestProperty("User-Agent", userAgent);
            }
            if (current > 0) {
                con.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // An HTTP error such as 404 is stored as the row's status, since isStatusError
                // covers 400 to 599; any other answer, such as a 3xx, becomes
                // STATUS_UNKNOWN_ERROR.
                finish(uri, Downloads.isStatusError(code) ? code : Downloads.STATUS_UNKNOWN_ERROR, current, -1);
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file again
                current = 0;
            }
            long length = con.getContentLengthLong();
            // With a 206 the Content-Length counts only the rest, so 1000 bytes already held plus
            // 500 sent gives a total of 1500; a missing length keeps -1.
            long total = length < 0 ? -1 : current + length;
            values.clear();
            values.put(Downloads.TOTAL_BYTES, total);
            values.put(Downloads.CURRENT_BYTES, current);
            // A 206 proves range support; otherwise the Accept-Ranges header decides, and this
            // flag is what lets a later pause resume.
            values.put(Downloads.SUPPORT_RANGE, code == HttpURLConnection.HTTP_PARTIAL
                    || "bytes".equals(con.getHeaderField("Accept-Ranges")) ? 1 : 0);
            // A type given when the row was added is kept; only a missing one is taken from the
            // response.
            if (mimetype == null && con.getContentType() != null) {
                values.put(Downloads.MIMETYPE, DownloadUtils.parseContentTypeHeader(url, con.getContentType(),
                        con.getContentEncoding(), con.getHeaderField("Transfer-Encoding")));
            }
            resolver.update(uri, values, null, null);

            try {
                file.getParentFile().mkdirs();
                // Appends only when resuming; after a 200 current is 0, so the partial file is
                // overwritten from the start.
                out = new FileOutputStream(file, current > 0);
            } catch (IOException e) {
                Log.w(LOGTAG, "cannot write " + file + ": " + e);
                finish(uri, Downloads.STATUS_FILE_ERROR, current, total);
                return;
            }
            InputStream in = con.getInputStream();
            byte[] buf = new byte[8192];
            long lastUpdate = System.currentTimeMillis();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                current += n;
                if (System.currentTimeMillis() - lastUpdate >= PROGRESS_INTERVAL) {
                    lastUpdate = System.currentTimeMillis();
                    values.clear();
                    values.put(Downloads.CURRENT_BYTES, current);
                    // The progress write doubles as an existence check; leaving without finish
                    // writes nothing more, while finally still closes the file and connection.
                    if (resolver.update(uri, values, null, null) == 0) {
                        // the row was deleted
                        return;
                    }
                    // Control is read back only at a progress write, so a pause takes effect at
                    // the next write after it is set; the paused status together with
                    // SUPPORT_RANGE lets the next pass resume.
                    if (readControl(uri) == Downloads.CONTROL_PAUSED) {
                        finish(uri, Downloads.STATUS_RUNNING_PAUSED, current, total);
                        return;
                    }
                }
            }
            // An unknown length counts as success and the byte count becomes the total; a known
            // one must match exactly, so a stream ending at 1400 of 1500 bytes is
            // STATUS_HTTP_DATA_ERROR.
            finish(uri, total < 0 || current == total ? Downloads.STATUS_SUCCESS : Downloads.STATUS_HTTP_DATA_ERROR,
                    current, total < 0 ? current : total);
        } catch (IOException e) {
            Log.w(LOGTAG, "download " + url + " failed: " + e);
            // Passing -1 leaves the stored TOTAL_BYTES as it was.
            finish(uri, Downloads.STATUS_HTTP_DATA_ERROR, current, -1);
        } catch (RuntimeException e) {
            // a URL the connection refuses must not stop the queue
            Log.w(LOGTAG, "download " + url + " failed: " + e);
            finish(uri, Downloads.STATUS_UNKNOWN_ERROR, current, -1);
        } finally {
            // Closing here covers every return inside the try, including deleted and paused rows.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private int readControl(Uri uri) {
        Cursor c = getContentResolver().query(uri, new String[] { Downloads.CONTROL }, null, null, null);
        try {
            // A row deleted between the progress write and this query reads as paused, so the loop
            // stops; the finish update then matches no row.
            return c.moveToFirst() ? c.getInt(0) : Downloads.CONTROL_PAUSED;
        } finally {
            c.close();
        }
    }

    /**
     * Every ending of download() except a missing or deleted row goes through here;
     * LAST_MODIFICATION records when the row ended, and a negative total leaves TOTAL_BYTES
     * untouched.
     */
    private void finish(Uri uri, int status, long current, long total) {
        ContentValues values = new ContentValues();
        values.put(Downloads.STATUS, status);
        values.put(Downloads.CURRENT_BYTES, current);
        if (total >= 0) {
            values.put(Downloads.TOTAL_BYTES, total);
        }
        values.put(Downloads.LAST_MODIFICATION, System.currentTimeMillis());
        getContentResolver().update(uri, values, null, null);
    }
}
