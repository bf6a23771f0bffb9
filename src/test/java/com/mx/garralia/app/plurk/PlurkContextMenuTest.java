/*
 * Drives the timeline's long-press menu and checks each action twice: on the row's indicators and
 * on the server's state, read back through a separate PlurkClient logged in as amy. Mute and like
 * are each turned on and then off, so the second half checks that the first was undone. Share is
 * checked through the started intent, and delete through the row and the server's list.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.jplurk.DateTime;
import com.google.jplurk.PlurkClient;
import com.mx.garralia.MxBrowserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Muting, liking, sharing and deleting plurks from their context menu on the timeline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkContextMenuTest {

    /**
     * A plurk on amy's timeline that she did not write, so its menu offers no owner-only entries.
     */
    private static final String TEA = "Which tea goes with rainy afternoons?";

    @Test
    public void mutesLikesSharesAndDeletes() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");

        PlurkDriver.longPress(TEA);
        // The missing edit entry shows that the menu hides owner-only actions for other people's
        // plurks.
        assertNull("not hers to delete", PlurkDriver.find(activity.getString(R.string.plurk_edit)));
        PlurkDriver.tap(activity.getString(R.string.plurk_mute));
        assertEquals(activity.getString(R.string.plurk_mute_success), ShadowToast.getTextOfLatestToast());
        assertTrue(PlurkDriver.row(TEA).findViewById(R.id.plurk_muted).isShown());
        // The server's is_unread value must change on mute and go back on unmute, so the menu
        // reaches the server and does not only update the row.
        assertEquals(2, held(amy, TEA).getInt("is_unread"));
        PlurkDriver.longPress(TEA);
        PlurkDriver.tap(activity.getString(R.string.plurk_unmute));
        assertFalse(PlurkDriver.row(TEA).findViewById(R.id.plurk_muted).isShown());
        assertEquals(1, held(amy, TEA).getInt("is_unread"));

        PlurkDriver.longPress(TEA);
        PlurkDriver.tap(activity.getString(R.string.plurk_like));
        assertEquals(activity.getString(R.string.plurk_like_success), ShadowToast.getTextOfLatestToast());
        assertTrue(PlurkDriver.row(TEA).findViewById(R.id.plurk_favorite).isShown());
        assertTrue(held(amy, TEA).getBoolean("favorite"));
        PlurkDriver.longPress(TEA);
        PlurkDriver.tap(activity.getString(R.string.plurk_unlike));
        assertFalse(PlurkDriver.row(TEA).findViewById(R.id.plurk_favorite).isShown());
        assertFalse(held(amy, TEA).getBoolean("favorite"));

        PlurkDriver.longPress(TEA);
        PlurkDriver.tap("Share");
        // The text to share is in the intent wrapped under EXTRA_INTENT, the way a chooser intent
        // carries it.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(TEA, shared.getStringExtra(Intent.EXTRA_TEXT));

        View dinner = PlurkDriver.row("Dinner at mine");
        PlurkDriver.longPress(dinner);
        PlurkDriver.tap("Delete");
        assertEquals(activity.getString(R.string.plurk_delete_success), ShadowToast.getTextOfLatestToast());
        // The row shows the shortened text "Dinner at mine", while the server holds the full
        // content; after delete both are gone and the other plurk remains.
        assertNull(PlurkDriver.findContaining("Dinner at mine"));
        assertNull(held(amy, "Dinner at mine on Friday, friends only"));
        assertNotNull(held(amy, TEA));
    }

    /** The plurk with this text as the stand-in holds it for amy, or null. */
    private static JSONObject held(PlurkClient amy, String text) throws Exception {
        // Up to 30 plurks are fetched starting from time 0, and the first whose content_raw
        // matches exactly is returned.
        JSONArray plurks = amy.getPlurks(DateTime.create(0L), 30, false, false, false).getJSONArray("plurks");
        for (int i = 0; i < plurks.length(); i++) {
            if (plurks.getJSONObject(i).getString("content_raw").equals(text)) {
                return plurks.getJSONObject(i);
            }
        }
        return null;
    }
}
