/*
 * Opens the jokes page and checks that jokes load five at a time, that tapping the more footer
 * adds the next five, and that a joke's context menu copies its text or shares it. Jokes arrive
 * asynchronously, so waitForJokes polls the list while running the paused main looper. jokes
 * counts adapter items without the footer.
 */
package com.mx.garralia.clientviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MxHahaClientViewTest {

    private static int jokes(ListView list) {
        // The adapter count includes the more footer, so footers are subtracted; five jokes plus
        // one footer gives 6 - 1 = 5.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static void waitForJokes(ListView list, int count) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; it returns quietly on timeout and
        // leaves the caller's assertEquals to fail.
        for (int i = 0; i < 100 && jokes(list) < count; i++) {
            // The real sleep lets background loading progress, and advancing the main looper by
            // the same span delivers the results it posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void jokesComeFromTheJokesServerAPageAtATime() throws Exception {
        MxBrowserActivity activity = AppDriver.start("mx://haha");
        MxHahaClientView view = (MxHahaClientView) activity.getViewManager().getActiveClientView();
        ListView list = (ListView) view.getChildAt(0);

        waitForJokes(list, 5);
        assertEquals(5, jokes(list));
        TextView more = (TextView) view.findViewById(R.id.nextpage);
        assertEquals(activity.getString(R.string.haha_more_content), more.getText().toString());

        ((View) more.getParent()).performClick();
        // The click goes to the parent of the more text, which is the footer row.
        waitForJokes(list, 10);
        assertEquals(10, jokes(list));

        // the context menu of a joke copies or shares its text
        String joke = ((TextView) list.getChildAt(0).findViewById(R.id.haha_content)).getText().toString();
        AppDriver.contextMenu(activity, list.getChildAt(0), "Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(joke, clipboard.getText().toString());
        assertEquals(activity.getString(R.string.haha_copy_success), ShadowToast.getTextOfLatestToast());
        AppDriver.contextMenu(activity, list.getChildAt(0), "Share");
        // Share starts a chooser, and the intent it wraps in EXTRA_INTENT carries the joke text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(joke, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
