/*
 * Walks the upgrade, feedback, about, help and exit items in one session, each chosen through
 * menu() by its visible title. Feedback is filled in through the form's two fields and read back
 * from the first map in UpdateStub.FEEDBACK; help is expected to have opened a second tab. Exit is
 * then driven through pause, stop and destroy by hand, after which the statistics table, the web
 * cache file, the settings observer count and the process kill flag are checked.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.database.Cursor;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HelpFeedbackAboutExitTest {

    @Test
    public void noNewVersionFeedbackAboutHelpAndExit() throws Exception {
        // Counted before the activity starts, so the check at the end shows that each observer
        // added while the window lived was removed again.
        int observers = BrowserSettings.getInstance().countObservers();
        MxBrowserActivity activity = AppDriver.start(null);

        menu(activity, R.string.menu_upgrade);
        assertEquals(activity.getString(R.string.new_version_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // feedback: OK waits for some text, then the form goes to the stand-in
        menu(activity, R.string.menu_feedback);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<EditText>();
        for (int id : new int[] { R.id.feedback_contact_ed, R.id.feedback_ed }) {
            fields.add((EditText) form.findViewById(id));
        }
        fields.get(0).setText("reader@mail.example");
        // With only the contact field filled the positive button stays disabled, so OK depends on
        // the feedback text.
        assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fields.get(1).setText("Tabs are great");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(activity.getString(R.string.feedback_post), ShadowToast.getTextOfLatestToast());
        // The first request sent is read back as a map of form fields.
        Map<String, String> sent = UpdateStub.FEEDBACK.get(0);
        assertEquals("feedback", sent.get("action"));
        assertEquals("1", sent.get("version"));
        assertEquals("reader@mail.example", sent.get("user"));
        assertEquals("Tabs are great", sent.get("feedback"));

        menu(activity, R.string.menu_about);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2.0 Build 1"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        menu(activity, R.string.menu_help);
        View screen = activity.getWindow().getDecorView();
        // Help takes a tab of its own, so the panel holds the start tab plus this one.
        assertEquals(2, AppDriver.find(screen, TabPanel.class).getTabCount());
        assertNotNull(AppDriver.findText(AppDriver.find(screen, AddressPanel.class),
                "http://updates.example/mxbrowser/help/help_en.html"));

        // exit: a statistics row for the two tabs, the web cache goes, then the process ends
        File webCache = activity.getDatabasePath("webviewCache.db");
        // createNewFile needs the database directory to exist, and it may not have been created
        // yet.
        webCache.getParentFile().mkdirs();
        assertTrue(webCache.createNewFile());
        menu(activity, R.string.menu_exit);
        // isFinishing only shows that finish was asked for; the pause, stop and destroy calls
        // below are made by hand so the teardown code runs before the checks.
        assertTrue(activity.isFinishing());
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
        AppDriver.settle();
        Cursor c = StatisticsDbWrapper.getAllEntries();
        assertTrue(c.moveToLast());
        // The last row's data is expected to end in the count of the two open tabs.
        assertEquals(",,2", c.getString(c.getColumnIndexOrThrow("data")));
        c.close();
        assertFalse(webCache.exists());
        assertEquals(observers, BrowserSettings.getInstance().countObservers()); // none holds the closed window
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The title is read from resources so the item is chosen by the text the menu shows.
     */
    private static void menu(MxBrowserActivity activity, int item) {
        AppDriver.menu(activity, activity.getString(item));
    }
}
