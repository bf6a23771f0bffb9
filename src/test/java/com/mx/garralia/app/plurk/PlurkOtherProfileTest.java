/*
 * Signs amy in, opens another user's profile from a timeline row's avatar, and works its buttons
 * in order. It unfollows, then follows; it sends a friend request that the other user accepts
 * through a client of their own; it lists his plurks. It then backs out and opens a friend's
 * profile to end that friendship. After each tap the test checks the toast or button text on
 * screen, and the server's view through amy's second client.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.google.jplurk.PlurkClient;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile: follow, unfollow, ask for or end a friendship, their plurks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkOtherProfileTest {

    @Test
    public void followsBefriendsAndListsAnotherUser() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");

        // Passes the row's icon view, not a text, so the tap is aimed at the poster's avatar
        // rather than at the plurk.
        PlurkDriver.tap(PlurkDriver.row("back from the marathon").findViewById(R.id.plurk_icon));
        assertNotNull(PlurkDriver.find("Dan Hill"));
        assertNotNull(PlurkDriver.find("From: Boston, USA"));
        assertFalse("only friends get private plurks", activity.findViewById(R.id.plurk_user_private_msg).isEnabled());

        PlurkDriver.tap(activity.getString(R.string.plurk_unfollow));
        assertEquals(activity.getString(R.string.plurk_unfollow_success), ShadowToast.getTextOfLatestToast());
        assertFalse(amy.getPublicProfile("3104").getBoolean("is_following"));
        PlurkDriver.tap(activity.getString(R.string.plurk_follow));
        assertEquals(activity.getString(R.string.plurk_follow_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_unfollow)));
        assertTrue(amy.getPublicProfile("3104").getBoolean("is_following"));

        PlurkDriver.tap(activity.getString(R.string.plurk_add_friend));
        assertEquals(activity.getString(R.string.plurk_add_friend_success), ShadowToast.getTextOfLatestToast());
        // Once the request is sent, the friend button shows it as pending.
        assertEquals(activity.getString(R.string.plurk_has_requested),
                ((Button) activity.findViewById(R.id.plurk_other_user_be_friends)).getText().toString());
        // The request is accepted on the other side by a separate client, so only the server's
        // answer is checked after it, not the screen.
        PlurkDriver.otherUser("dan", "dan-pass").becomeFriend(3101); // dan takes the request
        assertTrue(amy.getPublicProfile("3104").getBoolean("are_friends"));

        PlurkDriver.tap("His plurks");
        assertNotNull(PlurkDriver.find("Training log, day 18"));
        assertEquals("His plurks", ((TextView) activity.findViewById(R.id.plurk_top_relationship_title)).getText().toString());
        // Slot 0 is pressed twice to leave his plurk list and his profile, so the timeline row
        // below can be found again.
        PlurkDriver.toolbar(0);
        PlurkDriver.toolbar(0);

        PlurkDriver.tap(PlurkDriver.row("Photos from the harbour walk").findViewById(R.id.plurk_icon));
        assertNotNull(PlurkDriver.find("Ben Wu"));
        // This user is already a friend, so private messages are enabled, unlike on the first
        // profile.
        assertTrue(activity.findViewById(R.id.plurk_user_private_msg).isEnabled());
        PlurkDriver.tap(activity.getString(R.string.plurk_remove_friend));
        assertEquals(activity.getString(R.string.plurk_remove_friend_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_add_friend)));
        // The removal is checked on the server as well as by the button turning back to add
        // friend.
        assertFalse(amy.getPublicProfile("3102").getBoolean("are_friends"));
    }
}
