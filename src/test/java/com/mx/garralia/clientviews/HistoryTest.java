/*
 * Drives the browser through two page visits, relaunches it with a bare main intent after the
 * first session ends without closing, and checks the history page it lands on. The test checks how
 * the entries are grouped, that an entry opens in a new tab, that the long-press menu adds to
 * quick dial or deletes, and that clear-all asks before it empties the list. The single test
 * reuses one activity, one list view and one toolbar across these steps, so each later check
 * depends on the state the earlier ones left. The visit helper fires the web view callbacks by
 * hand, and row finds a list child by its text.
 */
package com.mx.garralia.clientviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.AddressPanel;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.TabPanel;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.quickdial.QuickDialDbWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HistoryTest {

    private static final String PAGE_A = "http://news.example/a";
    private static final String PAGE_B = "http://news.example/b";

    @Test
    public void visitsAreKeptAndTheHistoryPageWorksThemAfterAnUncleanExit() throws Exception {
        // Starting with null gives a session with no start address; the two visits that follow are
        // what the relaunched session must still list.
        MxBrowserActivity first = AppDriver.start(null);
        visit(first, PAGE_A);
        visit(first, PAGE_B);

        // the first session dies without closing; the browser starts again without an address
        MxBrowserActivity activity = Robolectric.buildActivity(MxBrowserActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        AppDriver.settle();
        View screen = activity.getWindow().getDecorView();
        AddressPanel address = AppDriver.find(screen, AddressPanel.class);
        assertNotNull(AppDriver.findText(address, "mx://his"));
        List<String> texts = AppDriver.texts(AppDriver.find(screen, ListView.class));
        String lastOpened = activity.getString(R.string.history_last_opened);
        String all = activity.getString(R.string.history_default_name);
        assertEquals(lastOpened, texts.get(0));
        // These two comparisons check the grouping: the later visit sits before the all-history
        // heading, and the earlier visit comes after it.
        assertTrue(texts.indexOf(PAGE_B) < texts.indexOf(all));
        assertTrue(texts.indexOf(all) < texts.indexOf(PAGE_A));

        // a tap opens the entry in a new tab
        ListView list = AppDriver.find(screen, ListView.class);
        // performItemClick needs both the row view and its adapter position, so the row is looked
        // up once for each argument.
        list.performItemClick(row(list, PAGE_A), list.getPositionForView(row(list, PAGE_A)), 0);
        AppDriver.deliver(activity);
        TabPanel tabs = AppDriver.find(screen, TabPanel.class);
        // The tab count is read only after AppDriver.deliver has run; two tabs means the entry
        // opened beside the history page instead of replacing it.
        assertEquals(2, tabs.getTabCount());
        assertNotNull(AppDriver.findText(address, PAGE_A));
        // Switching back to the first tab puts the history list on screen again, because the long
        // presses below reuse the same list view.
        tabs.setCurrentTab(0);
        AppDriver.settle();

        // the context menu: add to quick dial, then delete
        AppDriver.longPress(row(list, PAGE_A));
        AppDriver.pick(activity.getString(R.string.add_quick_open));
        assertTrue(QuickDialDbWrapper.isExistQuickDialItem(PAGE_A));
        AppDriver.longPress(row(list, PAGE_A));
        AppDriver.pick(activity.getString(R.string.history_delete));
        // After delete, no child shows the first page's address, so row returns null, while the
        // other entry is still listed.
        assertNull(row(list, PAGE_A));
        assertNotNull(row(list, PAGE_B));

        // clear all asks first: cancel keeps the list, OK empties it
        MxToolBar toolbar = (MxToolBar) activity.findViewById(R.id.mx_tool_bar);
        // The test treats the toolbar's fifth child as clear-all, as the confirmation message
        // checked next shows.
        toolbar.getChildAt(4).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.history_delete_dialog_content),
                shadowOf(confirm).getMessage().toString());
        // The negative button is the cancel, so the remaining entry must still be listed.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertNotNull(row(list, PAGE_B));
        toolbar.getChildAt(4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.texts(screen).contains(activity.getString(R.string.histor_empty_tip)));
        // After OK the empty tip shows and the clear-all child is disabled, since nothing is left
        // to clear.
        assertFalse(toolbar.getChildAt(4).isEnabled());
    }

    /** Types the address, presses Enter, and lets the page finish as the renderer would. */
    private static void visit(MxBrowserActivity activity, String url) {
        AppDriver.typeAddress(activity, url);
        WebView page = AppDriver.find(activity.getWindow().getDecorView(), WebView.class);
        // No page actually loads, so the callbacks are called in the order a real load fires them:
        // started, title, then finished, with the title taken from what the web view reports.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, page.getTitle());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        AppDriver.settle();
    }

    /**
     * Scans only the list's attached children, so an entry scrolled out of view counts as missing;
     * returns null when no child shows the address.
     */
    private static View row(ListView list, String url) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.findText(list.getChildAt(i), url) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
