/*
 * Inserts two statistics rows, reads them back with their columns, then deletes all rows and
 * checks that the table is empty.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsDbWrapperTest {

    @Test
    public void rowsAreKeptInTheCommonDatabaseUntilDeleted() {
        // Taken before the inserts, so it is a lower bound for the time column the wrapper stores.
        long before = System.currentTimeMillis();
        StatisticsDbWrapper.insert(1, "", 0, ",,1");
        StatisticsDbWrapper.insert(0, "001", 1, "News,http://news.example/,1");

        Cursor c = StatisticsDbWrapper.getAllEntries();
        try {
            // The count of 2 requires the table to hold no rows before this test.
            assertEquals(2, c.getCount());
            // Position 1 is expected to be the second insert, which relies on getAllEntries
            // returning rows in insertion order.
            c.moveToPosition(1);
            assertTrue(c.getLong(c.getColumnIndex("time")) >= before);
            assertEquals(0, c.getInt(c.getColumnIndex("login_state")));
            assertEquals("001", c.getString(c.getColumnIndex("type_name")));
            assertEquals(1, c.getInt(c.getColumnIndex("type_action")));
            assertEquals("News,http://news.example/,1", c.getString(c.getColumnIndex("data")));
        } finally {
            c.close();
        }

        // After this call a fresh cursor must report no rows, so deletion reaches both inserted
        // rows.
        StatisticsDbWrapper.deleteAllEntries();
        c = StatisticsDbWrapper.getAllEntries();
        assertEquals(0, c.getCount());
        c.close();
    }
}
