package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.jplurk.Qualifier;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A start with a stored login signs in by itself and lands on the timeline; offline, the
 * Plurk page shows the timeline kept from the last load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkStartSignedInTest {

    @Test
    public void signsInByItselfAndShowsTheKeptTimelineOffline() throws Exception {
        PlurkDriver.storeLogin("amy", "amy-pass");
        MxBrowserActivity activity = PlurkDriver.start(null);
        Object timeline = activity.getViewManager().getActiveClientView();
        assertEquals(MxPlurkHomeClientView.class, timeline.getClass());
        assertNotNull(PlurkDriver.find("Which tea goes with rainy afternoons?"));
        assertEquals(3101, Constant.OWN_INFO.getId());

        PlurkDriver.otherUser("ben", "ben-pass").plurkAdd("Tram strike tomorrow", Qualifier.SAYS);
        PlurkDriver.goOffline();
        PlurkDriver.tap("Profile");
        assertEquals(MxPlurkUserClientView.class, activity.getViewManager().getActiveClientView().getClass());
        PlurkDriver.toolbar(2); // home: the Plurk page again
        Object kept = activity.getViewManager().getActiveClientView();
        assertEquals(MxPlurkHomeClientView.class, kept.getClass());
        assertNotSame(timeline, kept);

        assertNotNull(PlurkDriver.find("Which tea goes with rainy afternoons?"));
        assertNotNull(PlurkDriver.find("Dinner at mine on Friday, friends only"));
        assertEquals("display name", "Ben", PlurkDriver.text(PlurkDriver.row("Photos from the harbour walk"), R.id.plurk_uname));
        assertNull("only what was kept", PlurkDriver.find("Tram strike tomorrow"));

        // a later start offline keeps no owner (signing in by itself stores none): a long press on a
        // kept plurk then offers no menu, as a tap on it opens nothing
        Constant.OWN_INFO = null; // what the new process holds
        PlurkDriver.toolbar(2);
        PlurkDriver.longPress("Which tea goes with rainy afternoons?");
        assertNull(PlurkDriver.find(activity.getString(R.string.plurk_mute)));
        // and a tap on its author's picture opens the author's profile page
        PlurkDriver.tap(PlurkDriver.row("Which tea goes with rainy afternoons?").findViewById(R.id.plurk_icon));
        assertEquals(MxPlurkUserClientView.class, activity.getViewManager().getActiveClientView().getClass());
        // whose plurks list, as the timeline, offers no menu and opens nothing without owner
        PlurkDriver.tap(activity.findViewById(R.id.plurk_user_plurks));
        Object plurks = activity.getViewManager().getActiveClientView();
        assertEquals(MxPlurkUserPlurksClientView.class, plurks.getClass());
        PlurkDriver.longPress("Which tea goes with rainy afternoons?");
        assertNull(PlurkDriver.find(activity.getString(R.string.plurk_mute)));
        PlurkDriver.tap("Which tea goes with rainy afternoons?");
        assertSame(plurks, activity.getViewManager().getActiveClientView());
    }
}
