/*
 * Runs amy's searches through the address bar. A word with no match shows a no-result row that
 * quotes it. A word found in 23 plurks fills the result list a page at a time. A user search
 * picked from the suggestion rows lists users, each with a follow button. Counts are read from the
 * ListView inside the search client view, whose last row is the loading row or the no-more row.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.AutoCompleteTextEditor;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Searching plurks and users from the address bar and its suggestion rows, a page at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkSearchTest {

    @Test
    public void searchesPlurksAndUsersPageByPage() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        AppDriver.typeAddress(activity, "zebra");
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_search_no_result) + " \"zebra\""));

        AppDriver.typeAddress(activity, "a"); // in 23 of the plurks amy may see
        ListView list = results(activity);
        // One page of 20 plurks, plus the trailing row.
        assertEquals(20 + 1, list.getCount());
        // Each scroll to the end asks for the next page. The 23 results arrive as 20 and then 3,
        // and a later scroll finds nothing left, so the no-more row shows.
        PlurkDriver.scrollToEnd(list);
        PlurkDriver.scrollToEnd(list);
        PlurkDriver.scrollToEnd(list);
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_no_more)));
        assertEquals("each plurk once", 23 + 1, list.getCount());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)); // the address bar again
        AutoCompleteTextEditor address = AppDriver.find(activity.getWindow().getDecorView(), AutoCompleteTextEditor.class);
        // Clicking and typing brings up the suggestion rows. The settle lets them appear before
        // the user-search row is tapped.
        address.performClick();
        address.setText("Reader");
        PlurkDriver.settle();
        PlurkDriver.tap(activity.getString(R.string.plurk_search_users) + " \"Reader\"");
        list = results(activity);
        // The first page of users holds 10, plus the trailing row.
        assertEquals(10 + 1, list.getCount());
        // Fay (female) and Gus (male) give no birth date: their rows still name the gender.
        assertEquals(activity.getString(R.string.plurk_female) + " ",
                PlurkDriver.text(PlurkDriver.row("Fay"), R.id.plurk_user_relationship_item_detail));
        assertEquals(activity.getString(R.string.plurk_male) + " ",
                PlurkDriver.text(PlurkDriver.row("Gus"), R.id.plurk_user_relationship_item_detail));
        // The first scroll adds one more user for 11, and the second finds no more.
        PlurkDriver.scrollToEnd(list);
        PlurkDriver.scrollToEnd(list);
        assertEquals(11 + 1, list.getCount());
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_no_more)));
        // The follow is checked twice: by the toast, and by asking a separate client signed in as
        // amy whether the profile now reports is_following.
        PlurkDriver.tap(PlurkDriver.row("Pia").findViewById(R.id.plurk_user_relationship_item_btn));
        assertEquals(activity.getString(R.string.plurk_follow_success), ShadowToast.getTextOfLatestToast());
        assertTrue(PlurkDriver.otherUser("amy", "amy-pass").getPublicProfile("3211").getBoolean("is_following"));
    }

    /**
     * Limits the search to the search client view's tree, so a list elsewhere on screen is not
     * picked up.
     */
    private static ListView results(MxBrowserActivity activity) {
        return AppDriver.find(AppDriver.find(activity.getWindow().getDecorView(), MxPlurkSearchClientView.class),
                ListView.class);
    }
}
