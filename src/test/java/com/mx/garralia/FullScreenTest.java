/*
 * Drives the browser's full-screen behaviour in one sequence, so each step starts from the state
 * the one before left. A drag shows the float toolbar, whose full-screen button hides the address,
 * tab and tool bars and prompts once to make full screen the default. Orientation changes are fed
 * straight to onConfigurationChanged, and accelerometer readings through the shadow SensorManager
 * drive the tip that locks and unlocks the orientation. Timed hiding is checked by advancing the
 * main looper's clock.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FullScreenTest {

    @Test
    public void floatToolbarFullScreenLandscapeAndTheOrientationLock() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the app starts, so it is there when the app looks for an
        // accelerometer.
        shadowOf(sensors).addSensor(accelerometer);
        MxBrowserActivity activity = AppDriver.start(null);
        View screen = activity.getWindow().getDecorView();
        FloatToolbar floatBar = (FloatToolbar) activity.findViewById(R.id.float_tool_bar);
        assertFalse(floatBar.isShown());

        // a drag shows the float toolbar for three seconds
        AppDriver.drag(activity, 100, 400, 250, 400);
        assertTrue(floatBar.isShown());
        // Only the main looper's clock advances, so the toolbar's three-second timer runs out
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(floatBar.isShown());

        // its full-screen button hides the bars and, the first time, offers to make it the default
        AppDriver.drag(activity, 100, 400, 250, 400);
        fullScreenButton(floatBar).performClick();
        AppDriver.settle();
        // find skips views that are not shown, so null from both means neither panel is visible.
        assertFalse(AppDriver.find(screen, AddressPanel.class) != null || AppDriver.find(screen, TabPanel.class) != null);
        assertFalse(activity.findViewById(R.id.mx_tool_bar).isShown());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.user_guide_auto_fullscreen_dialog_message),
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Answering yes stores full screen as the default.
        assertTrue(BrowserSettings.getInstance().defaultBrowserFullscreen);
        fullScreenButton(floatBar).performClick();
        AppDriver.settle();
        assertNotNull(AppDriver.find(screen, AddressPanel.class));
        assertTrue(activity.findViewById(R.id.mx_tool_bar).isShown());
        // The second click brings the bars back and shows no new prompt; the latest dialog is
        // still the first one.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // turned to landscape the page goes full screen by itself, and back
        turn(activity, Configuration.ORIENTATION_LANDSCAPE);
        assertFalse(activity.findViewById(R.id.mx_tool_bar).isShown());
        // Going back to portrait brings the tool bar back.
        turn(activity, Configuration.ORIENTATION_PORTRAIT);
        assertTrue(activity.findViewById(R.id.mx_tool_bar).isShown());

        // held sideways, a tip offers the lock; tapped, it locks, and tapped again it unlocks
        tilt(sensors, accelerometer, 0, 9.8f);
        tilt(sensors, accelerometer, 9.8f, 0);
        TextView tip = AppDriver.findText(screen, activity.getString(R.string.screen_lock_landscape));
        tip.performClick();
        // The lock asks for fixed landscape and shows a toast; unlocking returns to
        // SCREEN_ORIENTATION_USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(activity.getString(R.string.screen_lock_tip), ShadowToast.getTextOfLatestToast());
        // Held upright again while locked, the tip offers to unlock instead.
        tilt(sensors, accelerometer, 0, 9.8f);
        tip = AppDriver.findText(screen, activity.getString(R.string.unlock_screen));
        tip.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        assertEquals(activity.getString(R.string.screen_unlock_tip), ShadowToast.getTextOfLatestToast());
        // Three seconds of main-looper time later the tip is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(tip.isShown());
    }

    private static View fullScreenButton(FloatToolbar floatBar) {
        // Found by position only: the first child of the toolbar's sixth child, so a change to the
        // toolbar's layout moves it.
        return ((ViewGroup) floatBar.getChildAt(5)).getChildAt(0);
    }

    /** The system tells the activity (which handles orientation changes itself) it was turned. */
    private static void turn(MxBrowserActivity activity, int orientation) {
        // Works on a copy, so only the configuration handed to the activity changes, not the
        // resources' own.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        activity.onConfigurationChanged(config);
        AppDriver.settle();
    }

    /** The accelerometer reads gravity along the device's x and y axes. */
    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // Goes to every listener registered with the shadow SensorManager; the z value stays 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { x, y, 0 }).setTimestamp(System.nanoTime()).build());
        AppDriver.settle();
    }
}
