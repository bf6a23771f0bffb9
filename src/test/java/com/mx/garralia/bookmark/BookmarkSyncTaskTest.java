/*
 * Runs BookmarkSyncTask directly against the stub server and compares the local bookmark table
 * with what the stub stores for the signed-in user. signIn writes the uid and auth into the online
 * User. sync hands the task to MxTaskManager with a main-looper handler that copies every message.
 * It waits for the task's status to reach 1, idles the main looper, and takes the SyncReport from
 * the final MSG_SYNC_END message. local and server reduce both sides to the same map from title to
 * "parent title|url", so equals compares them. Each test uses its own uid.
 */
package com.mx.garralia.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mx.braretro.MxTaskManager;
import com.mx.calnezo.spds.SyncReport;
import com.mx.datasync.SyncPreferenceConfig;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.BookmarkSyncStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTaskTest {
    private Application mApp;
    /**
     * Messages are copied with Message.obtain because the looper recycles each original after
     * handleMessage returns.
     */
    private final List<Message> mMessages = new ArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    private void signIn(String uid, String maxauth) {
        // Changes the shared online user in place. An empty maxauth is what the
        // refused-credentials test passes.
        User user = AccountManager.getOnlineUser();
        user._uid = uid;
        user._account = "user" + uid + "@mail.example";
        user._maxauth = maxauth;
    }

    /** Runs a sync as the bookmark screen does and returns its report. */
    private SyncReport sync() throws InterruptedException {
        return sync(new BookmarkSyncTask(mApp, null));
    }

    private SyncReport sync(BookmarkSyncTask task) throws InterruptedException {
        // Cleared on each run, so the last message and the checks over mMessages refer only to
        // this sync.
        mMessages.clear();
        task.setSyncHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(Message.obtain(msg));
            }
        });
        MxTaskManager.getInstance().executeTask(task);
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds. The idle that follows delivers everything the task posted,
        // and the last message must be MSG_SYNC_END or the assertion fails.
        while (task.getStatus() != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Message end = mMessages.get(mMessages.size() - 1);
        assertEquals(BookmarkSyncTask.MSG_SYNC_END, end.what);
        return (SyncReport) end.obj;
    }

    /** title -> "parent title|url" of every local row. */
    private static Map<String, String> local() {
        // Makes two passes over one cursor: the first maps each _id to its title, and the second
        // turns each row's parent id into a title. moveToPosition(-1) rewinds, so the second
        // loop's first moveToNext lands on row one. A parent id that matches no row gives "", and
        // a null url gives "", so a top-level folder maps to "|". Rows are keyed by title, so a
        // later duplicate title overwrites an earlier one.
        Map<String, String> titles = new HashMap<String, String>();
        Map<String, String> rows = new HashMap<String, String>();
        Cursor c = BrowserDatabase.getInstance().getUserDb().query("bookmark",
                new String[] { "_id", "title", "parent", "url" }, null, null, null, null, null);
        while (c.moveToNext()) {
            titles.put(c.getString(0), c.getString(1));
        }
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            String parent = titles.get(c.getString(2));
            rows.put(c.getString(1), (parent == null ? "" : parent) + "|" + (c.isNull(3) ? "" : c.getString(3)));
        }
        c.close();
        return rows;
    }

    /** The same view of what the server holds. */
    private static Map<String, String> server(String uid) {
        // Builds the same shape from the stub's JSON items, where parent holds a guid. optString
        // yields "" for a missing key, matching how the local side writes folders.
        Map<String, String> titles = new HashMap<String, String>();
        Map<String, String> rows = new HashMap<String, String>();
        List<JSONObject> items = BookmarkSyncStub.bookmarks(uid);
        for (JSONObject item : items) {
            titles.put(item.optString("guid"), item.optString("title"));
        }
        for (JSONObject item : items) {
            String parent = titles.get(item.optString("parent"));
            rows.put(item.optString("title"), (parent == null ? "" : parent) + "|" + item.optString("url"));
        }
        return rows;
    }

    /** Another device's bookmark, sent straight to the server. */
    private static void addOnOtherDevice(String uid, String title, String url) throws Exception {
        // The empty parent puts the item at the top level. The foreign guid and maxauth make it
        // another device's upload, and the test goes on only after a 200 reply.
        JSONObject item = new JSONObject().put("guid", "other-" + title).put("parent", "")
                .put("title", title).put("url", url).put("type", 0).put("last_modify", 1);
        JSONObject body = new JSONObject().put("user_id", uid).put("maxauth", "other")
                .put("items", new JSONArray().put(item));
        HttpURLConnection con = (HttpURLConnection) new URL(BookmarkSyncTask.SYNC_URL).openConnection();
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }

    @Test
    public void roundTripLeavesBothSidesWithTheSameBookmarks() throws Exception {
        signIn("7001", "auth-7001");
        // Before the sync, the server holds Forum and the device holds Work, Wiki inside Work, and
        // Mail. Afterwards both sides must hold all four with the same parents.
        addOnOtherDevice("7001", "Forum", "http://forum.example/");
        long work = Bookmark.addBookmarkFolder("Work", 0);
        Bookmark.addBookmark("Wiki", "http://wiki.example/", work);
        Bookmark.addBookmark("Mail", "http://mail.example/", 0);

        SyncReport report = sync();

        assertEquals(BookmarkSyncTask.STATUS_SUCCESS, report.getSyncStatus());
        Map<String, String> local = local();
        assertEquals(4, local.size());
        assertEquals("|http://forum.example/", local.get("Forum"));
        assertEquals("Work|http://wiki.example/", local.get("Wiki"));
        assertEquals(local, server("7001"));
        Set<Integer> seen = new HashSet<Integer>();
        for (Message m : mMessages) {
            seen.add(m.what);
        }
        // The begin, sending, receiving and receive-end messages must each appear at least once,
        // in any order.
        assertTrue(seen.containsAll(List.of(BookmarkSyncTask.MSG_SYNC_BEGIN, BookmarkSyncTask.MSG_SENDING,
                BookmarkSyncTask.MSG_RECEIVING, BookmarkSyncTask.MSG_RECEIVE_END)));
        SyncPreferenceConfig config = new SyncPreferenceConfig(mApp, "7001");
        // After success, the report's anchor is stored under the mxfav source key for this uid,
        // and the stored source status reads 128.
        assertEquals(report.getSyncSource().getLastAnchor(), config.loadLongKey("SOURCE_ANCHOR_mxfav", 0));
        assertEquals(128, config.loadIntKey("SOURCE_STATUS_mxfav", 0));
    }

    @Test
    public void folderDeletedHereIsDeletedOnTheServer() throws Exception {
        signIn("7002", "auth-7002");
        long old = Bookmark.addBookmarkFolder("Old", 0);
        Bookmark.addBookmark("Archive", "http://archive.example/", old);
        Bookmark.addBookmark("Home", "http://home.example/", 0);
        assertEquals(BookmarkSyncTask.STATUS_SUCCESS, sync().getSyncStatus());
        // The first sync puts Old, Archive and Home on the server, so the second sync has a
        // deletion to send. Deleting Old locally must also remove Archive on the server, which
        // leaves only Home on both sides.
        assertEquals(3, server("7002").size());

        Bookmark.deleteFolder(old);
        assertEquals(BookmarkSyncTask.STATUS_SUCCESS, sync().getSyncStatus());

        assertEquals(Map.of("Home", "|http://home.example/"), server("7002"));
        assertEquals(server("7002"), local());
    }

    @Test
    public void refusedCredentialsEndWithStatus129() throws Exception {
        // With an empty maxauth, the sync ends with STATUS_INVALID_CREDENTIALS, the handler gets
        // MSG_INVALID_CREDENTIALS at least once, and nothing is uploaded.
        signIn("7003", "");
        Bookmark.addBookmark("Home", "http://home.example/", 0);

        SyncReport report = sync();

        assertEquals(BookmarkSyncTask.STATUS_INVALID_CREDENTIALS, report.getSyncStatus());
        boolean told = false;
        for (Message m : mMessages) {
            told |= m.what == BookmarkSyncTask.MSG_INVALID_CREDENTIALS;
        }
        assertTrue(told);
        assertTrue(server("7003").isEmpty());
    }

    @Test
    public void cancelledSyncEndsWith148AndChangesNothing() throws Exception {
        signIn("7004", "auth-7004");
        Bookmark.addBookmark("Home", "http://home.example/", 0);
        BookmarkSyncTask task = new BookmarkSyncTask(mApp, null);
        // Cancelling before the task runs still produces an end message, carrying
        // STATUS_CANCELLED. The server stays empty and no anchor is saved, so loadLongKey returns
        // its default of 0.
        task.tryCancel();

        assertEquals(BookmarkSyncTask.STATUS_CANCELLED, sync(task).getSyncStatus());

        assertTrue(server("7004").isEmpty());
        assertEquals(0, new SyncPreferenceConfig(mApp, "7004").loadLongKey("SOURCE_ANCHOR_mxfav", 0));
    }
}
