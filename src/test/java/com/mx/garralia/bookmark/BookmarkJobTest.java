/*
 * Drives the bookmark screen end to end through the running browser under Robolectric, and checks
 * both the widgets and the bookmark table. The private helpers act on whichever BookmarkActivity
 * mScreen holds: row and tap search its ListView, save fills and submits the edit form, and url
 * and count query the user database directly. Each way into the screen (menu, toolbar button,
 * history long-press, navigation page) replaces mScreen through AppDriver.next. The helpers only
 * work after that assignment. The single test runs as one ordered story, so later steps rely on
 * the folders and rows that earlier steps created or deleted.
 */
package com.mx.garralia.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.braretro.MxToolBar;
import com.mx.garralia.AppDriver;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BookmarkJobTest {

    /**
     * PAGE is the page the browser opens first, so the toolbar's add button and the quick-dial
     * entry carry its address. SPORT is loaded later so that it lands in history.
     */
    private static final String PAGE = "http://www.example.com/news.html";
    private static final String SPORT = "http://www.example.com/sport.html";

    /**
     * Reassigned each time the bookmark screen is opened again. Every view helper reads from it,
     * so a stale value would search a screen that is no longer in front.
     */
    private BookmarkActivity mScreen;

    /** The shown bookmark list's row of that title. */
    private TextView row(String title) {
        // The list is looked up fresh on each call because its content changes as folders are
        // entered and left. The test's assertNull checks rely on this returning null when no row
        // shows the title.
        ListView list = AppDriver.find(mScreen.getWindow().getDecorView(), ListView.class);
        return AppDriver.findText(list, title);
    }

    private void tap(String title) {
        ListView list = AppDriver.find(mScreen.getWindow().getDecorView(), ListView.class);
        // The adapter position comes from the row view. The child index is that position minus the
        // first visible one, because ListView children cover only the rows on screen. For example,
        // position 5 with first visible position 3 is child 2.
        int position = list.getPositionForView(row(title));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        // Lets the work the click posts, such as opening a folder or starting an activity, run
        // before the caller asserts.
        AppDriver.settle();
    }

    /** Fills the edit view, picks the folder (when given) and saves. */
    private void save(String title, String folder) {
        ((EditText) mScreen.findViewById(R.id.bm_title_edit)).setText(title);
        // A null folder skips the spinner, so the form keeps the folder it already shows.
        if (folder != null) {
            MxSpinner spinner = (MxSpinner) mScreen.findViewById(R.id.list_fav_folder);
            // Clicking the spinner's first child opens its drop-down in a popup window. The latest
            // popup's content view holds the folder list as its first child.
            spinner.getChildAt(0).performClick();
            ListView folders = (ListView) ((ViewGroup) shadowOf(mScreen.getApplication()).getLatestPopupWindow()
                    .getContentView()).getChildAt(0);
            for (int i = 0; i < folders.getCount(); i++) {
                // Entries are matched on BookmarkFolder.mTitle. The click passes a view that the
                // adapter builds, because the popup's rows need not be laid out yet.
                if (((BookmarkEditView.BookmarkFolder) folders.getItemAtPosition(i)).mTitle.equals(folder)) {
                    folders.performItemClick(folders.getAdapter().getView(i, null, folders), i, folders.getItemIdAtPosition(i));
                }
            }
        }
        // OK is pressed whether or not a folder was picked. settle lets the toast and the list
        // refresh happen before the caller's asserts.
        mScreen.findViewById(R.id.bm_ok).performClick();
        AppDriver.settle();
    }

    /**
     * Returns the url of the first row whose title matches, or null when no row has that title.
     * The finally block closes the cursor on both paths.
     */
    private static String url(String title) {
        Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery("SELECT url FROM bookmark WHERE title=?",
                new String[] { title });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * where is spliced into the SQL text, and args bind to its ? placeholders; for example "title
     * IN (?, ?)" takes two args. count(*) always yields one row, so moveToFirst needs no check.
     */
    private static int count(String where, String... args) {
        Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery("SELECT count(*) FROM bookmark WHERE " + where, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void foldersAddFromTheWebToolbarHistoryAndNavigationSearchOpenEditMoveQuickDialAndDelete() throws Exception {
        MxBrowserActivity browser = AppDriver.start(PAGE);
        AppDriver.menu(browser, "Bookmarks");
        mScreen = AppDriver.next(browser, BookmarkActivity.class);

        mScreen.findViewById(R.id.bm_newfolder).performClick();
        AppDriver.settle();
        assertFalse(mScreen.findViewById(R.id.bm_url_edit).isShown());
        // Saving the first folder shows the "Saved" toast and a News row, whose "(0)" counts its
        // entries.
        save("News", null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertNotNull(row("News"));
        assertNotNull(AppDriver.findText(mScreen.getWindow().getDecorView(), "(0)"));
        // A second folder with the same title is refused with a toast and leaves the form open.
        // Cancel is pressed to get back, and the count confirms that only one News row exists.
        mScreen.findViewById(R.id.bm_newfolder).performClick();
        AppDriver.settle();
        save("News", null);
        assertEquals("A folder of this name exists already", ShadowToast.getTextOfLatestToast());
        mScreen.findViewById(R.id.bm_cancel).performClick();
        AppDriver.settle();
        assertEquals(1, count("title=?", "News"));

        // the web page's toolbar button adds the page
        addFromToolbar(browser, "Example news", "News");
        // The toolbar path takes the url from the current page, so only a title and a folder are
        // entered. News then reads "(1)".
        assertEquals(PAGE, url("Example news"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppDriver.findText(mScreen.getWindow().getDecorView(), "(1)"));
        // Inside News the bookmark appears both by its title and by its address.
        tap("News");
        assertNotNull(row("Example news"));
        assertNotNull(row(PAGE));

        // Returning to the top level hides the bookmark again. The search field is found from the
        // title view's root. "exam" matches the bookmark inside News but not the News folder
        // itself, and clearing the text restores the normal list.
        mScreen.findViewById(R.id.tb_btn_return).performClick();
        AppDriver.settle();
        assertNull(row("Example news"));
        EditText search = AppDriver.find(mScreen.findViewById(R.id.title).getRootView(), com.mx.braretro.MxEditText.class)
                .getEditText();
        search.setText("exam");
        AppDriver.settle();
        assertNotNull(row("Example news"));
        assertNull(row("News"));
        search.setText("");
        AppDriver.settle();

        tap("News");
        // Editing through the context menu renames the bookmark and moves it to "Bookmarks", which
        // the parent=0 query shows is the top level. The renamed row therefore leaves News.
        AppDriver.contextMenu(mScreen, row("Example news"), "Edit");
        save("Example", "Bookmarks");
        assertNull(row("Example"));
        mScreen.findViewById(R.id.tb_btn_return).performClick();
        AppDriver.settle();
        assertNotNull(row("Example"));
        assertEquals(1, count("title=? AND parent=0", "Example"));

        // Adding to quick dial stores the bookmark's title in the quickdial table under the same
        // url.
        AppDriver.contextMenu(mScreen, row("Example"), "Add to quick dial");
        Cursor dial = BrowserDatabase.getInstance().getUserDb().rawQuery("SELECT title FROM quickdial WHERE url=?",
                new String[] { PAGE });
        assertTrue(dial.moveToFirst());
        assertEquals("Example", dial.getString(0));
        dial.close();

        // Tapping a bookmark starts an intent for its url and finishes the bookmark screen.
        tap("Example");
        Intent open = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(PAGE, open.getDataString());
        assertTrue(mScreen.isFinishing());

        // With two Example rows, Delete removes one. Adding the same page again is refused as a
        // duplicate. Deleting News then takes the remaining Example with it, so neither title is
        // left.
        addFromToolbar(browser, "Example", "News");
        AppDriver.contextMenu(mScreen, row("Example"), "Delete");
        assertNull(row("Example"));
        assertEquals(1, count("title=?", "Example"));
        addFromToolbar(browser, "Example", "News");
        assertEquals("This bookmark exists already", ShadowToast.getTextOfLatestToast());
        mScreen.findViewById(R.id.bm_cancel).performClick();
        AppDriver.settle();
        AppDriver.contextMenu(mScreen, row("News"), "Delete");
        assertNull(row("News"));
        assertEquals(0, count("title IN (?, ?)", "News", "Example"));

        // from the history list and from the navigation page
        AppDriver.typeAddress(browser, SPORT);
        // SPORT's load is simulated by calling the shadow WebView's client callbacks in start,
        // title, finish order, so the visit shows up in History.
        WebView page = AppDriver.find(browser.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageStarted(page, SPORT, null);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, page.getTitle());
        shadowOf(page).getWebViewClient().onPageFinished(page, SPORT);
        AppDriver.settle();
        AppDriver.menu(browser, "History");
        // Long-pressing the history row and picking "Add bookmark" opens the form with SPORT
        // already as its address, so only a title is typed.
        AppDriver.longPress(AppDriver.findText(AppDriver.find(browser.getWindow().getDecorView(), ListView.class), SPORT));
        AppDriver.pick("Add bookmark");
        mScreen = AppDriver.next(browser, BookmarkActivity.class);
        save("Sport", null);
        assertEquals(SPORT, url("Sport"));
        AppDriver.typeAddress(browser, "mx://nav");
        AppDriver.tap(browser.getWindow().getDecorView(), "News");
        AppDriver.findText(browser.getWindow().getDecorView(), "World News").performLongClick();
        AppDriver.pick("Add bookmark");
        mScreen = AppDriver.next(browser, BookmarkActivity.class);
        save("World News", null);
        assertEquals("http://news.example/", url("World News"));
    }

    /**
     * Index 4 of the toolbar is the button that adds the current page. Afterwards mScreen points
     * at the newly opened form.
     */
    private void addFromToolbar(MxBrowserActivity browser, String title, String folder) {
        ((MxToolBar) browser.findViewById(R.id.mx_tool_bar)).getChildAt(4).performClick();
        mScreen = AppDriver.next(browser, BookmarkActivity.class);
        save(title, folder);
    }
}
