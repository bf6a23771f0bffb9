/*
 * Checks that each user-guide tip toast appears only the first time its action happens. Toasts are
 * counted from a baseline taken after the start, and tip() reads the text of the newest toast.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UserGuideTipsJobTest {

    private static String tip() {
        // Requires the latest toast to have a custom view with a user_guide_pre_tip view, or the
        // lookup yields null and the call fails.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.user_guide_pre_tip)).getText().toString();
    }

    @Test
    public void eachTipShowsOnce() throws Exception {
        MxBrowserActivity activity = AppDriver.start(null);
        TabPanel tabs = AppDriver.find(activity.getWindow().getDecorView(), TabPanel.class);
        // The baseline excludes any toasts shown during the start.
        int before = ShadowToast.shownToastCount();

        // going to another tab (here the new one): the tip for the gesture that does it, once
        activity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.user_guide_next_tab_text_1), tip());
        tabs.getTab(0).performClick();
        AppDriver.settle();
        // Switching back to tab 0 shows no second next-tab tip.
        assertEquals(before + 1, ShadowToast.shownToastCount());

        // closing a tab (a tap on the selected one): the tip for reopening it, once
        tabs.getTab(0).performClick();
        AppDriver.settle();
        assertEquals(1, tabs.getTabCount());
        assertEquals(before + 2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.user_guide_undo_close), tip());
        // Opening a tab again adds no toast. The count stays at before + 2 through the next close.
        activity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
        // Tab 1 is the new, selected tab, so the tap closes it. The second close shows no undo
        // tip.
        tabs.getTab(1).performClick();
        AppDriver.settle();
        assertEquals(1, tabs.getTabCount());
        assertEquals(before + 2, ShadowToast.shownToastCount());
    }
}
