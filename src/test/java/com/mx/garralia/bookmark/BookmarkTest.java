/*
 * Checks the Bookmark helpers against the bookmark table without any UI: moving and renaming an
 * item, case-insensitive search across nested folders, and recursive folder deletion. titles
 * drains a cursor into the values of its title column and closes it, so each query result is read
 * only once.
 */
package com.mx.garralia.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    /**
     * Looks up the title column by name, so any projection that includes it works. The finally
     * block closes the cursor even if that lookup throws.
     */
    private static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        } finally {
            c.close();
        }
        return titles;
    }

    @Test
    public void addedBookmarkMovesToAnotherFolder() {
        // Parent 0 is the top level throughout, and the assert requires that neither add returns
        // -1.
        long folder = Bookmark.addBookmarkFolder("News", 0);
        long item = Bookmark.addBookmark("Weather", "http://weather.example/", 0);
        assertTrue(folder != -1 && item != -1);

        // After the move and rename, the top level holds only the folder, whether read with
        // getChildren or getChildFolders.
        Bookmark.updateBookmark(item, folder, "Weather today", null, null);

        assertEquals(List.of("News"), titles(Bookmark.getChildren(0)));
        assertEquals(List.of("News"), titles(Bookmark.getChildFolders(0)));
        Cursor c = Bookmark.getChildren(folder);
        assertTrue(c.moveToFirst());
        assertEquals("Weather today", c.getString(c.getColumnIndexOrThrow("title")));
        // a null url leaves the address as it was
        assertEquals("http://weather.example/", c.getString(c.getColumnIndexOrThrow("url")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("type")));
        c.close();
    }

    @Test
    public void searchFindsTitlesAndUrlsInEveryFolder() {
        long folder = Bookmark.addBookmarkFolder("Travel", 0);
        long sub = Bookmark.addBookmarkFolder("Trains", folder);
        Bookmark.addBookmark("Timetable", "http://rail.example/times", sub);
        Bookmark.addBookmark("Rail fares", "http://fares.example/", 0);
        Bookmark.addBookmark("Maps", "http://maps.example/", folder);

        // "RAIL" matches Timetable through its url and Rail fares through its title, including a
        // row two folders deep. Trains and Maps contain no match.
        List<String> found = titles(Bookmark.searchBookmark("RAIL"));
        assertEquals(2, found.size());
        assertTrue(found.containsAll(List.of("Timetable", "Rail fares")));
        // LIKE wildcards in the text are matched as themselves
        assertTrue(titles(Bookmark.searchBookmark("%")).isEmpty());
    }

    @Test
    public void deletingAFolderDeletesEverythingBelowIt() {
        long folder = Bookmark.addBookmarkFolder("Old", 0);
        long sub = Bookmark.addBookmarkFolder("Older", folder);
        long deep = Bookmark.addBookmark("Deep", "http://deep.example/", sub);
        Bookmark.addBookmark("Shallow", "http://shallow.example/", folder);
        Bookmark.addBookmark("Kept", "http://kept.example/", 0);

        // Deleting Old also removes Older, Deep and Shallow. getBookmark finding no row for Deep's
        // id shows that the grandchild itself was removed.
        Bookmark.deleteFolder(folder);

        assertEquals(List.of("Kept"), titles(Bookmark.getChildren(0)));
        assertTrue(titles(Bookmark.getChildren(sub)).isEmpty());
        Cursor c = Bookmark.getBookmark(deep);
        assertFalse(c.moveToFirst());
        c.close();
    }
}
