/*
 * Opens the brightness dialog from the menu three times and measures how light the drawn window
 * is, checking that moving the slider dims at once, OK stores the choice, cancel brings back the
 * stored brightness and OK without a move leaves it. Native graphics mode is set so that drawing
 * the decor view yields real pixels for lightness to average.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class NightModeTest {

    @Test
    public void theBrightnessDialogDimsTheScreenAndKeepsWhatWasChosen() throws Exception {
        MxBrowserActivity activity = AppDriver.start(null);
        int bright = lightness(activity);

        SeekBar slider = openDialog(activity);
        // With nothing chosen yet in this session the slider opens at 200.
        assertEquals(200, slider.getProgress());
        slider.setProgress(50);
        int dim = lightness(activity);
        // A drop of more than 100 on the 0-255 scale shows the dimming is applied while the slider
        // moves, before OK.
        assertTrue(dim < bright - 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // The choice is stored as a string; after progress 50 the test expects "105".
        assertEquals("105", stored(activity));
        assertEquals(dim, lightness(activity));

        // moved, then the dialog is backed out of: the stored brightness comes back
        slider = openDialog(activity);
        // Reopened, the slider starts at the 50 chosen before.
        assertEquals(50, slider.getProgress());
        slider.setProgress(180);
        assertTrue(lightness(activity) > dim);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppDriver.settle();
        // Cancel must restore exactly the earlier lightness, not merely something darker than the
        // 180 preview.
        assertEquals(dim, lightness(activity));

        // OK without moving the slider keeps it
        openDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("105", stored(activity));
        assertEquals(dim, lightness(activity));
    }

    private static SeekBar openDialog(MxBrowserActivity activity) {
        AppDriver.menu(activity, activity.getString(R.string.menu_adjust_brightness));
        assertEquals(activity.getString(R.string.dialog_set_brightness_title),
                AppDriver.texts(AppDriver.topWindow()).get(0));
        return AppDriver.find(AppDriver.topWindow(), SeekBar.class);
    }

    private static String stored(MxBrowserActivity activity) {
        return activity.getMxSharedPreferences().getString("browser_night_mode", null);
    }

    /** Mean lightness (0-255) of the browser's window as drawn. */
    private static int lightness(MxBrowserActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the decor must already be laid out; a zero width
        // or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        long sum = 0;
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int p : px) {
            // Each pixel's lightness is the integer mean of its three colour channels, with alpha
            // ignored; for example red 255, green 255 and blue 0 give 170.
            sum += (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
        }
        // Integer division truncates the mean over all pixels.
        return (int) (sum / px.length);
    }
}
