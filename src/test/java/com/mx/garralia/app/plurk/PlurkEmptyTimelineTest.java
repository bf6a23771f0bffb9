/*
 * Signs eve in with a stored login, checks that her timeline holds only its loading row, and drags
 * it to the end. Another user then posts to her, and a refresh from the toolbar must show that
 * plurk first.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.jplurk.CommentBy;
import com.google.jplurk.Lang;
import com.google.jplurk.Qualifier;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A timeline with nothing in it yet scrolls and refreshes; the first plurk then shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkEmptyTimelineTest {

    @Test
    public void anEmptyTimelineScrollsAndRefreshes() throws Exception {
        PlurkDriver.storeLogin("eve", "eve-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        ListView list = (ListView) activity.findViewById(R.id.plurk_home_list);
        // The count includes the loading row, so a count of one means no plurks at all.
        assertEquals("only the loading row", 1, list.getCount());

        // Drags past the end of a list that has nothing to load, which must leave the list usable
        // for the refresh below.
        PlurkDriver.scrollToEnd(list);
        PlurkDriver.otherUser("ben", "ben-pass").plurkAdd("Welcome, Eve", Qualifier.SAYS, "[3105]", CommentBy.All,
                Lang.en);
        PlurkDriver.toolbar(3); // refresh
        // One plurk plus the loading row; the plurk is at position 0, so the loading row stays
        // last.
        assertEquals(1 + 1, list.getCount());
        assertEquals("Welcome, Eve", ((Plurk) list.getItemAtPosition(0)).getContentRaw());
    }
}
