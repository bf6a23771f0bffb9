/*
 * Opens the client view index and checks that its list holds full class names of client views,
 * leaving out the web page view and the index itself. It then opens the task manager from the
 * list. An index address that names a class which is not a client view must give the web page
 * view.
 */
package com.mx.garralia.clientviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.taskmanager.MxTaskManagerClientView;
import com.mx.garralia.quickdial.MxQuickDialClientView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ViewIndexJobTest {

    @Test
    public void theIndexListsTheClientViewsAndOpensOne() throws Exception {
        MxBrowserActivity activity = AppDriver.start(null);
        View screen = activity.getWindow().getDecorView();
        AppDriver.typeAddress(activity, "mx://views");

        BrowserClientViewIndex index = AppDriver.find(screen, BrowserClientViewIndex.class);
        ListView list = AppDriver.find(index, ListView.class);
        List<String> names = new ArrayList<String>();
        // getItemAtPosition reads the adapter, so the names include items that are not laid out as
        // child views.
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        String taskManager = MxTaskManagerClientView.class.getName();
        assertTrue(names.contains(taskManager));
        assertTrue(names.contains(MxQuickDialClientView.class.getName()));
        assertFalse(names.contains(MxWebClientView.class.getName()));
        assertFalse(names.contains(BrowserClientViewIndex.class.getName()));

        // Scrolling the task manager into view first lets tap find its row among the laid-out
        // children.
        list.setSelection(names.indexOf(taskManager));
        AppDriver.settle();
        AppDriver.tap(list, taskManager);
        // The tap shows a toast with the address it opens: the index address followed by the class
        // name.
        assertEquals("mx://views/" + taskManager, ShadowToast.getTextOfLatestToast());
        AppDriver.deliver(activity);
        // The task manager view is only found after deliver has run.
        assertNotNull(AppDriver.find(screen, MxTaskManagerClientView.class));

        // a class that is no client view gives the web page view
        AppDriver.typeAddress(activity, "mx://views/java.lang.String");
        assertNotNull(AppDriver.find(screen, MxWebClientView.class));
    }
}
