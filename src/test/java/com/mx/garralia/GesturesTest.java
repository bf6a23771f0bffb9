/*
 * Drives the browser with three-point strokes and checks the tab panel and address bar after each
 * one. All strokes share one activity, so each assertion rests on the tabs left by the strokes
 * before it: a new tab makes two, closing and reopening return to two, and a second reopen finds
 * the undo list empty and only shows a toast.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GesturesTest {

    @Test
    public void strokesWorkTheTabsAndVerticalDragsTheAddressBar() throws Exception {
        MxBrowserActivity activity = AppDriver.start(null);
        View screen = activity.getWindow().getDecorView();
        TabPanel tabs = AppDriver.find(screen, TabPanel.class);
        AddressPanel address = AppDriver.find(screen, AddressPanel.class);

        // Each stroke passes through three points; here y goes from 450 to 300 and back to 450 at
        // a fixed x of 180.
        AppDriver.drag(activity, 180, 450, 180, 300, 180, 450); // up, down: new tab
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getCurTabIndex());
        assertEquals("mx://blank", activity.getViewManager().getActiveClientView().getUrl());
        AppDriver.drag(activity, 250, 450, 250, 300, 100, 300); // up, left: previous tab
        assertEquals(0, tabs.getCurTabIndex());
        AppDriver.drag(activity, 100, 450, 100, 300, 250, 300); // up, right: next tab
        assertEquals(1, tabs.getCurTabIndex());
        AppDriver.drag(activity, 100, 300, 100, 450, 250, 450); // down, right: close
        assertEquals(1, tabs.getTabCount());
        AppDriver.drag(activity, 250, 300, 250, 450, 100, 450); // down, left: undo close
        assertEquals(2, tabs.getTabCount());
        assertEquals("mx://blank", activity.getViewManager().getActiveClientView().getUrl());
        // The one closed tab was reopened just above, so the same stroke now has nothing to
        // reopen.
        AppDriver.drag(activity, 250, 300, 250, 450, 100, 450); // nothing more to reopen
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.undo_list_empty_tip), ShadowToast.getTextOfLatestToast());

        // a drag up hides the address bar, a drag down brings it back
        AppDriver.drag(activity, 180, 450, 180, 300);
        // These two-point drags have no second leg, unlike the tab strokes above.
        assertEquals(View.GONE, address.getVisibility());
        AppDriver.drag(activity, 180, 300, 180, 450);
        assertEquals(View.VISIBLE, address.getVisibility());
    }
}
