package com.mx.garralia.app.plurk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.jplurk.DateTime;
import com.google.jplurk.ISettings;
import com.google.jplurk.Lang;
import com.google.jplurk.PlurkClient;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/**
 * What the Plurk job tests do as a user across the app's windows (the browser, its dialogs and
 * its popup menus): find a text, tap it, long-press it.
 */
final class PlurkDriver {

    private static MxBrowserActivity sActivity;

    private PlurkDriver() {
    }

    /**
     * Starts the app (AppDriver.start). The kept timeline goes to this test's own files, not to the host's /data/data shared by
     * the tests running beside it.
     */
    static MxBrowserActivity start(String url) throws IOException {
        Configuration.getInstance(RuntimeEnvironment.getApplication()); // sets its paths first
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Plurk/.json");
        kept.mkdirs();
        Configuration.JSON_PATH = kept.getPath() + "/";
        sActivity = AppDriver.start(url);
        settle();
        return sActivity;
    }

    /**
     * Lets the app settle, handing the browser the intents it sends itself to open a page (it is
     * singleTask, so they arrive through onNewIntent). Other started activities are left for the
     * test to look at.
     */
    static void settle() {
        AppDriver.settle();
        Intent next;
        while ((next = shadowOf(sActivity).peekNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(MxBrowserActivity.class.getName())) {
            AppDriver.newIntent(sActivity, shadowOf(sActivity).getNextStartedActivity());
        }
    }

    /** Presses the bottom toolbar's button in this slot (3 refresh, 4 the Plurk menu). */
    static void toolbar(int slot) {
        ((ViewGroup) sActivity.findViewById(R.id.mx_tool_bar)).getChildAt(slot).performClick();
        settle();
    }

    /** The device loses its network connection. */
    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        sActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        settle();
    }

    /** Stores the login the way the login page does once the server accepts it. */
    static void storeLogin(String user, String password) {
        Configuration.getInstance(RuntimeEnvironment.getApplication()).saveLoginInfo(user, password);
    }

    /** Another Plurk user, signed in on a client of their own. */
    static PlurkClient otherUser(String user, String password) throws Exception {
        StubServer.start();
        PlurkClient client = new PlurkClient(new ISettings.Simple("other-client-key", Lang.en));
        client.login(user, password);
        return client;
    }

    /** The newest plurk the client's user sees on their timeline. */
    static JSONObject newest(PlurkClient client) throws Exception {
        return client.getPlurks(DateTime.create(0L), 1, true, false, false).getJSONArray("plurks").getJSONObject(0);
    }

    /** The shown windows' root views, the top-most first. */
    static List<View> windows() {
        List<View> roots = new ArrayList<View>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                roots.add(0, root);
            }
        }
        return roots;
    }

    /** The texts shown in every window, the top-most first. */
    static List<String> texts() {
        List<String> out = new ArrayList<String>();
        for (View root : windows()) {
            out.addAll(AppDriver.texts(root));
        }
        return out;
    }

    /** The shown text view with this text, in the top-most window that has one; null if none. */
    static TextView find(String text) {
        for (View root : windows()) {
            TextView tv = AppDriver.findText(root, text);
            if (tv != null) {
                return tv;
            }
        }
        return null;
    }

    /** The first shown text view whose text contains the given piece, top-most window first. */
    static TextView findContaining(String piece) {
        for (View root : windows()) {
            TextView tv = findContaining(root, piece);
            if (tv != null) {
                return tv;
            }
        }
        return null;
    }

    private static TextView findContaining(View v, String piece) {
        return AppDriver.findText(v, text -> text.contains(piece));
    }

    /** The first shown view of the type, top-most window first. */
    static <T extends View> T find(Class<T> type) {
        for (View root : windows()) {
            T found = AppDriver.find(root, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the item at this position of a list or grid. */
    static void tapItem(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The list row showing a text that contains the piece. */
    static View row(String piece) {
        View v = findContaining(piece);
        if (v == null) {
            throw new AssertionError("no \"" + piece + "\" on screen: " + texts());
        }
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The text of the view with this id in the row, or null when it is not shown. */
    static String text(View row, int id) {
        View v = row.findViewById(id);
        return v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Taps the text: a list row holding it is clicked as a row, anything else through its nearest
     * clickable view. Then lets the app settle.
     */
    static void tap(String text) {
        TextView tv = find(text);
        if (tv == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        }
        tap(tv);
    }

    static void tap(View v) {
        View row = v;
        for (ViewParent p = v.getParent(); p instanceof View; row = (View) p, p = p.getParent()) {
            if (p instanceof AdapterView && !v.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) p;
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        settle();
    }

    /** Taps the text shown in another activity's window. */
    static void tapIn(Activity other, String text) {
        TextView tv = AppDriver.findText(other.getWindow().getDecorView(), text);
        if (tv == null) {
            throw new AssertionError("no \"" + text + "\" in " + other + ": " + AppDriver.texts(other));
        }
        tap(tv);
    }

    /** Holds a finger on the view's middle past the long-press time, as a user does. */
    static void longPress(View v) {
        AppDriver.longPress(v);
        settle();
    }

    /**
     * Drags the list up by most of its height until its last row shows, then once more, as a
     * user pulling for more does.
     */
    static void scrollToEnd(AbsListView list) {
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list);
        }
        drag(list);
    }

    private static void drag(View v) {
        View root = v.getRootView();
        int[] at = new int[2];
        int[] origin = new int[2];
        v.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        float x = at[0] - origin[0] + v.getWidth() / 2f, top = at[1] - origin[1];
        long down = SystemClock.uptimeMillis();
        float y = top + v.getHeight() * 0.9f;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            y -= v.getHeight() * 0.08f;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0)); // no fling
        settle();
    }

    static void longPress(String text) {
        TextView tv = find(text);
        if (tv == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        }
        longPress(tv);
    }
}
