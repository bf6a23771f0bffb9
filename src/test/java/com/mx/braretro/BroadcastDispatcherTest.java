/*
 * The dispatcher singleton is set up on the application, and a listener registered for the skin
 * action records each action and the thread it ran on. Broadcasts are delivered by draining the
 * main looper. The one sent before unregistering must arrive once, on the main thread, and the one
 * sent after must not arrive.
 */
package com.mx.braretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadcastDispatcherTest {

    @Test
    public void broadcastReachesListenerOnMainThreadUntilUnregistered() {
        Context app = RuntimeEnvironment.getApplication();
        BroadcastDispatcher.getInstance().setup(app);
        final List<String> got = new ArrayList<String>();
        final List<Thread> threads = new ArrayList<Thread>();
        BroadcastDispatcher.BroadcastListener l = new BroadcastDispatcher.BroadcastListener() {
            @Override
            public void onReceiveAction(Context context, Intent intent) {
                got.add(intent.getAction());
                // The thread is recorded so the test can check that delivery happened on the main
                // thread.
                threads.add(Thread.currentThread());
            }
        };
        BroadcastDispatcher.getInstance().registerBroadcastListener(SkinResource.SKIN_BROADCAST, l);

        app.sendBroadcast(new Intent(SkinResource.SKIN_BROADCAST));
        // sendBroadcast only queues delivery, and idling the main looper runs it, so the
        // assertions below see the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(SkinResource.SKIN_BROADCAST, got.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        BroadcastDispatcher.getInstance().unRegisterListener(l);
        app.sendBroadcast(new Intent(SkinResource.SKIN_BROADCAST));
        shadowOf(Looper.getMainLooper()).idle();
        // The second broadcast is drained the same way and must leave the count at 1, which shows
        // the listener no longer receives it.
        assertEquals(1, got.size());
    }
}
