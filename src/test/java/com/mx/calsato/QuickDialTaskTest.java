/*
 * Runs QuickDialTask's background work directly on the test thread over four quick-dial rows. It
 * checks the RECEIVE_IMAGE progress that the task reports to a main-looper handler.
 */
package com.mx.calsato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mx.garralia.quickdial.QuickDialDbWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuickDialTaskTest {

    @Test
    public void progressClimbsEvenlyToOneHundred() throws Exception {
        StubServer.start();
        ArrayList<QuickDialTask.QuickDialData> icons = new ArrayList<QuickDialTask.QuickDialData>();
        for (String name : new String[] { "plurk", "news", "mail", "notes" }) {
            // Each row is stored first so the task gets a real database id along with its icon
            // URL.
            long id = QuickDialDbWrapper.insertQuickDialItem(name, "http://" + name + ".example/",
                    "http://updates.example/mxbrowser/icons/" + name + ".png", null, 1, 1);
            icons.add(new QuickDialTask.QuickDialData(id, "http://updates.example/mxbrowser/icons/" + name + ".png"));
        }
        final List<Integer> progress = new ArrayList<Integer>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == QuickDialTask.RECEIVE_IMAGE) {
                    progress.add(msg.arg1);
                }
            }
        };

        // Called directly rather than through the task manager, so the work is done before the
        // next line; the idle then delivers the posted messages.
        new QuickDialTask(handler, MxTaskDefine.UPDATE_QUICK_DIAL, icons).doTaskInBackground();
        shadowOf(Looper.getMainLooper()).idle();

        // With four icons the expected progress rises by 100 / 4 = 25 per icon: 25, 50, 75, 100.
        assertEquals(Arrays.asList(25, 50, 75, 100), progress);
    }
}
