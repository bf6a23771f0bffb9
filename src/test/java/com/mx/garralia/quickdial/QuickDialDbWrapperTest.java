/*
 * Checks that QuickDialDbWrapper.addQuickDial rejects a second entry with a URL already stored.
 * The first call returns true and shows the success toast. The second call, with another title,
 * returns false and shows the already-exists toast. The table then holds one row with the first
 * title.
 */
package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickDialDbWrapperTest {
    @Test
    public void addingAUrlTwiceKeepsOneEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // addQuickDial reports the result both through its return value and through a toast, and
        // both are checked.
        assertTrue(QuickDialDbWrapper.addQuickDial(app, "Maps", "http://maps.example/"));
        assertEquals(app.getString(com.mx.garralia.app.plurk.R.string.quick_dial_add_success),
                ShadowToast.getTextOfLatestToast());

        // The URL alone decides the duplicate: a different title does not make the entry new.
        assertFalse(QuickDialDbWrapper.addQuickDial(app, "Maps again", "http://maps.example/"));
        assertEquals(app.getString(com.mx.garralia.app.plurk.R.string.quick_dial_url_had_exist),
                ShadowToast.getTextOfLatestToast());

        Cursor c = QuickDialDbWrapper.getQuickDial();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored title stays the first one, "Maps", so the refused call changed nothing.
        assertEquals("Maps", c.getString(c.getColumnIndexOrThrow("title")));
        c.close();
        // user entries are not the server-seeded kind whose icons are fetched
        assertEquals(0, QuickDialDbWrapper.queryDuickDialItemCount(1));
    }
}
