/*
 * Writes a new plurk and attaches two pictures through the photo-effect screen that the write view
 * starts. The first comes from a camera capture; the second comes from the picker, after an upload
 * with no picture chosen. The test plays the camera and the picker itself, writing a small JPEG
 * where each was asked to write and answering OK. After each upload it counts the thumbnail
 * addresses in the write box. For the second upload it also checks that the last broadcast names
 * the newer file.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A picture for a plurk from the camera or the photo-effect screen, uploaded; its
 * thumbnail's address goes into the text. Uploading before choosing a picture sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlurkPictureTest {

    /**
     * Matches one thumbnail address, so the first check and count both find what an upload
     * appended to the text.
     */
    private static final Pattern THUMBNAIL = Pattern.compile("http://images\\.plurk\\.com/tn_\\d+\\.jpg");

    @Test
    public void attachesPicturesFromTheCameraAndThePhotoEffectScreen() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        PlurkDriver.tap("New plurk");
        EditText text = (EditText) activity.findViewById(R.id.plurk_write_edit);
        text.setText("Harbour at dusk");
        // Puts the cursor after the typed text, where the startsWith check below expects the
        // address to follow.
        text.setSelection(text.length());

        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_photo));
        PlurkDriver.tap(activity.getString(R.string.plurk_camera));
        // open checks that the write view asked for the effect screen with the take_photo action,
        // and builds that screen from the recorded intent.
        Activity effects = open(activity, "take_photo");
        ShadowActivity.IntentForResult capture = shadowOf(effects).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera was asked to write at EXTRA_OUTPUT; answer fills that file before replying.
        answer(effects, capture, (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        upload(effects);
        Matcher first = THUMBNAIL.matcher(text.getText());
        assertTrue(text.getText().toString(), first.find());
        assertTrue(text.getText().toString().startsWith("Harbour at dusk http://images.plurk.com/tn_"));
        // The appended address must answer 200 over HTTP.
        assertEquals(200, ((HttpURLConnection) new URL(first.group()).openConnection()).getResponseCode());

        PlurkDriver.tap(activity.findViewById(R.id.plurk_write_photo));
        PlurkDriver.tap(activity.getString(R.string.plurk_photo_effect));
        effects = open(activity, "photo_effect");
        upload(effects); // nothing chosen yet: nothing goes up
        // Still one address, so the upload with nothing chosen added none.
        assertEquals(1, count(text.getText()));
        PlurkDriver.tapIn(effects, effects.getString(R.string.plurk_choose_picture));
        ShadowActivity.IntentForResult pick = shadowOf(effects).getNextStartedActivityForResult();
        // The picker request is wrapped in EXTRA_INTENT, so the GET_CONTENT action and its output
        // address are read from the inner intent.
        Intent asked = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        answer(effects, pick, (Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        // A tint, then another picture: the new picture goes up as chosen, not the old tint.
        effects.findViewById(R.id.img_effect_blue).performClick();
        PlurkDriver.tapIn(effects, effects.getString(R.string.plurk_choose_picture));
        pick = shadowOf(effects).getNextStartedActivityForResult();
        Uri second = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        answer(effects, pick, second);
        upload(effects);
        assertEquals(2, count(text.getText()));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast's path extra must be the second file written.
        assertEquals(second.getPath(), sent.get(sent.size() - 1).getStringExtra("path"));
    }

    /** The photo-effect screen the write view started. */
    private static Activity open(MxBrowserActivity browser, String action) {
        // Takes only the next started activity, so any other activity started before it would fail
        // the class check.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(MxPlurkImageEffectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        // Robolectric does not launch a started intent by itself, so the screen is built from that
        // intent and run through setup here.
        Activity effects = Robolectric.buildActivity(MxPlurkImageEffectActivity.class, started).setup().get();
        PlurkDriver.settle();
        return effects;
    }

    /** Does the camera's or the picker's part: writes a picture where asked and answers OK. */
    private static void answer(Activity effects, ShadowActivity.IntentForResult asked, Uri output) throws Exception {
        // Draws a small RGB image to stand for the capture or the picked picture.
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().setColor(Color.ORANGE);
        picture.getGraphics().fillRect(0, 0, 64, 48);
        // Writes JPEG bytes to the path the requester chose.
        ImageIO.write(picture, "jpg", new File(output.getPath()));
        // Answers the recorded request with OK and no data intent, so the screen can only find the
        // picture at the address it asked for.
        shadowOf(effects).receiveResult(asked.intent, Activity.RESULT_OK, null);
        PlurkDriver.settle();
    }

    private static void upload(Activity effects) {
        PlurkDriver.tapIn(effects, effects.getString(R.string.plurk_upload));
    }

    /**
     * Counts the non-overlapping thumbnail addresses in the text.
     */
    private static int count(CharSequence text) {
        int n = 0;
        for (Matcher m = THUMBNAIL.matcher(text); m.find();) {
            n++;
        }
        return n;
    }
}
