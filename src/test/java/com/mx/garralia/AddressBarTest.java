/*
 * Drives the browser's address bar end to end on one started app: Enter on empty text, a bare
 * host, a search with the go button, then the suggestion popup and a pick from it. Each step types
 * through the type helper, which clicks the editor and replaces its text. Each check reads the
 * WebView's last loaded URL through its shadow, together with the texts on screen. AppDriver.start
 * runs once, since the class holds a single test.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mx.garralia.app.plurk.MxPlurkLoginClientView;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.Bookmark;
import com.mx.garralia.clientviews.MxWebClientView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.SuggestStub;

/** Job: open a typed address or a search from the address bar, with the suggestions while typing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AddressBarTest {

    /**
     * Set at the start of the test and read by the helpers below.
     */
    private MxBrowserActivity mActivity;
    private AutoCompleteTextEditor mEditor;

    @Test
    public void typedAddressSearchAndSuggestionOpenInTheTab() throws Exception {
        mActivity = AppDriver.start(null);
        View screen = mActivity.getWindow().getDecorView();
        mEditor = AppDriver.find(screen, AutoCompleteTextEditor.class);
        View go = mActivity.findViewById(R.id.control_btn);

        // nothing typed: Enter only tells what to type, the page stays
        type("");
        enter();
        // Empty input shows the error toast and leaves the login client view in place.
        assertEquals(mActivity.getString(R.string.address_panel_error_empty), ShadowToast.getTextOfLatestToast());
        assertNotNull(AppDriver.find(screen, MxPlurkLoginClientView.class));

        // an address without a scheme, with Enter
        type("wonders.example");
        enter();
        WebView page = AppDriver.find(screen, WebView.class);
        assertEquals("http://wonders.example", shadowOf(page).getLastLoadedUrl());
        assertTrue(AppDriver.texts(screen).contains("http://wonders.example"));
        // the page names itself: the tab shows it and the history keeps the visit
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Seven Wonders");
        AppDriver.settle();
        assertNotNull("tab titled", AppDriver.findText(AppDriver.find(screen, TabPanel.class), "Seven Wonders"));

        // words are a search, with the go button
        type("green tea");
        go.performClick();
        AppDriver.settle();
        // Looked up again, since the search may load in a different WebView.
        page = AppDriver.find(screen, WebView.class);
        // The expected URL comes from the app's own search settings, so the check holds for
        // whichever engine they choose.
        String search = BrowserSettings.getInstance().generateSearchEngineUrl("green tea");
        assertEquals(search, shadowOf(page).getLastLoadedUrl());
        assertTrue(AppDriver.texts(screen).contains(search));

        // suggestions while typing: history, top site, bookmark, the search entry, then the engine's
        Bookmark.addBookmark("Wool Shop", "http://wool.example/", 0);
        type("wo");
        // Advances the main looper clock by a second so that delayed suggestion work can run
        // before the popup is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.settle();
        // The drop-down is read only when the editor reports its popup as showing; otherwise the
        // null fails the next assertion.
        ListView list = mEditor.isPopupShowing() ? dropDown() : null;
        assertNotNull("suggestions shown", list);
        List<String> rows = AppDriver.texts(list);
        for (String row : new String[] { "http://wonders.example", "World News",
                "Wool Shop", mActivity.getString(R.string.search_suggestion), "world news", "world cup" }) {
            assertTrue(row + " in " + rows, rows.contains(row));
        }
        // The engine was asked for "wo" through the suggestion stub.
        assertTrue(SuggestStub.QUERIES.contains("wo"));

        // a row of the engine's suggestions opens its search
        pick(list, "world cup");
        page = AppDriver.find(screen, WebView.class);
        String opened = shadowOf(page).getLastLoadedUrl();
        // The space in "world cup" arrives encoded as a plus in the q parameter.
        assertTrue(opened, opened.startsWith("http://www.google.com/search?") && opened.endsWith("&q=world+cup"));
        assertTrue(AppDriver.texts(screen).contains(opened));
        // The pick loads in the existing tab, so there is still only one.
        assertEquals(1, AppDriver.find(screen, TabPanel.class).getTabCount());
        assertTrue(mActivity.getViewManager().getActiveClientView() instanceof MxWebClientView);
    }

    /** Taps the address bar and types the text in place of what it shows. */
    private void type(String text) {
        // Clicks first, as a tap would, then replaces the whole text.
        mEditor.performClick();
        mEditor.setText(text);
        AppDriver.settle();
    }

    private void enter() {
        // Both key down and key up are sent, as a real press would.
        mEditor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        mEditor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppDriver.settle();
    }

    private ListView dropDown() {
        // The suggestion list is the newest ListPopupWindow the application has recorded.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow()
                .getListView();
    }

    private static void pick(ListView list, String text) {
        // Only rows attached as children are searched, so an entry scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.findText(row, text) != null) {
                // The child index counts from the first visible row: with row 3 first visible and
                // i = 2, the adapter position is 5.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                AppDriver.settle();
                return;
            }
        }
        // Thrown when no shown row holds the text.
        throw new AssertionError("no row " + text);
    }
}
