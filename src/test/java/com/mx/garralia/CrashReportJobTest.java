/*
 * Installs a recording default handler, starts the app, opens the download screen from the main
 * menu and checks that the app's ExceptionHandler is then the default one. A worker thread then
 * throws, and the test requires exactly one crash report at UpdateStub, carrying the package name,
 * revision and stack trace, and the same exception at the recording handler.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.app.plurk.R;
import com.mx.garralia.download.DownloadActivity;
import com.mx.lorrivex.ExceptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CrashReportJobTest {

    @Test
    public void anUncaughtExceptionIsReportedOnce() throws Exception {
        // the platform's own handler, which ends the app on a device
        final List<Throwable> ended = new CopyOnWriteArrayList<Throwable>();
        // Set before the app starts, so it is already the default when the app puts its own
        // handler in place.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ended.add(e);
            }
        });
        MxBrowserActivity activity = AppDriver.start(null);
        // a second screen of the app registers the handler again, which must not chain it twice
        AppDriver.menu(activity, activity.getString(R.string.menu_download));
        AppDriver.next(activity, DownloadActivity.class);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        Thread worker = new Thread("worker") {
            @Override
            public void run() {
                throw new IllegalStateException("the worker failed");
            }
        };
        worker.start();
        // join returns only after the worker has ended, and the default handler runs on that
        // thread before it ends.
        worker.join();

        // One report after two registrations shows the handler did not end up wrapped around
        // itself.
        assertEquals(1, UpdateStub.CRASH_REPORTS.size());
        String report = UpdateStub.CRASH_REPORTS.get(0);
        assertTrue(report, report.contains("PACKAGE_NAME : " + activity.getPackageName() + "\r\n"));
        assertTrue(report, report.contains("PACKAGE_REVISION : " + MxBrowserProperties.REVISION + "\r\n"));
        assertTrue(report, report.contains("STACK_TRACE : java.lang.IllegalStateException: the worker failed"));
        // $2 is the worker thread, the second anonymous class in this file; $1 is the recording
        // handler.
        assertTrue(report, report.contains("at com.mx.garralia.CrashReportJobTest$2.run"));
        // The app's handler hands the exception on to the one that was default before it.
        assertEquals("the worker failed", ended.get(0).getMessage());
    }
}
