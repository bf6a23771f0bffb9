package com.mx.garralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.StubServer;

/**
 * Starts the app as a user does (launcher icon, or a VIEW intent) against the stand-in servers,
 * lets it settle, and looks at what it shows. Used by AppStart and by the tests of jobs.
 * The app keeps its process state in statics, which only a new JVM resets (the build gives each
 * test class one): start it once per test class.
 */
public final class AppDriver {

    /** Threads alive before the launch: the JVM's, Robolectric's and the stub server's. */
    private static Set<Thread> sBaseline;

    private AppDriver() {
    }

    /**
     * Starts the stand-ins, launches SplashActivity (or, given a URL, sends MxBrowserActivity a
     * VIEW intent for it), follows the intent the splash starts and returns the browser activity
     * once the looper and the task threads have settled. Robolectric has created the Application
     * from the manifest before the test runs.
     */
    public static MxBrowserActivity start(String url) throws IOException {
        if (sBaseline != null) {
            throw new IllegalStateException("the app was started before in this JVM: start it once per test class");
        }
        StubServer.start();
        sBaseline = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        Intent intent;
        if (url == null || url.length() == 0) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            settle();
            intent = shadowOf(splash).getNextStartedActivity();
            if (intent == null) {
                throw new IllegalStateException("the splash started nothing");
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        MxBrowserActivity activity = Robolectric.buildActivity(MxBrowserActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper (advancing its clock) until the app's own threads have been quiet for
     * a while: none running, blocked or sleeping. Gives up after a minute.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = busy() ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || sBaseline.contains(t)) {
                continue;
            }
            Thread.State s = t.getState();
            StackTraceElement[] st = e.getValue();
            boolean sleeping = s == Thread.State.TIMED_WAITING && st.length > 0
                    && st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep");
            if (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED || sleeping) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the shown text views under v, in drawing order; an empty field gives its hint in []. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (tv.getText().length() > 0) {
                out.add(tv.getText().toString());
            } else if (v instanceof EditText && tv.getHint() != null) {
                out.add("[" + tv.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The first shown view under v of the given type, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (!v.isShown()) {
            return null;
        }
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown text view under v whose text is the given one, or null. */
    public static TextView findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    public static void screenshot(Activity a, File png) throws IOException {
        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Does what the system does with the intents the app started: each one for MxBrowserActivity
     * (singleTask) reaches the running one through onNewIntent, and the looper settles. Returns
     * the others, in order.
     */
    public static List<Intent> deliver(MxBrowserActivity a) {
        List<Intent> others = new ArrayList<Intent>();
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MxBrowserActivity.class.getName())) {
                ReflectionHelpers.callInstanceMethod(a, "onNewIntent", ClassParameter.from(Intent.class, i));
                settle();
            } else {
                others.add(i);
            }
        }
        return others;
    }

    /** The titles of the popup menu (context menu) now on screen, or an empty list. */
    public static List<String> menuItems() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return new ArrayList<String>();
        }
        return texts(popup.getContentView());
    }

    /** Taps the item titled title in the popup menu (context menu) now on screen. */
    public static void pickMenuItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new IllegalStateException("no menu on screen");
        }
        AbsListView list = find(popup.getContentView(), AbsListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (findText(row, title) != null) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new IllegalStateException("no menu item " + title + " in " + menuItems());
    }

    /**
     * Holds a finger on v for the long-press time, as the user does to open a context menu: the
     * touch goes through the window, so lists build their menu info for the row under it.
     */
    public static void longPress(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
