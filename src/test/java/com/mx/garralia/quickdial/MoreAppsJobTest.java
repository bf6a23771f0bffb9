/*
 * Exercises the more-apps grid reached from the quick-dial toolbar through one long test on a
 * browser activity kept in mActivity. openMoreApps opens a new tab and taps toolbar slot 4. tile
 * climbs from a title's text view to the grid's direct child, and menu long-presses that tile and
 * picks a context-menu entry. The test checks the listed apps, icon caching via UpdateStub.SERVED,
 * each context-menu action and opening by menu or tap. It ends by checking that tiles parsed off
 * the UI thread are registered with the GridView.
 */
package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.MxToolBar;
import com.mx.calsato.MxTaskDefine;
import com.mx.garralia.AddressPanel;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MoreAppsJobTest {

    private MxBrowserActivity mActivity;

    /**
     * Climbs parents from the matched text until reaching the grid's direct child, because
     * long-presses and clicks must go to the cell view the grid owns. The assertion message lists
     * every text in the grid when the title is missing.
     */
    private View tile(String title) {
        View grid = mActivity.findViewById(R.id.more_app_gridview);
        View cell = AppDriver.findText(grid, title);
        assertNotNull("no tile " + title + " in " + AppDriver.texts(grid), cell);
        while (cell.getParent() != grid) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    private void menu(String title, String item) {
        AppDriver.longPress(tile(title));
        AppDriver.pick(item);
    }

    private void openMoreApps() {
        // The new-tab button shows the quick-dial page, and settling lets it lay out its toolbar
        // before slot 4 is tapped.
        mActivity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
        ((MxToolBar) mActivity.findViewById(R.id.mx_tool_bar)).getChildAt(4).performClick();
        // Delivers what the toolbar click started back to the browser activity, so the list is
        // shown within it.
        AppDriver.deliver(mActivity);
    }

    @Test
    public void moreAppsFromTheQuickDialToolbar() throws Exception {
        mActivity = AppDriver.start(null);
        View screen = mActivity.getWindow().getDecorView();

        // the quick-dial page's toolbar slot opens the list from applist.xml, icons cached locally
        openMoreApps();
        assertEquals(Arrays.asList("Notes", "Calendar"), AppDriver.texts(mActivity.findViewById(R.id.more_app_gridview)));
        // The notes icon must be cached as a file in the data directory after the first opening.
        assertTrue(new File(MxBrowserProperties.MX_DATA_DIR, "applist_notes.png").isFile());
        assertEquals(1, Collections.frequency(UpdateStub.SERVED, "/mxbrowser/icons/notes.png"));
        // Opening the list a second time must not fetch the icon again: the served count for its
        // path stays at 1.
        openMoreApps();
        assertEquals(1, Collections.frequency(UpdateStub.SERVED, "/mxbrowser/icons/notes.png"));

        // the context menu: add to quick dial (twice: the second is refused), share, home screen
        menu("Notes", "Add to quick dial");
        assertEquals(mActivity.getString(R.string.quick_dial_add_success), ShadowToast.getTextOfLatestToast());
        // The same app added again is refused with the already-exists toast, and the quick dial
        // keeps the first entry.
        menu("Notes", "Add to quick dial");
        assertEquals(mActivity.getString(R.string.quick_dial_url_had_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(QuickDialDbWrapper.isExistQuickDialItem("http://apps.example/notes.apk"));
        menu("Calendar", "Share");
        // Share starts a chooser whose wrapped intent, in EXTRA_INTENT, carries the app's URL as
        // its text.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://apps.example/calendar.apk", share.getStringExtra(Intent.EXTRA_TEXT));
        menu("Calendar", "Add to home screen");
        // The shortcut is sent as a broadcast, so the latest broadcast is the one to check.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("Calendar", sent.get(sent.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // open from the menu, and by a tap
        menu("Calendar", "Open");
        AppDriver.deliver(mActivity);
        AddressPanel address = AppDriver.find(screen, AddressPanel.class);
        assertNotNull(AppDriver.findText(address, "http://apps.example/calendar.apk"));
        // A full down/up back-key pair returns from the opened page to the quick-dial grid, so the
        // tile can be tapped next.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
        // A plain tap opens the tile's URL, just as the Open menu entry did.
        tile("Notes").performClick();
        AppDriver.deliver(mActivity);
        assertNotNull(AppDriver.findText(address, "http://apps.example/notes.apk"));

        // the tiles parsed while the UI thread is busy reach the grid only with the grid told of them
        mActivity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
        ((MxToolBar) mActivity.findViewById(R.id.mx_tool_bar)).getChildAt(4).performClick();
        // Delivers the started intent directly instead of through AppDriver.deliver, and skips
        // settling, so the main looper stays idle while the list is parsed.
        new Instrumentation().callActivityOnNewIntent(mActivity,
                shadowOf(mActivity).getNextStartedActivity());
        // Busy-waits on the XML resource task in the task manager until it reports finished,
        // without running any queued UI work.
        while (MxTaskManager.getInstance().findTask(MxTaskDefine.XML_RESOURCE_REQUEST).getStatus()
                != MxAsyncTaskRequest.STATUS_FINISHED) {
            Thread.sleep(10);
        }
        GridView grid = (GridView) mActivity.findViewById(R.id.more_app_gridview);
        // GridView.getCount reflects the count the grid last took from its adapter, so equality
        // here shows the grid was told of the parsed tiles before the UI thread ran.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        AppDriver.settle();
        assertEquals(Arrays.asList("Notes", "Calendar"), AppDriver.texts(grid));
    }
}
