package com.mx.garralia.clientviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MxHahaClientViewTest {

    private static int jokes(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static void waitForJokes(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 100 && jokes(list) < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void jokesComeFromTheJokesServerAPageAtATime() throws Exception {
        StubServer.start();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mx://haha"))
                .setClass(RuntimeEnvironment.getApplication(), MxBrowserActivity.class);
        MxBrowserActivity activity = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup().get();
        MxHahaClientView view = (MxHahaClientView) activity.getViewManager().getActiveClientView();
        ListView list = (ListView) view.getChildAt(0);

        waitForJokes(list, 5);
        assertEquals(5, jokes(list));
        TextView more = (TextView) view.findViewById(R.id.nextpage);
        assertEquals(activity.getString(R.string.haha_more_content), more.getText().toString());

        ((View) more.getParent()).performClick();
        waitForJokes(list, 10);
        assertEquals(10, jokes(list));
    }
}
