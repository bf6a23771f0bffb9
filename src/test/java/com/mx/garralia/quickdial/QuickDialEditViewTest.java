/*
 * Drives QuickDialActivity's form in its two modes and reads the single resulting row with
 * onlyEntry. Started with an empty intent, the form adds a new site. Started with the edit action
 * plus title, url and id extras, it prefills the fields and updates that row. In both cases
 * pressing OK finishes the activity.
 */
package com.mx.garralia.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickDialEditViewTest {

    /**
     * Returns the title and URL of the only quick-dial row, failing if the table holds any other
     * count. The finally block closes the cursor even when the count assertion throws.
     */
    private static String[] onlyEntry() {
        Cursor c = QuickDialDbWrapper.getQuickDial();
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new String[] { c.getString(c.getColumnIndexOrThrow("title")),
                    c.getString(c.getColumnIndexOrThrow("url")) };
        } finally {
            c.close();
        }
    }

    @Test
    public void addCellFormAddsTheSite() {
        // the grid's "add" cell starts the activity with no action or extras
        QuickDialActivity activity = Robolectric.buildActivity(QuickDialActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.qd_title_edit)).setText("News");
        ((EditText) activity.findViewById(R.id.qd_url_edit)).setText("http://news.example/");

        // A valid submission must finish the activity, which the next assertion checks.
        activity.findViewById(R.id.qd_ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals("News|http://news.example/", String.join("|", onlyEntry()));
    }

    @Test
    public void editActionChangesTheGivenSite() {
        // Inserts the row to be edited and keeps its id for the intent, which carries it as an int
        // extra.
        long id = QuickDialDbWrapper.insertQuickDialItem("Old", "http://old.example/", null, null, 0, 1);
        Intent intent = new Intent("com.mx.quickdial.EDIT_QUICKDIAL").putExtra("title", "Old")
                .putExtra("url", "http://old.example/").putExtra("id", (int) id);
        QuickDialActivity activity = Robolectric.buildActivity(QuickDialActivity.class, intent).setup().get();
        EditText title = (EditText) activity.findViewById(R.id.qd_title_edit);
        // The title field is prefilled from the intent's title extra.
        assertEquals("Old", title.getText().toString());
        title.setText("New");

        activity.findViewById(R.id.qd_ok).performClick();

        assertTrue(activity.isFinishing());
        // The row count is still 1 and the URL unchanged, so the edit updated the given row in
        // place instead of adding one.
        assertEquals("New|http://old.example/", String.join("|", onlyEntry()));
    }
}
