package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What the browser-shell tests do as the user beyond AppDriver: the popup menus (main menu,
 * context menus), the menu key, and the system's part of handing the browser the intents it
 * starts for itself.
 */
final class ShellDriver {

    private ShellDriver() {
    }

    /** The list or grid of the popup menu shown last. */
    static AbsListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup menu", popup);
        if (!popup.isShowing()) {
            return null;
        }
        return AppDriver.find(popup.getContentView(), AbsListView.class);
    }

    /** The texts of the popup menu shown now, or an empty list. */
    static List<String> popupTexts() {
        AbsListView list = popupList();
        return list == null ? java.util.Collections.<String>emptyList() : AppDriver.texts(list);
    }

    /** Taps the cell of the popup menu shown now that has the text. */
    static void pick(String text) {
        AbsListView list = popupList();
        assertNotNull("a popup menu is shown", list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (AppDriver.findText(cell, text) != null) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(cell, pos, list.getItemIdAtPosition(pos));
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + AppDriver.texts(list));
    }

    static void menuKey(MxBrowserActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppDriver.settle();
    }

    /**
     * The browser is single-task: an intent it starts for itself reaches the running activity's
     * onNewIntent. Hands it the one started last and returns it.
     */
    static Intent deliverToBrowser(MxBrowserActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("an intent started", next);
        assertEquals(MxBrowserActivity.class.getName(), next.getComponent().getClassName());
        activity.onNewIntent(next);
        AppDriver.settle();
        return next;
    }
}
