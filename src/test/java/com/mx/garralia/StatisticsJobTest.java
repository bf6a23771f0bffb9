/*
 * Checks that statistics rows gathered during one visit are uploaded only at the next start. The
 * statistics directory is moved under the app's files dir and created before the first start. The
 * first start must send one ping and upload one row. A visit then opens a quick-dial site and a
 * navigation link and exits from the menu, without any new upload. A second start, run from a
 * launcher intent through SplashActivity and then the activity it started, uploads four more rows
 * in a fixed order. uploaded() strips the leading time field from each row so the rows can be
 * matched as prefixes.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mx.garralia.app.plurk.R;
import com.mx.garralia.quickdial.QuickDialGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StatStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StatisticsJobTest {

    /** The uploaded rows without their time stamp: login_state,type_name,type_action,data,... */
    private static List<String> uploaded() {
        List<String> rows = new ArrayList<String>();
        for (String line : StatStub.UPLOADED) {
            // Drops everything up to the first comma: "123,1,,0" becomes "1,,0". A line with no
            // comma is kept whole, since indexOf gives -1 and the substring starts at 0.
            rows.add(line.substring(line.indexOf(',') + 1));
        }
        return rows;
    }

    @Test
    public void rowsOfAVisitAreUploadedAtTheNextStart() throws Exception {
        // /data/data/<package> is the app's private storage on a device; here it would be the
        // host's, shared by every test JVM.
        MxBrowserProperties.MX_DATA_STATISTICS_DIR = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "Statistic").getPath() + "/";
        new File(MxBrowserProperties.MX_DATA_STATISTICS_DIR).mkdirs();
        MxBrowserActivity activity = AppDriver.start(null);

        // the start sends the online ping and uploads the rows so far: the online row
        Map<String, String> ping = StatStub.PINGS.get(0);
        assertEquals(MxBrowserProperties.VERSION_NAME, ping.get("ver"));
        // Only the length of vrf is checked, not its value.
        assertEquals(32, ping.get("vrf").length());
        // Each uploaded row carries these device fields after its own fields, so every expected
        // prefix ends with them.
        String device = "," + MxBrowserProperties.IMEI + "," + MxBrowserProperties.VERSION_NAME;
        assertEquals(1, StatStub.UPLOADED.size());
        // The row itself is the failure message, so a mismatch shows what was actually uploaded.
        assertTrue(uploaded().get(0), uploaded().get(0).startsWith("1,,0,,,1" + device));

        // a visit: a quick-dial site, a navigation link, then exit from the menu
        activity.findViewById(R.id.add_new_tab_btn).performClick();
        AppDriver.settle();
        View grid = AppDriver.find(activity.getWindow().getDecorView(), QuickDialGridView.class);
        View cell = AppDriver.findText(grid, "Mail");
        // Climbs from the text view to the grid's direct child, the cell that takes the click.
        while (cell.getParent() != grid) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        AppDriver.deliver(activity);
        AppDriver.typeAddress(activity, "mx://home");
        AppDriver.tap(activity.getWindow().getDecorView(), "News");
        AppDriver.tap(activity.getWindow().getDecorView(), "Tech Daily");
        AppDriver.deliver(activity);
        AppDriver.menu(activity, activity.getString(R.string.menu_exit));
        assertTrue(activity.isFinishing());
        // Still one row after the exit, so the visit's rows stay stored until the next start.
        assertEquals(1, StatStub.UPLOADED.size());

        // the next start from the launcher uploads them
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppDriver.settle();
        // Builds the browser activity from the intent the splash started, as a real launch would.
        Robolectric.buildActivity(MxBrowserActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        AppDriver.settle();
        // Skips the first start's row. Each call to uploaded() rebuilds the list from
        // StatStub.UPLOADED.
        List<String> rows = uploaded().subList(1, uploaded().size());
        // The message lists all the rows if the count is wrong.
        assertEquals(rows.toString(), 4, rows.size());
        assertTrue(rows.get(0).startsWith("0,002,1,Mail,http://mail.example/,1" + device));
        assertTrue(rows.get(1).startsWith("0,001,1,Tech Daily,http://tech.example/,1" + device));
        // This row follows the visit's two link rows and comes before the row that matches the
        // first start's row.
        assertTrue(rows.get(2).startsWith("2,,0,,,2" + device));
        assertTrue(rows.get(3).startsWith("1,,0,,,1" + device));
    }
}
