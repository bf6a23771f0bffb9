/*
 * Exercises bookmark sync from the user's side: the bar on the bookmark screen, the account page,
 * and syncs started by a network change and by the hourly alarm. Every request to the sync host
 * goes through Network, which counts requests and can hold, fail or refuse the next one before
 * passing the rest to BookmarkSyncStub. sync() clicks the sync button and records each label it
 * shows while the task's main-thread messages run. The single test runs in order, and each
 * mRequests assertion depends on how many requests the earlier steps made.
 */
package com.mx.garralia.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.braretro.MxTaskManager;
import com.mx.garralia.AppDriver;
import com.mx.garralia.BrowserPreferencesPage;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.calsato.MxTaskDefine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.BookmarkSyncStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BookmarkSyncJobTest {

    /** The sync server as the network delivers it: counted, and slow or failing when a test says so. */
    private static class Network implements HttpHandler {
        /**
         * The server thread reads these fields while the test thread sets them, which is why the
         * counter is atomic and the flags are volatile. Each one-shot flag clears itself, so it
         * affects exactly one request. When both flags are set, the refusal wins.
         */
        final HttpHandler mServer = new BookmarkSyncStub();
        final AtomicInteger mRequests = new AtomicInteger();
        volatile boolean mFailNext;
        volatile boolean mRefuseNext;
        /**
         * The two latches work as a pair. Whenever mRelease is set, the handler counts down
         * mArrived so the test knows a request is in flight, then holds it until the test releases
         * it or 20 seconds pass. mArrived must therefore be set whenever mRelease is.
         */
        volatile CountDownLatch mArrived;
        volatile CountDownLatch mRelease;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            mRequests.incrementAndGet();
            // Tells the client not to keep the connection open after this response.
            ex.getResponseHeaders().set("Connection", "close");
            if (mRelease != null) {
                mArrived.countDown();
                try {
                    mRelease.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // After any hold, the request gets a single 401 or 500 if a flag asks for it;
            // otherwise the stub answers.
            if (mRefuseNext) {
                mRefuseNext = false;
                StubServer.send(ex, 401, "text/plain", "sign in first");
            } else if (mFailNext) {
                mFailNext = false;
                StubServer.send(ex, 500, "text/plain", "busy");
            } else {
                mServer.handle(ex);
            }
        }
    }

    private final Network mNetwork = new Network();
    private BookmarkActivity mBookmarks;

    /** The texts the sync button shows, in turn, while the sync the click starts runs. */
    private List<String> sync() throws InterruptedException {
        // The first label is read right after the click, before the background task reports
        // anything.
        Button button = (Button) mBookmarks.findViewById(R.id.bm_sync);
        button.performClick();
        List<String> seen = new ArrayList<String>();
        seen.add(button.getText().toString());
        long end = System.currentTimeMillis() + 20000;
        // Polls the registered CHECK_BOOKMARK_SYNC task until its status reads 1, giving up after
        // 20 seconds.
        while (MxTaskManager.getInstance().findTask(MxTaskDefine.CHECK_BOOKMARK_SYNC).getStatus() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Progress arrives as main-looper messages. Running them one at a time and recording the
        // label after each change keeps short-lived states such as "Sending 1/1". A label is added
        // only when it differs from the previous one.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            if (!seen.get(seen.size() - 1).equals(button.getText().toString())) {
                seen.add(button.getText().toString());
            }
        }
        AppDriver.settle();
        return seen;
    }

    private boolean serverHas(String title) throws Exception {
        // Looks for the title among the items the stub holds for user 1001.
        for (JSONObject item : BookmarkSyncStub.bookmarks("1001")) {
            if (title.equals(item.optString("title"))) {
                return true;
            }
        }
        return false;
    }

    private void newFolder(String title) {
        // Creates a folder through the screen's own form, which gives the next sync a change to
        // send.
        mBookmarks.findViewById(R.id.bm_newfolder).performClick();
        AppDriver.settle();
        ((EditText) mBookmarks.findViewById(R.id.bm_title_edit)).setText(title);
        mBookmarks.findViewById(R.id.bm_ok).performClick();
        AppDriver.settle();
    }

    /** What the system does each hour. */
    private static void fireHourlyAlarm(Context app) {
        // Fires only alarms scheduled with an hourly interval and leaves the others alone.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval == AlarmManager.INTERVAL_HOUR) {
                alarms.fireAlarm(alarm);
            }
        }
        AppDriver.settle();
    }

    private void setSyncType(MxBrowserActivity browser, String value) {
        AppDriver.menu(browser, "Settings");
        // The settings screen is built from the browser's next started intent and torn down after
        // the change.
        ActivityController<BrowserPreferencesPage> settings = Robolectric.buildActivity(BrowserPreferencesPage.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        ListPreference type = (ListPreference) ((PreferenceActivity) settings.get()).findPreference("sync_type");
        // The value is applied only if the preference's change listener accepts it, as the
        // preference framework does for a user's pick.
        if (type.getOnPreferenceChangeListener().onPreferenceChange(type, value)) {
            type.setValue(value);
        }
        settings.pause().stop().destroy();
    }

    @Test
    public void syncFromTheBarAndTheAccountPageRetryCancelAndSyncByItself() throws Exception {
        MxBrowserActivity browser = AppDriver.start(null);
        // The stub server is started and the handler registered before any sync can be triggered.
        StubServer.start().register("sync.vendor-one.example", mNetwork);
        AppDriver.menu(browser, "Bookmarks");
        mBookmarks = AppDriver.next(browser, BookmarkActivity.class);

        // Without a signed-in user, the sync button only asks the user to log in and opens the
        // account page. Signing in there runs a first sync, which makes exactly one request.
        mBookmarks.findViewById(R.id.bm_sync).performClick();
        assertEquals("Log in to sync your bookmarks", ShadowToast.getTextOfLatestToast());
        AccountActivity account = AppDriver.next(mBookmarks, AccountActivity.class);
        ((EditText) account.findViewById(R.id.account_login_username_edit)).setText("alice@example.com");
        ((EditText) account.findViewById(R.id.account_login_password_edit)).setText("wonderland");
        account.findViewById(R.id.account_login_btn).performClick();
        AppDriver.settle();
        TextView status = (TextView) account.findViewById(R.id.account_fav_sync_status);
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("Result: Synced"));
        assertEquals(1, mNetwork.mRequests.get());

        AppDriver.menu(browser, "Bookmarks");
        mBookmarks = AppDriver.next(browser, BookmarkActivity.class);
        newFolder("Work");
        List<String> seen = sync();
        // The label goes from "Waiting to sync…" through the starting and sending states to
        // "Synced", and the left drawable's level ends at 1.
        assertEquals("Waiting to sync…", seen.get(0));
        assertTrue(seen.toString(), seen.contains("Starting sync…"));
        assertTrue(seen.toString(), seen.contains("Sending 1/1"));
        assertEquals("Synced", seen.get(seen.size() - 1));
        assertEquals(1, ((Button) mBookmarks.findViewById(R.id.bm_sync)).getCompoundDrawables()[0].getLevel());
        assertTrue(serverHas("Work"));

        // A one-off 500 ends the sync with "No network connection" and a visible retry button.
        // Home reaches the server only after the retry, which hides the button again.
        mNetwork.mFailNext = true;
        newFolder("Home");
        seen = sync();
        assertEquals("No network connection", seen.get(seen.size() - 1));
        assertTrue(mBookmarks.findViewById(R.id.bm_sync_retry).isShown());
        assertFalse(serverHas("Home"));
        mBookmarks.findViewById(R.id.bm_sync_retry).performClick();
        AppDriver.settle();
        assertEquals("Synced", ((Button) mBookmarks.findViewById(R.id.bm_sync)).getText().toString());
        assertFalse(mBookmarks.findViewById(R.id.bm_sync_retry).isShown());
        assertTrue(serverHas("Home"));

        // Both latches are set before the click so the handler holds this sync's request. Waiting
        // on mArrived guarantees the request is in flight when Cancel is pressed.
        mNetwork.mArrived = new CountDownLatch(1);
        mNetwork.mRelease = new CountDownLatch(1);
        newFolder("Travel");
        mBookmarks.findViewById(R.id.bm_sync).performClick();
        assertTrue(mNetwork.mArrived.await(20, TimeUnit.SECONDS));
        // Applies the progress messages posted so far before Cancel is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        mBookmarks.findViewById(R.id.bm_sync_cancel).performClick();
        assertEquals("Canceling…", ((Button) mBookmarks.findViewById(R.id.bm_sync)).getText().toString());
        // Releasing the latch and clearing mRelease lets this request finish and later requests
        // pass unheld. The bar then ends at "Canceled".
        mNetwork.mRelease.countDown();
        mNetwork.mRelease = null;
        AppDriver.settle();
        assertEquals("Canceled", ((Button) mBookmarks.findViewById(R.id.bm_sync)).getText().toString());

        // the account page's sync now
        AppDriver.menu(browser, "Account");
        account = AppDriver.next(browser, AccountActivity.class);
        // before anchors the request counts for the remaining steps. The account page's button
        // makes one request, and that sync uploads Travel.
        int before = mNetwork.mRequests.get();
        account.findViewById(R.id.account_sync_btn).performClick();
        assertEquals("Waiting to sync…", ((TextView) account.findViewById(R.id.account_fav_sync_status)).getText().toString());
        AppDriver.settle();
        assertEquals(before + 1, mNetwork.mRequests.get());
        assertTrue(((TextView) account.findViewById(R.id.account_fav_sync_status)).getText().toString().endsWith("Result: Synced"));
        assertTrue(serverHas("Travel"));

        // by itself: on Wi-Fi with the default setting, then on the hourly alarm per the setting
        Context app = browser.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle();
        assertEquals(before + 2, mNetwork.mRequests.get());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        fireHourlyAlarm(app);
        AppDriver.settle();
        assertEquals("only on Wi-Fi", before + 2, mNetwork.mRequests.get());
        setSyncType(browser, "Auto");
        fireHourlyAlarm(app);
        AppDriver.settle();
        assertEquals(before + 3, mNetwork.mRequests.get());

        // the server no longer takes the sign-in: the bar sends the user to log in and stays usable
        mNetwork.mRefuseNext = true;
        sync();
        assertEquals(mBookmarks.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
        AppDriver.next(mBookmarks, AccountActivity.class);
        assertTrue(mBookmarks.findViewById(R.id.bm_sync).isEnabled());
    }
}
