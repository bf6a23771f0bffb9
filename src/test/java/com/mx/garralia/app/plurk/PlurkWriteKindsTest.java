/*
 * Covers three ways amy writes other than a plain new plurk. She sends a private plurk started
 * from ben's profile page. She forwards ben's plurk with its text prefilled. She edits her own
 * friends-only plurk. Each result is read back through a separate client signed in as amy, using
 * newest for the latest plurk and getPlurks for the edit. The checks therefore see what was
 * stored, not only what the screen shows.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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

import java.util.ArrayList;
import java.util.List;

/** A private plurk to a friend, a forward and editing one's own plurk. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkWriteKindsTest {

    @Test
    public void sendsPrivatelyForwardsAndEdits() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");

        // The author picture on a row opens that author's profile. Its private-plurk entry leads
        // to a write screen titled for a private plurk.
        PlurkDriver.tap(PlurkDriver.row("Photos from the harbour walk").findViewById(R.id.plurk_icon));
        PlurkDriver.tap(activity.getString(R.string.plurk_send_private));
        assertEquals(activity.getString(R.string.plurk_write_private), activity.getViewManager().getActiveClientView().getTitle());
        ((EditText) activity.findViewById(R.id.plurk_write_edit)).setText("Are you free on Friday?");
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_send));
        assertEquals(activity.getString(R.string.plurk_write_send_success), ShadowToast.getTextOfLatestToast());
        JSONObject sent = PlurkDriver.newest(amy);
        assertEquals("Are you free on Friday?", sent.getString("content_raw"));
        // limited_to holds a single id framed by bars, so the plurk is limited to one reader.
        assertEquals("|3102|", sent.getString("limited_to"));

        PlurkDriver.toolbar(0); // back to the timeline
        PlurkDriver.tap(PlurkDriver.findContaining("Photos from the harbour walk"));
        PlurkDriver.tap(activity.getString(R.string.plurk_forward));
        EditText text = (EditText) activity.findViewById(R.id.plurk_write_edit);
        // The forward prefills the field with "Fwd//@", the author's nick, then the plurk's text
        // and an image URL.
        assertEquals("Fwd//@ben Photos from the harbour walk: http://www.plurk.com/static/emoticons/wave.png",
                text.getText().toString());
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_send));
        // The forward is sent unchanged, so the stored text must equal whatever the field held.
        assertEquals(text.getText().toString(), PlurkDriver.newest(amy).getString("content_raw"));

        PlurkDriver.toolbar(0);
        PlurkDriver.longPress("Dinner at mine on Friday, friends only");
        // Edit prefills the field with the plurk's current text.
        PlurkDriver.tap(activity.getString(R.string.plurk_edit));
        text = (EditText) activity.findViewById(R.id.plurk_write_edit);
        assertEquals("Dinner at mine on Friday, friends only", text.getText().toString());
        text.setText("Dinner at mine on Saturday, friends only");
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_send));
        assertEquals(activity.getString(R.string.plurk_write_edit_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(PlurkDriver.find("Dinner at mine on Saturday, friends only"));
        // Reads amy's plurks from time zero, up to 20. The list must hold the new text and not the
        // old, which shows the edit replaced the plurk rather than adding a second one.
        JSONArray own = amy.getPlurks(DateTime.create(0L), 20, true, false, false).getJSONArray("plurks");
        List<String> held = new ArrayList<String>();
        for (int i = 0; i < own.length(); i++) {
            held.add(own.getJSONObject(i).getString("content_raw"));
        }
        assertTrue(held.contains("Dinner at mine on Saturday, friends only"));
        assertFalse(held.contains("Dinner at mine on Friday, friends only"));
    }
}
