/*
 * Signs amy in and checks that the follow prompt appears after the first load. It accepts the
 * prompt, then uses a second client for amy to check on the server that the account is followed
 * and that a "shares" plurk with the sharing text was posted. It then opens the profile and goes
 * home, which reloads the timeline, and checks that neither prompt comes back.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.jplurk.DateTime;
import com.google.jplurk.PlurkClient;
import com.mx.garralia.MxBrowserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** After the first online load the app asks to follow its team's account, once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkFollowPromptTest {

    @Test
    public void asksToFollowTheTeamOnce() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        // A separate client signed in as the same user reads the server's side of what the app
        // did, apart from the app's screen.
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_follow_maxthon_content)));

        PlurkDriver.tap(activity.getString(R.string.ok)); // follow, and tell friends (ticked)
        assertNull(PlurkDriver.find(activity.getString(R.string.plurk_follow_maxthon_content)));
        assertTrue(amy.getPublicProfile("8066814").getBoolean("is_following"));
        // Reads the single newest plurk on amy's timeline, which must be the one the accepted
        // prompt posted.
        JSONObject told = amy.getPlurks(DateTime.create(0L), 1, true, false, false).getJSONArray("plurks")
                .getJSONObject(0);
        assertEquals(activity.getString(R.string.plurk_share_maxthon_with_friends), told.getString("content_raw"));
        assertEquals("shares", told.getString("qualifier"));

        PlurkDriver.tap(activity.getString(R.string.plurk_user_profile));
        // The reload from the server is where the prompt could be asked again, so the checks below
        // follow it.
        PlurkDriver.toolbar(2); // home: the timeline loads again from the server
        assertEquals(MxPlurkHomeClientView.class, activity.getViewManager().getActiveClientView().getClass());
        assertNull("answered once", PlurkDriver.find(activity.getString(R.string.plurk_share_maxthon_title)));
        assertNull(PlurkDriver.find(activity.getString(R.string.plurk_follow_maxthon_title)));
    }
}
