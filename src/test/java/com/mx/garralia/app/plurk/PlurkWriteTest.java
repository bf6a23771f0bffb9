/*
 * Writes two plurks as amy and checks each write-screen option against what a separate client
 * signed in as amy reads back. The checked options are the qualifier, the limited_to list set by
 * the privacy picker, the no_comments value chosen from the reply options, and the emoticon
 * inserted at the cursor. With native graphics it also checks that the privacy icon's word stays
 * off its edge columns and that the Upload label on the photo-effect screen fits one line.
 * Finally, editing the first plurk must preselect the qualifier it was sent with.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.jplurk.PlurkClient;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Writing new plurks with a qualifier, who sees them, who may respond and an emoticon; the
 * write and photo-effect screens' labels read whole.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels and text widths
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkWriteTest {

    @Test
    public void writesPlurksWithTheirOptions() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkDriver.tap("New plurk");
        Button send = (Button) activity.findViewById(R.id.plurk_write_send);
        EditText text = (EditText) activity.findViewById(R.id.plurk_write_edit);
        assertFalse("nothing to send", send.isEnabled());
        // Builds 141 letters by replacing every NUL of a fresh char array. That is one over what
        // the counter allows, so send stays disabled and the counter shows -1.
        text.setText(new String(new char[141]).replace('\0', 'a'));
        assertFalse("too long", send.isEnabled());
        assertEquals(activity.getString(R.string.plurk_send) + "(-1)", send.getText().toString());

        text.setText("Hike on Saturday");
        // The cursor is moved to the end so the emoticon picked later is inserted after the text,
        // giving "Hike on Saturday (woot) ".
        text.setSelection(text.length());
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_status));
        PlurkDriver.tap("loves");
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_privacy));
        PlurkDriver.tap(activity.getString(R.string.plurk_only_friends));
        // The privacy is changed twice, and only the later clique choice should count: limited_to
        // below holds two ids.
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_privacy));
        PlurkDriver.tap(activity.getString(R.string.plurk_only_cliques));
        PlurkDriver.tap("Hiking");
        PlurkDriver.tap(activity.getString(R.string.ok));
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_reply_option));
        // Entry 1 of the comment options is stored as no_comments 2. Entry 2, used for the second
        // plurk, is stored as 1.
        PlurkDriver.tap(activity.getResources().getStringArray(R.array.plurk_comment_options)[1]);
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_expression));
        PlurkDriver.tapItem(PlurkDriver.find(GridView.class), 0);
        assertEquals("Hike on Saturday (woot) ", text.getText().toString());
        PlurkDriver.tap(send);

        assertEquals(activity.getString(R.string.plurk_write_send_success), ShadowToast.getTextOfLatestToast());
        ListView timeline = (ListView) activity.findViewById(R.id.plurk_home_list);
        // The trailing space after the emoticon is gone, both in the timeline row and in the
        // stored plurk.
        assertEquals("Hike on Saturday (woot)", ((Plurk) timeline.getItemAtPosition(0)).getContentRaw());
        PlurkClient amy = PlurkDriver.otherUser("amy", "amy-pass");
        JSONObject held = PlurkDriver.newest(amy);
        assertEquals("Hike on Saturday (woot)", held.getString("content_raw"));
        assertEquals("loves", held.getString("qualifier"));
        assertEquals("|3103||3104|", held.getString("limited_to"));
        assertEquals(2, held.getInt("no_comments"));

        PlurkDriver.tap("New plurk");
        ImageView privacy = (ImageView) activity.findViewById(R.id.plurk_write_privacy);
        Bitmap who = ((BitmapDrawable) privacy.getDrawable()).getBitmap();
        // Samples columns 1 and width minus 2 on every row of the bitmap. A red value of 200 or
        // more there would mean the word touches the edge.
        for (int y = 0; y < who.getHeight(); y++) { // the word on it keeps clear of its edges
            assertTrue("WHO reads whole", Color.red(who.getPixel(1, y)) < 200
                    && Color.red(who.getPixel(who.getWidth() - 2, y)) < 200);
        }
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_photo));
        PlurkDriver.tap(activity.getString(R.string.plurk_photo_effect));
        // The photo-effect choice only records a started intent, because Robolectric does not
        // launch activities itself. The effect screen is therefore built by hand from that intent.
        Activity effects = Robolectric.buildActivity(MxPlurkImageEffectActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Upload reads whole", 1, AppDriver.findText(effects.getWindow().getDecorView(),
                effects.getString(R.string.plurk_upload)).getLineCount());
        effects.finish();
        ((EditText) activity.findViewById(R.id.plurk_write_edit)).setText("Birthday surprise for Cleo");
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_privacy));
        // Privacy set to one chosen person stores a single id. No qualifier is picked, so the
        // stored qualifier is ":".
        PlurkDriver.tap(activity.getString(R.string.plurk_only_somebody));
        PlurkDriver.tap("Ben");
        PlurkDriver.tap(activity.getString(R.string.ok));
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_reply_option));
        PlurkDriver.tap(activity.getResources().getStringArray(R.array.plurk_comment_options)[2]);
        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_send));
        held = PlurkDriver.newest(amy);
        assertEquals("Birthday surprise for Cleo", held.getString("content_raw"));
        assertEquals(":", held.getString("qualifier"));
        assertEquals("|3102|", held.getString("limited_to"));
        assertEquals(1, held.getInt("no_comments"));

        // editing a plurk shows its own qualifier, not the first one
        PlurkDriver.longPress(PlurkDriver.findContaining("Hike on Saturday"));
        PlurkDriver.tap(activity.getString(R.string.plurk_edit));
        // The Hike plurk was sent with "loves", so the spinner must show that qualifier.
        assertEquals("loves", ((Spinner) activity.findViewById(R.id.plurk_write_status)).getSelectedItem().toString());
    }
}
