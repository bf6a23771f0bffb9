/*
 * Opens the navigation page and checks its channels, which come from the feed fetched at startup
 * and not from the bundled copy. Clicking a channel title toggles its sites open and closed, and
 * the title's arrow changes to match. A site's long-press menu adds it to quick dial, shares it,
 * or opens it in a second tab, and a plain tap opens it in the page's own tab. In between, a tab's
 * long press is checked to bring up the tab's own menu, not the site's.
 */
package com.mx.garralia.clientviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.TabPanel;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.quickdial.QuickDialDbWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class NavigationTest {

    @Test
    public void channelsFromTheFeedOpenCloseAndOpenTheirSites() throws Exception {
        // the splash fetched the feed's navigation.xml, which has "Sports" (the bundled copy has not)
        MxBrowserActivity activity = AppDriver.start(null);
        AppDriver.typeAddress(activity, "mx://nav");
        View screen = activity.getWindow().getDecorView();
        TextView news = AppDriver.findText(screen, "News");
        assertNotNull(AppDriver.findText(screen, "Tools"));
        // Sports is a site inside the closed News channel, so its absence shows that channels
        // start collapsed.
        assertFalse(AppDriver.texts(screen).contains("Sports"));
        assertEquals(R.drawable.ic_arrow_right, arrow(news));

        news.performClick();
        List<String> texts = AppDriver.texts(screen);
        assertTrue(texts.containsAll(List.of("World News", "Tech Daily", "Sports")));
        // Weather must stay hidden because only the sites of the opened channel are shown.
        assertFalse(texts.contains("Weather"));
        assertEquals(R.drawable.ic_arrow_left, arrow(news));
        news.performClick();
        assertFalse(AppDriver.texts(screen).contains("Sports"));
        assertEquals(R.drawable.ic_arrow_right, arrow(news));
        // The third click leaves News open so that its sites can be long-pressed below.
        news.performClick();

        AppDriver.findText(screen, "Sports").performLongClick();
        AppDriver.pick(activity.getString(R.string.blank_page_add_quick_dial));
        assertTrue(QuickDialDbWrapper.isExistQuickDialItem("http://sports.example/"));

        AppDriver.findText(screen, "World News").performLongClick();
        AppDriver.pick(activity.getString(R.string.blank_page_share));
        // The first intent returned by deliver is the share chooser; the intent it wraps carries
        // the site's title as subject and its address as text.
        Intent share = AppDriver.deliver(activity).get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("World News", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://news.example/", share.getStringExtra(Intent.EXTRA_TEXT));
        // the tab's menu after a cell's menu is the tab's own
        TabPanel tabs = AppDriver.find(screen, TabPanel.class);
        tabs.getTab(0).performLongClick();
        AppDriver.pick(activity.getString(R.string.contextmenu_share_page));
        share = AppDriver.deliver(activity).get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the tab's own page address, which shows the menu came from the tab
        // and not from the site pressed before.
        assertEquals("mx://nav", share.getStringExtra(Intent.EXTRA_TEXT));

        AppDriver.findText(screen, "Sports").performLongClick();
        AppDriver.pick(activity.getString(R.string.contextmenu_wap_open));
        AppDriver.deliver(activity);
        AddressPanel address = AppDriver.find(screen, AddressPanel.class);
        assertEquals(2, tabs.getTabCount());
        // This menu item opens the site in a second tab, with a gateway parameter appended to its
        // address.
        assertNotNull(AppDriver.findText(address, "http://sports.example/&_gate_=_mygate_"));

        // a tap opens the site in the tab of the page
        tabs.setCurrentTab(0);
        // Settling after the tab switch lets the navigation page show again before its sites are
        // searched.
        AppDriver.settle();
        AppDriver.findText(screen, "Tech Daily").performClick();
        AppDriver.deliver(activity);
        assertEquals(2, tabs.getTabCount());
        // The count stays at two and the current index at 0, so the tap loaded the site in the
        // navigation page's own tab.
        assertEquals(0, tabs.getCurTabIndex());
        assertNotNull(AppDriver.findText(address, "http://tech.example/"));
    }

    private static int arrow(TextView title) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the arrow at the
        // end; the shadow reports the resource it was made from.
        return shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId();
    }
}
