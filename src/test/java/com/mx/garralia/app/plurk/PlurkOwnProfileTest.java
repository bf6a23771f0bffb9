/*
 * Walks amy's own profile in one test, so each step starts from the screen the step before left.
 * It checks the profile header, pages the fans list and follows from a row, unfollows from the
 * followings list, and opens the friends list. It then opens her plurk lists, favouriting a plurk
 * through her second client before the liked list. It drives the camera screen to upload a new
 * avatar and finally signs out. Server state is checked through the second client and the
 * followings helper; screen state is checked through shown texts and toasts.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.jplurk.DateTime;
import com.google.jplurk.PlurkClient;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.ixvenex.CameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * One's own profile, the fans, followings and friends lists (paging, follow and unfollow
 * from a row), one's plurks, private, replied and liked plurks, a new avatar, signing out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkOwnProfileTest {

    @Test
    public void showsTheProfileItsListsAndSignsOut() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");

        PlurkDriver.tap(activity.getString(R.string.plurk_user_profile));
        assertNotNull(PlurkDriver.find("Amy Lin"));
        assertNotNull(PlurkDriver.find("From: Taipei, Taiwan"));
        assertNotNull(PlurkDriver.find("81.2"));
        assertNotNull(PlurkDriver.find("Friends(2)"));

        PlurkDriver.tap("Fans(12)");
        ListView list = (ListView) activity.findViewById(R.id.plurk_user_relationship_list);
        // The first page holds ten fans plus the loading row.
        assertEquals(10 + 1, list.getCount());
        PlurkDriver.scrollToEnd(list);
        // Scrolling to the end loads the other two: twelve fans plus the row.
        assertEquals(12 + 1, list.getCount());
        PlurkDriver.scrollToEnd(list);
        // A further pull, with all twelve already loaded, shows the no-more text.
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_no_more)));
        // The row's own button follows the fan, and its label then reads unfollow.
        PlurkDriver.tap(PlurkDriver.row("Pia").findViewById(R.id.plurk_user_relationship_item_btn));
        assertEquals(activity.getString(R.string.plurk_follow_success), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.plurk_unfollow),
                PlurkDriver.text(PlurkDriver.row("Pia"), R.id.plurk_user_relationship_item_btn));
        assertTrue(followings(amy).contains("pia"));
        PlurkDriver.toolbar(0);

        PlurkDriver.tap(activity.getString(R.string.plurk_my_followings));
        PlurkDriver.tap(PlurkDriver.row("Dan").findViewById(R.id.plurk_user_relationship_item_btn));
        assertEquals(activity.getString(R.string.plurk_unfollow_success), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.plurk_follow),
                PlurkDriver.text(PlurkDriver.row("Dan"), R.id.plurk_user_relationship_item_btn));
        assertFalse(followings(amy).contains("dan"));
        PlurkDriver.toolbar(0);

        PlurkDriver.tap("Friends(2)");
        assertNotNull(PlurkDriver.find("cleo"));
        PlurkDriver.tap("Ben");
        PlurkDriver.tap(activity.findViewById(R.id.plurk_top_btn_user)); // one's own again, the first kept behind

        PlurkDriver.tap(activity.getString(R.string.plurk_my_plurks));
        assertNotNull(PlurkDriver.find("Dinner at mine on Friday, friends only"));
        PlurkDriver.toolbar(0);
        PlurkDriver.tap(activity.getString(R.string.plurk_private));
        assertNotNull(PlurkDriver.find("Dinner at mine on Friday, friends only"));
        PlurkDriver.toolbar(0);
        PlurkDriver.tap(activity.getString(R.string.plurk_replied));
        assertNotNull(PlurkDriver.findContaining("Photos from the harbour walk"));
        PlurkDriver.toolbar(0);
        // Reads up to twenty plurks of amy's timeline and favourites each one whose text starts
        // with "Which tea", so the liked list has something to show.
        JSONArray timeline = amy.getPlurks(DateTime.create(0L), 20, false, false, false).getJSONArray("plurks");
        for (int i = 0; i < timeline.length(); i++) {
            if (timeline.getJSONObject(i).getString("content_raw").startsWith("Which tea")) {
                amy.favoritePlurks(timeline.getJSONObject(i).getString("plurk_id"));
            }
        }
        PlurkDriver.tap(activity.getString(R.string.plurk_liked));
        assertNotNull(PlurkDriver.find("Which tea goes with rainy afternoons?"));
        PlurkDriver.toolbar(0);

        PlurkDriver.tap(activity.getString(R.string.plurk_upload_avatar));
        CameraActivity camera = AppDriver.next(activity, CameraActivity.class);
        // -1 is what the call returns when the extra is absent, so a camera started without the
        // flag fails here.
        assertEquals(3, camera.getIntent().getIntExtra(CameraActivity.FLAG, -1));
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated, and then a 640 by 360 surfaceChanged is
        // sent, the order a real surface reports in.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 640, 360);
        preview.performClick(); // takes the picture
        PlurkDriver.settle();
        assertEquals(activity.getString(R.string.plurk_upload_success), ShadowToast.getTextOfLatestToast());
        JSONObject me = amy.getPublicProfile("3101").getJSONObject("user_info");
        assertEquals(1, me.getInt("has_profile_image"));
        // The icon is taken from the active client view, the profile still open, to check that the
        // upload updated it in place.
        ImageView icon = (ImageView) activity.getViewManager().getActiveClientView().getView()
                .findViewById(R.id.plurk_user_icon);
        // assertSame requires the very bitmap cached under the new large image address, not an
        // equal copy.
        assertSame("shown on the open profile", ImageCache.getBitmap(new UserInfo(me).getProfileBigImgUrl()),
                ((BitmapDrawable) icon.getDrawable()).getBitmap());

        PlurkDriver.tap(activity.getString(R.string.plurk_sign_out));
        assertNotNull(PlurkDriver.find(activity.getString(R.string.plurk_login_signed_out)));
        // After signing out the user name is an empty string, not a removed key; a removed key
        // would give null here.
        assertEquals("", activity.getSharedPreferences("plurk", Context.MODE_PRIVATE).getString("uname", null));
        // Scans the name of every live thread: none may still be named PlurkNotifier after signing
        // out.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertNotEquals("the user channel has ended", "PlurkNotifier", t.getName());
        }
    }

    /**
     * Nick names of the users the client follows, read from offset 0 only.
     */
    private static List<String> followings(PlurkClient client) throws Exception {
        List<String> names = new ArrayList<String>();
        JSONArray list = client.getFollowingByOffset(0);
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("nick_name"));
        }
        return names;
    }
}
