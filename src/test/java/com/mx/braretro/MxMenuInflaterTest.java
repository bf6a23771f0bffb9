/*
 * Checks that MxMenuInflater fills an MxContextMenu from the history context-menu XML, and that
 * the shown menu sends a row click back through onContextMenuItemClick. The menu is built on the
 * content frame of a plain activity, filled, shown, and then driven through the ListView found in
 * its root view.
 */
package com.mx.braretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mx.garralia.app.plurk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MxMenuInflaterTest {

    @Test
    public void historyMenuIsFilledFromXmlAndItsClickReportsTheItemId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        final List<MxMenuItem> clicked = new ArrayList<MxMenuItem>();
        // The anonymous subclass records each clicked item so the test can read which one the menu
        // reported.
        MxContextMenu menu = new MxContextMenu(frame, null) {
            @Override
            protected void onContextMenuItemClick(MxMenuItem item) {
                clicked.add(item);
            }
        };

        new MxMenuInflater(activity).inflate(R.xml.history_contextmenu, menu);

        // Positions follow the XML order: index 0 is the open-in-new-tab entry and index 3 is the
        // delete entry.
        assertEquals(R.id.open_new_tab_in_url, menu.getItemAt(0).getCommandId());
        assertEquals("Open in new tab", menu.getItemAt(0).getTitle().toString());
        assertEquals(R.id.history_delete, menu.getItemAt(3).getCommandId());
        assertEquals("Delete", menu.getItemById(R.id.history_delete).getTitle().toString());

        menu.showMenu(Gravity.TOP | Gravity.LEFT, 0, 0);
        // Runs any work showMenu queued on the main looper before the menu is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isShowing());
        // The list is reached through the first item's root view, and getRootView needs the cast
        // to MxMenuItemImpl.
        ListView list = (ListView) ((MxMenuItemImpl) menu.getItemAt(0)).getRootView()
                .findViewById(R.id.context_menu_grid_view);
        assertEquals(4, list.getAdapter().getCount());
        // Clicks the third row (position 2, id 2) with a freshly built row view; add_to_bookmark
        // must be the entry there.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        assertEquals(R.id.add_to_bookmark, clicked.get(0).getCommandId());
        assertTrue(!menu.isShowing());
        // After a pick the menu no longer answers the delete id, so the lookup gives null.
        assertNull(menu.getItemById(R.id.history_delete));
    }
}
