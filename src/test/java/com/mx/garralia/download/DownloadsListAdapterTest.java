/*
 * Renders two download rows through DownloadsListAdapter and checks what each row shows. A running
 * download with known byte counts and a failed download with an empty title are inserted into the
 * provider. The test reads them back ordered by id and inflates each row with getView. For the
 * running row it checks the title, size text, state string and progress percentage. For the failed
 * row it checks the fallback title, the failure state and zero progress.
 */
package com.mx.garralia.download;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListAdapterTest {

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTitleSizeStateAndProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues running = new ContentValues();
        running.put(Downloads.TITLE, "movie.mp4");
        running.put(Downloads.STATUS, Downloads.STATUS_RUNNING);
        // With 250 of 1000 bytes done, the row shows "250 B / 1.00 kB" and a progress of 250 * 100
        // / 1000 = 25.
        running.put(Downloads.CURRENT_BYTES, 250);
        running.put(Downloads.TOTAL_BYTES, 1000);
        activity.getContentResolver().insert(Downloads.CONTENT_URI, running);
        ContentValues failed = new ContentValues();
        // An empty title must be replaced by the unknown-title string.
        failed.put(Downloads.TITLE, "");
        failed.put(Downloads.STATUS, Downloads.STATUS_LENGTH_REQUIRED);
        activity.getContentResolver().insert(Downloads.CONTENT_URI, failed);
        // Ordering by _ID makes adapter positions 0 and 1 match the insertion order above.
        Cursor c = activity.getContentResolver().query(Downloads.CONTENT_URI, null, null, null, Downloads._ID);

        DownloadsListAdapter adapter = new DownloadsListAdapter(activity, R.layout.browser_download_item, c);
        // Passing null for the recycled view makes the adapter inflate a new row each time.
        View row = adapter.getView(0, null, null);
        View failedRow = adapter.getView(1, null, null);

        assertEquals("movie.mp4", text(row, R.id.download_title));
        assertEquals("250 B / 1.00 kB", text(row, R.id.complete_text));
        assertEquals(activity.getString(R.string.download_running), text(row, R.id.downloader_state));
        assertEquals(25, ((DownloadsItemView) row).getProgress());
        assertEquals(activity.getString(R.string.download_unknown_title), text(failedRow, R.id.download_title));
        assertEquals(activity.getString(R.string.download_length_required), text(failedRow, R.id.downloader_state));
        // The failed row has no byte counts, and its progress reads 0.
        assertEquals(0, ((DownloadsItemView) failedRow).getProgress());
        c.close();
    }
}
