package com.mx.garralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.braretro.MxMenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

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
        // No idle connections kept: the JDK's keep-alive timer thread sleeps for seconds after
        // each call, and settle waits for sleeping threads.
        System.setProperty("http.keepAlive", "false");
        // URL.getContent() answers the body as a stream whatever its type, as Android's does
        // (the JDK's turns images into AWT sources).
        URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
            @Override
            public ContentHandler createContentHandler(String mimetype) {
                return new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection connection) throws IOException {
                        return connection.getInputStream();
                    }
                };
            }
        });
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
            // The Plurk user channel waits on a long poll for as long as the timeline is open.
            if (t == Thread.currentThread() || sBaseline.contains(t) || t.getName().equals("PlurkNotifier")) {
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
        return findText(v, text::equals);
    }

    /** The first shown text view under v whose text passes the test, or null. */
    public static TextView findText(View v, Predicate<String> test) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && test.test(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), test);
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
     * The root view of the topmost window: a popup menu or a dialog over the activity, or the
     * activity's own window when nothing is over it.
     */
    public static View topWindow() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        return views.get(views.size() - 1);
    }

    /**
     * Does the system's part for the intents the app started: those for MxBrowserActivity
     * (singleTask) reach the running one through onNewIntent, as on a device; then settles.
     * Returns the intents for other activities, in order.
     */
    public static List<Intent> deliver(MxBrowserActivity activity) {
        List<Intent> others = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && MxBrowserActivity.class.getName().equals(intent.getComponent().getClassName())) {
                activity.onNewIntent(intent);
                settle();
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    /**
     * Taps the entry showing the given text in the list or grid of the topmost window (a popup
     * menu), then settles.
     */
    public static void pick(String text) {
        settle();
        View top = topWindow();
        View item = findText(top, text);
        if (item == null) {
            throw new IllegalStateException("no entry " + text + " in " + texts(top));
        }
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Taps the address bar, types the text, presses Enter and settles. */
    public static void typeAddress(Activity activity, String text) {
        AutoCompleteTextEditor editor = find(activity.getWindow().getDecorView(), AutoCompleteTextEditor.class);
        editor.performClick();
        editor.setText(text);
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }


    /**
     * Drags a finger over the activity's window through the points given (x0, y0, x1, y1, ...
     * in window pixels), in steps of 25 px with time passing, then lifts it and settles.
     */
    public static void drag(Activity activity, float... points) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i + 1 < points.length; i += 2) {
            float fromX = points[i - 2], fromY = points[i - 1], dx = points[i] - fromX, dy = points[i + 1] - fromY;
            int steps = (int) Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 25);
            for (int s = 1; s <= steps; s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        fromX + dx * s / steps, fromY + dy * s / steps, 0));
            }
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
        settle();
    }

    /** The titles of the popup menu (context menu) now on screen, or an empty list. */
    public static List<String> menuItems() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            return new ArrayList<String>();
        }
        return texts(popup.getContentView());
    }

    /**
     * Opens the activity's main menu with the menu key and picks the item of that title, paging
     * on with the menu's "more" item while the shown page lacks it.
     */
    public static void menu(Activity a, String title) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        for (int page = 0; page < 5; page++) {
            GridView grid = (GridView) popup.getContentView().findViewById(com.mx.garralia.app.plurk.R.id.menu_main_grid_view);
            int more = -1;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                MxMenuItem item = (MxMenuItem) grid.getAdapter().getItem(i);
                if (title.equals(String.valueOf(item.getTitle()))) {
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                    settle();
                    return;
                }
                if (item.getCommandId() == CommandDef.EVENT_MENU_SHOW_MORE) {
                    more = i;
                }
            }
            if (more < 0) {
                break;
            }
            grid.performItemClick(grid.getAdapter().getView(more, null, grid), more, more);
        }
        throw new IllegalStateException("no menu item " + title);
    }

    /** Builds and shows the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("expected " + type.getSimpleName() + ", started " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static final Map<Class<?>, ServiceController<?>> sServices = new HashMap<Class<?>, ServiceController<?>>();
    private static int sStartId;

    /**
     * Does the system's part for the given service: hands it each start intent the app sent since
     * the last call (creating it once). Start intents for other services are dropped.
     */
    public static void runStartedServices(Class<? extends android.app.Service> type) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!type.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            ServiceController<?> service = sServices.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                sServices.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++sStartId);
        }
    }

    /**
     * Holds a finger on the middle of the view for a long press and lifts it, then picks the
     * item of that title in the context menu the app shows. Runs what is due on the main thread
     * but does not wait for the app's other threads (a download may be running).
     */
    public static void contextMenu(Activity a, View target, String title) {
        int[] xy = new int[2];
        target.getLocationInWindow(xy);
        float x = xy[0] + target.getWidth() / 2f;
        float y = xy[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(com.mx.garralia.app.plurk.R.id.context_menu_grid_view);
        for (int i = 0; popup.isShowing() && i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MxMenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalStateException("no context menu item " + title);
    }

    /** Holds a finger on the middle of v past the long-press timeout, then lifts it, and settles. */
    public static void longPress(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Taps the shown text under root: the nearest clickable view holding it gets the click, or
     * else the list row holding it is clicked as the list's item; then settles.
     */
    public static void tap(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new IllegalStateException("no text " + text + " in " + texts(root));
        }
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                p.performClick();
                break;
            } else if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    /** Hands the running browser an intent another screen sent it (it is singleTask), and settles. */
    public static void newIntent(MxBrowserActivity browser, Intent intent) {
        browser.onNewIntent(intent);
        settle();
    }
}
