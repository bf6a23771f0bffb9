/*
 * Starts the browser once under Robolectric on a 360x640 dp mdpi screen, then checks the first
 * screen and what the start fetched. The debug panel flag is set before AppDriver.start so the
 * started activity can see it. The test then checks the login page, the single tab, the address
 * bar, the toolbar and the debug panel. It reads the newest query UpdateStub recorded and compares
 * each config file in the app's files directory with the copy under StubServer.DATA.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.app.plurk.MxPlurkLoginClientView;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.StubServer;
import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest {

    @Test
    public void landsOnPlurkLoginAndFetchesTheConfigFiles() throws Exception {
        // with the developers' debug panel on
        MxBrowserProperties.getInstance().enableDebugPanelFlag = true;
        MxBrowserActivity activity = AppDriver.start(null);
        View screen = activity.getWindow().getDecorView();

        assertNotNull("Plurk login page", AppDriver.find(screen, MxPlurkLoginClientView.class));
        assertTrue(AppDriver.texts(screen).contains(activity.getString(R.string.plurk_login_not_yet)));
        TabPanel tabs = AppDriver.find(screen, TabPanel.class);
        assertEquals(1, tabs.getTabCount());
        assertNotNull("tab titled Plurk", AppDriver.findText(tabs, activity.getString(R.string.plurk_login_title)));
        AddressPanel address = AppDriver.find(screen, AddressPanel.class);
        assertNotNull("address bar", address);
        assertNotNull("address bar shows the page", AppDriver.findText(address, "mx://plurk"));
        MxToolBar toolbar = (MxToolBar) activity.findViewById(R.id.mx_tool_bar);
        assertTrue("bottom toolbar", toolbar.isShown());
        // Only the number of the toolbar's direct children is checked, not what each one is.
        assertEquals(6, toolbar.getChildCount());
        assertTrue("debug panel", activity.findViewById(R.id.debug_info).isShown());
        // the splash picture has the screen's shape, so its word is not stretched off the edges
        Drawable flash = activity.getDrawable(R.drawable.flash);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Compares the aspect ratios by cross-multiplying, so no integer division can round them
        // equal. At mdpi the screen is 360x640 px, so a drawable reporting 720x1280 passes:
        // 360*1280 = 640*720 = 460800.
        assertEquals(dm.widthPixels * flash.getIntrinsicHeight(), dm.heightPixels * flash.getIntrinsicWidth());

        // Uses the newest recorded query, so requests recorded before it do not affect these
        // checks.
        Map<String, String> query = UpdateStub.UPDATE_QUERIES.get(UpdateStub.UPDATE_QUERIES.size() - 1);
        assertEquals("001", query.get("channelid"));
        assertEquals("1", query.get("revision"));
        assertEquals("1", query.get("version_code"));
        String[] files = { "navigation.xml", "quickdial.xml", "rsshelp.xml", "rss.xml", "skin.xml",
                "topsites.json", "applist.xml" };
        for (String name : files) {
            File got = new File(activity.getFilesDir(), name);
            assertTrue(name, got.isFile());
            // Both sides are trimmed, so a difference only in leading or trailing whitespace or
            // line ends does not fail the comparison.
            assertEquals(name, read(new File(StubServer.DATA, "updates/" + name)).trim(), read(got).trim());
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8, the same way for the served copy
     * and the fetched copy.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
