/*
 * Exercises the quick-dial page shown in a new browser tab, in one long test on the activity held
 * in mActivity. cells and cell read the QuickDialGridView, and menu long-presses a cell and picks
 * an entry. form takes the QuickDialActivity the grid started, fills and submits it while the
 * browser is paused, and comeBack resumes the browser. The test covers seeding and icons, adding,
 * editing, deleting, sharing and shortcuts, and the feedback, login and help links. It ends with a
 * tap that opens a site and records a statistics row. Native graphics mode gives real pixel data
 * to the icon comparison.
 */
package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.StatisticsDbWrapper;
import com.mx.garralia.TabPanel;
import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.app.plurk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class QuickDialJobTest {

    private MxBrowserActivity mActivity;

    /**
     * Lists every text in the quick-dial grid, including the trailing Add cell.
     */
    private List<String> cells() {
        QuickDialGridView grid = AppDriver.find(mActivity.getWindow().getDecorView(), QuickDialGridView.class);
        return AppDriver.texts(grid);
    }

    /**
     * Returns the grid's direct child that contains the title, so clicks and long-presses reach
     * the cell itself. The error message lists all cells when none matches.
     */
    private View cell(String title) {
        QuickDialGridView grid = AppDriver.find(mActivity.getWindow().getDecorView(), QuickDialGridView.class);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.findText(grid.getChildAt(i), title) != null) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + title + " in " + cells());
    }

    private void menu(String cell, String item) {
        AppDriver.longPress(cell(cell));
        AppDriver.pick(item);
    }

    /** Fills in and sends the quick-dial form the grid started, then comes back to the browser. */
    private QuickDialActivity form(String title, String url) {
        // Takes the activity the grid just asked to start and checks that it is the quick-dial
        // form.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(QuickDialActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the browser as a real switch to the form would. comeBack's resume then lets the
        // browser reload the grid.
        new Instrumentation().callActivityOnPause(mActivity);
        QuickDialActivity form = Robolectric.buildActivity(QuickDialActivity.class, intent).setup().get();
        EditText titleEd = (EditText) form.findViewById(R.id.qd_title_edit);
        EditText urlEd = (EditText) form.findViewById(R.id.qd_url_edit);
        // Both field hints are checked together, so a form built for the wrong mode fails here.
        assertEquals("Title | Web address", titleEd.getHint() + " | " + urlEd.getHint());
        titleEd.setText(title);
        urlEd.setText(url);
        form.findViewById(R.id.qd_ok).performClick();
        return form;
    }

    private void comeBack() {
        new Instrumentation().callActivityOnResume(mActivity);
        AppDriver.settle();
    }

    /**
     * Samples one pixel at the horizontal centre, two rows from the top, to compare a served image
     * with the one displayed.
     */
    private static int pixel(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, 2);
    }

    @Test
    public void newTabShowsTheQuickDialAndItsCellsWork() throws Exception {
        mActivity = AppDriver.start(null);
        View screen = mActivity.getWindow().getDecorView();
        mActivity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();

        // seeded from the downloaded quickdial.xml, icons fetched from the stand-in into the database
        assertEquals(Arrays.asList("Plurk", "World News", "Mail", "Add", "Feedback", "Help", "Log in"),
                AppDriver.texts(AppDriver.find(screen, MxQuickDialClientView.class)));
        Cursor c = QuickDialDbWrapper.getQuickDial();
        // Every seeded row must have its icon stored as a blob; the title is the failure message.
        while (c.moveToNext()) {
            assertNotNull(c.getString(c.getColumnIndex("title")), c.getBlob(c.getColumnIndex("icon")));
        }
        c.close();
        byte[] png = Files.readAllBytes(new File(StubServer.DATA, "updates/icons/news.png").toPath());
        Bitmap served = BitmapFactory.decodeByteArray(png, 0, png.length);
        ImageView icon = (ImageView) cell("World News").findViewById(R.id.blank_page_thumbnail);
        // The displayed icon for World News must match the served PNG at the sampled pixel, so the
        // stored bytes are the ones shown.
        assertEquals(pixel(served), pixel(((BitmapDrawable) icon.getDrawable()).getBitmap()));
        // a second quick-dial page does not seed them again
        mActivity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
        // The second page shows the same four cells; seeding again would have added rows.
        assertEquals(Arrays.asList("Plurk", "World News", "Mail", "Add"), cells());

        // the add cell: a site already there is refused, a new one is added
        cell("Add").performClick();
        QuickDialActivity form = form("Mail again", "http://mail.example/");
        // A URL already in the grid keeps the form open and shows the already-exists toast, so the
        // user can correct the fields in place.
        assertFalse(form.isFinishing());
        assertEquals(mActivity.getString(R.string.quick_dial_url_had_exist), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.qd_title_edit)).setText("Weather");
        ((EditText) form.findViewById(R.id.qd_url_edit)).setText("http://weather.example/");
        form.findViewById(R.id.qd_ok).performClick();
        assertTrue(form.isFinishing());
        comeBack();
        // The new site is placed before the Add cell, which stays last.
        assertEquals(Arrays.asList("Plurk", "World News", "Mail", "Weather", "Add"), cells());

        // the context menu: edit, delete, share, add to the home screen; the add cell has none
        menu("Weather", "Edit");
        // Editing with the cell's own URL is accepted, so the duplicate check does not count the
        // row being edited.
        assertTrue(form("Forecast", "http://weather.example/").isFinishing());
        comeBack();
        menu("Mail", "Delete");
        assertEquals(Arrays.asList("Plurk", "World News", "Forecast", "Add"), cells());
        menu("Plurk", "Share");
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share wraps a chooser around an intent whose text is the cell's URL.
        assertEquals("mx://plurk", share.getStringExtra(Intent.EXTRA_TEXT));
        menu("Forecast", "Add to home screen");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Forecast", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The Add cell offers no context menu at all.
        AppDriver.longPress(cell("Add"));
        assertTrue(AppDriver.menuItems().isEmpty());

        // the feedback link opens the feedback form
        mActivity.findViewById(R.id.qd_feedback_title).performClick();
        AppDriver.deliver(mActivity);
        // The feedback form is shown as a dialog, not a new activity.
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        assertNotNull(feedback.findViewById(R.id.feedback_ed));
        feedback.dismiss();

        // the login link opens the account screen, the help link the help page in a new tab
        mActivity.findViewById(R.id.qd_login_title).performClick();
        // The login link starts AccountActivity, the first intent the browser is handed.
        assertEquals(AccountActivity.class.getName(), AppDriver.deliver(mActivity).get(0).getComponent().getClassName());
        mActivity.findViewById(R.id.qd_help_title).performClick();
        AppDriver.deliver(mActivity);
        TabPanel tabs = AppDriver.find(screen, TabPanel.class);
        // The help link opened a fourth tab after the starting tab and the two quick-dial tabs.
        assertEquals(4, tabs.getTabCount());
        assertNotNull(AppDriver.findText(AppDriver.find(screen, AddressPanel.class),
                "http://updates.example/mxbrowser/help/help_en.html"));
        // Switches to the tab at index 2, which must show a quick-dial grid for the following cell
        // lookup to succeed.
        tabs.getTab(2).performClick();
        AppDriver.settle();

        // a tap opens the site in this tab and records its statistics row
        cell("World News").performClick();
        AppDriver.deliver(mActivity);
        assertNotNull(AppDriver.findText(AppDriver.find(screen, AddressPanel.class), "http://news.example/"));
        // The tap must leave a statistics entry as the last row, with type 002 and data made of
        // the title, the URL and a trailing 1.
        c = StatisticsDbWrapper.getAllEntries();
        assertTrue(c.moveToLast());
        assertEquals("002", c.getString(c.getColumnIndex("type_name")));
        assertEquals("World News,http://news.example/,1", c.getString(c.getColumnIndex("data")));
        c.close();
    }
}
