/*
 * Checks amy's home timeline row by row, then its paging and refresh. On one of ben's rows it
 * reads the author, qualifier, relative time, response and like counts and unread mark, and checks
 * that the private icon is hidden. It then checks that one of amy's own friends-only rows shows
 * that icon. The list grows a page at a time until the no-more row shows. A plurk added through
 * ben's separate client appears only after the toolbar refresh, at position 0.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.google.jplurk.Qualifier;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home timeline's rows, older plurks at its end and refreshing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkTimelineTest {

    @Test
    public void showsPagesAndRefreshesTheTimeline() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        ListView list = (ListView) activity.findViewById(R.id.plurk_home_list);

        View row = PlurkDriver.row("Photos from the harbour walk");
        assertEquals("Ben", PlurkDriver.text(row, R.id.plurk_uname));
        assertEquals("shares", PlurkDriver.text(row, R.id.plurk_qualifier));
        // Only the suffix is checked, because the number of years depends on the day the test
        // runs.
        assertTrue(PlurkDriver.text(row, R.id.plurk_time).endsWith(" years ago"));
        assertEquals("2 responses", PlurkDriver.text(row, R.id.plurk_response_count));
        assertEquals("0 likes", PlurkDriver.text(row, R.id.plurk_favorite_count));
        assertEquals("Unread", PlurkDriver.text(row, R.id.plurk_new));
        assertFalse(row.findViewById(R.id.plurk_private).isShown());
        View own = PlurkDriver.row("Dinner at mine on Friday");
        assertEquals("Amy", PlurkDriver.text(own, R.id.plurk_uname));
        assertTrue("friends only", own.findViewById(R.id.plurk_private).isShown());
        assertEquals(20 + 1, list.getCount()); // a page, then the loading row

        PlurkDriver.scrollToEnd(list);
        // The first scroll adds only two rows, for 22 plurks plus the trailing row.
        assertEquals(22 + 1, list.getCount());
        list.setSelection(list.getCount() - 1); // the older page may come in after the finger lifts
        PlurkDriver.settle();
        assertNotNull(PlurkDriver.find("Training log, day 1"));
        PlurkDriver.scrollToEnd(list);
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_no_more)));

        PlurkDriver.otherUser("ben", "ben-pass").plurkAdd("Ferry is late again", Qualifier.SAYS);
        PlurkDriver.toolbar(3); // refresh
        // The list holds 22 plurks plus ben's new one, with the trailing row after them, and the
        // new plurk sits first.
        assertEquals("the new plurk on top", 23 + 1, list.getCount());
        assertEquals("Ferry is late again", ((Plurk) list.getItemAtPosition(0)).getContentRaw());
    }
}
