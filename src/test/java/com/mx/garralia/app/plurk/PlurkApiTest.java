package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.jplurk.Qualifier;
import com.mx.braretro.BroadcastDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** PlurkApi and PlurkUtils against the Plurk stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlurkApiTest {

    private Context c;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        c = RuntimeEnvironment.getApplication();
        BroadcastDispatcher.getInstance().setup(c); // the Application's part
    }

    @After
    public void tearDown() {
        Configuration.getInstance(c).destroy(); // leaves the dispatcher without receivers of this app
    }

    /** Start-up login with the stored credentials: the timeline when they hold, else the login screen. */
    @Test
    public void startUpLoginOpensTimelineOnlyWithRightPassword() {
        Configuration.getInstance(c).saveLoginInfo("amy", "not-her-password");
        assertEquals("mx://plurk?action=login&status=failed", PlurkUtils.login(c));

        Configuration.getInstance(c).saveLoginInfo("amy", "amy-pass");
        assertEquals("mx://plurk?action=load&status=remote&id=3101", PlurkUtils.login(c));
        assertEquals(3101, Constant.OWN_INFO.getId());
    }

    /** Deleting an own plurk succeeds once; a refused delete reports failure. */
    @Test
    public void deleteReportsWhetherTheServerDeleted() {
        PlurkApi api = PlurkApi.getInstance(c);
        api.login("amy", "amy-pass");
        String id = String.valueOf(api.plurkAdd("short-lived", Qualifier.SAYS).getPlurkId());

        assertTrue(api.plurkDelete(id));
        assertFalse(api.plurkDelete(id));
    }
}
