package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.jplurk.PlurkClient;
import com.google.jplurk.Qualifier;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.PlurkStub;

/** The unread badge (raised by the user channel too), the unread list and its filter, marking all as read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkUnreadTest {

    @Test
    public void listsFiltersAndMarksUnreadPlurks() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");
        int unread = amy.getPollingUnreadCount().getInt("all");
        MxBrowserActivity activity = PlurkDriver.start(null);
        assertEquals(String.valueOf(unread), PlurkDriver.text(activity.getWindow().getDecorView(),
                R.id.plurk_top_notifier));

        PlurkDriver.tap(String.valueOf(unread));
        assertEquals(MxPlurkUserPlurksClientView.class, activity.getViewManager().getActiveClientView().getClass());
        assertNotNull(PlurkDriver.find("Which tea goes with rainy afternoons?"));
        PlurkDriver.toolbar(0); // back

        PlurkDriver.toolbar(4); // the Plurk menu
        PlurkDriver.tap(activity.getResources().getStringArray(R.array.plurk_more)[0]);
        PlurkDriver.tap("Private");
        assertNotNull(PlurkDriver.find("Dinner at mine on Friday, friends only"));
        assertNull(PlurkDriver.find("Which tea goes with rainy afternoons?"));

        PlurkDriver.longPress("Dinner at mine on Friday, friends only");
        PlurkDriver.tap(activity.getString(R.string.plurk_mark_all_as_read));
        assertEquals(activity.getString(R.string.plurk_mark_all_as_read_success), ShadowToast.getTextOfLatestToast());
        assertNull(PlurkDriver.text(PlurkDriver.row("Dinner at mine"), R.id.plurk_new));
        assertEquals(0, amy.getPollingUnreadCount().getInt("private"));

        PlurkDriver.toolbar(0); // back to the timeline
        assertNull("marked read there too", PlurkDriver.text(PlurkDriver.row("Dinner at mine"), R.id.plurk_new));
        assertEquals(String.valueOf(unread - 1), PlurkDriver.text(activity.getWindow().getDecorView(),
                R.id.plurk_top_notifier));

        PlurkDriver.otherUser("dan", "dan-pass").plurkAdd("Kites on the beach at four", Qualifier.SAYS);
        String badge = null;
        for (int i = 0; i < 20 && !String.valueOf(unread).equals(badge); i++) {
            PlurkDriver.settle(); // no refresh: the user channel brings it
            badge = PlurkDriver.text(activity.getWindow().getDecorView(), R.id.plurk_top_notifier);
        }
        assertEquals(String.valueOf(unread), badge);

        // the channel's next answer comes cut off: the plurk still raises the badge on a later poll
        PlurkStub.CUT_CHANNEL_ANSWER = true;
        PlurkDriver.otherUser("dan", "dan-pass").plurkAdd("Tide is out, come see the pools", Qualifier.SAYS);
        for (int i = 0; i < 40 && !String.valueOf(unread + 1).equals(badge); i++) {
            PlurkDriver.settle();
            badge = PlurkDriver.text(activity.getWindow().getDecorView(), R.id.plurk_top_notifier);
        }
        assertEquals(String.valueOf(unread + 1), badge);

        // a plurk read from the unread list, and back on the list before its read mark is through
        // (no settling between): the row tapped next opens the plurk that row shows
        PlurkDriver.tap(badge);
        ListView list = PlurkDriver.find(ListView.class);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ((ViewGroup) activity.findViewById(R.id.mx_tool_bar)).getChildAt(0).performClick(); // back
        for (int i = 0; i < 100 && marking(); i++) {
            Thread.sleep(50);
        }
        TextView next = (TextView) list.getChildAt(1).findViewById(R.id.plurk_content);
        String shown = next.getText().toString();
        PlurkDriver.tap(next);
        assertNotNull(shown, PlurkDriver.find(shown));
    }

    /** Whether the read mark of a tapped plurk is still on its way. */
    private static boolean marking() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("MxTask-" + Constant.Task.MARK_AS_READ) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
