/*
 * Drives MxTaskManager with anonymous MxAsyncTaskRequest subclasses. The first test's task reports
 * to a main-looper handler and must deliver a progress message and then a completion. The second
 * test checks that a request whose id matches a still-running task gets that task back. Tasks run
 * off the test thread, so waitFinished polls getStatus for 1, the finished value these tests
 * expect, and then drains the main looper.
 */
package com.mx.braretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MxTaskManagerTest {

    /**
     * Polls at most 500 times with 10 ms between, about five seconds, and returns even if the task
     * never reaches status 1. The idle afterwards delivers any messages the task posted to the
     * main looper.
     */
    private static void waitFinished(MxAsyncTaskRequest task) throws InterruptedException {
        for (int i = 0; i < 500 && task.getStatus() != 1; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenGetsReplyCodeThenCompletionWithResult() throws Exception {
        final List<Message> got = new ArrayList<Message>();
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message because Android recycles a Message once handleMessage
                // returns.
                got.add(Message.obtain(msg));
            }
        };
        MxAsyncTaskRequest task = MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(screen, 8389614) {
            @Override
            protected void doTaskInBackground() {
                // Expected to reach the handler with what set to the task id, arg1 to 8390614 and
                // obj to "profile".
                sendMessage(8390614, "profile");
                putExecuteResult("done");
            }
        });
        waitFinished(task);
        // the completion is posted just after the task is marked finished
        for (int i = 0; i < 500 && got.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, got.size());
        assertEquals(8389614, got.get(0).what);
        assertEquals(8390614, got.get(0).arg1);
        assertEquals("profile", got.get(0).obj);
        assertEquals(8389614, got.get(1).what);
        // The completion carries 1 in arg1 and the value given to putExecuteResult in obj.
        assertEquals(1, got.get(1).arg1);
        assertEquals("done", got.get(1).obj);
        // A finished task can still be found by its id.
        assertSame(task, MxTaskManager.getInstance().findTask(8389614));
        assertEquals(1, MxTaskManager.getInstance().findTask(8389614).getStatus());
    }

    @Test
    public void liveTaskWithSameIdIsHandedBackUnlessFinished() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // With no handler, this task reports to nobody and only holds its id until the latch is
        // released.
        MxAsyncTaskRequest first = MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(null, 8388613) {
            @Override
            protected void doTaskInBackground() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        MxAsyncTaskRequest second = new MxAsyncTaskRequest(null, 8388613) {
            @Override
            protected void doTaskInBackground() {
            }
        };
        // While the first task is still blocked, submitting another request with the same id
        // returns the running first request.
        assertSame(first, MxTaskManager.getInstance().executeTask(second));

        release.countDown();
        waitFinished(first);
        // Once the first task has finished, its id is free and the new request itself is returned.
        assertSame(second, MxTaskManager.getInstance().executeTask(second));
        waitFinished(second);
    }
}
