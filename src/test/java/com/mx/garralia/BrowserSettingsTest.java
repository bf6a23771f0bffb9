/*
 * Checks the shared BrowserSettings instance: search URLs built from the chosen engine's template,
 * and a changed value reaching plain observers, a WebView's settings and the default shared
 * preferences. Values are reloaded before each test and every observer is dropped after it.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsTest {

    private BrowserSettings mSettings;
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mSettings = BrowserSettings.getInstance();
        // getInstance gives one shared object, so it is refilled from the application's stored
        // values before each test.
        mSettings.loadFromDb(mApp);
    }

    @After
    public void tearDown() {
        // Otherwise observers added here, including a WebView's settings, would stay on the shared
        // instance for later tests.
        mSettings.deleteObservers();
    }

    @Test
    public void searchUrlFollowsTheChosenEngineAndEncodesTheQuery() {
        // The query is encoded as UTF-8, so é becomes %C3%A9 and each space a plus sign.
        assertEquals("http://www.google.com/search?q=caf%C3%A9+au+lait", mSettings.generateSearchEngineUrl("café au lait"));
        mSettings.setPreferenceValues("search_engine_type_2", "http://www.baidu.com/s?wd=%s");
        // The query replaces the %s, with & and = encoded as %26 and %3D so they stay inside the
        // wd value.
        assertEquals("http://www.baidu.com/s?wd=a%26b%3Dc", mSettings.generateSearchEngineUrl("a&b=c"));
    }

    @Test
    public void aChangedSettingReachesObserversAndWebViews() {
        final List<BrowserSettings.GestureType> seen = new ArrayList<BrowserSettings.GestureType>();
        mSettings.addObserver(new Observer() {
            public void update(Observable o, Object data) {
                seen.add(((BrowserSettings) o).gestureType);
            }
        });
        WebView web = new WebView(mApp);
        // The update call pushes the current values into the WebView's settings at once; later
        // changes arrive by notification.
        mSettings.addObserver(web.getSettings()).update(mSettings, null);
        assertTrue(web.getSettings().getLoadsImagesAutomatically());

        mSettings.setPreferenceValues("gesture_type", "No");
        assertEquals(BrowserSettings.GestureType.No, seen.get(seen.size() - 1));

        // the server's configuration sends every value as text
        mSettings.setPreferenceValues("load_images", "false");
        assertFalse(web.getSettings().getLoadsImagesAutomatically());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("load_images", true));
        // Read back as text, the value is "false" again, not the NOVALUE fallback.
        assertEquals("false", mSettings.getPreferenceValues("load_images", "NOVALUE"));
    }
}
