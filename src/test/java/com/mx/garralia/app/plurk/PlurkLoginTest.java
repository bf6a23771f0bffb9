/*
 * Starts with no stored login, so the login page shows, then taps Sign in three times: with only a
 * user name, with a wrong password and with the right one. Each of the first two leaves a failure
 * toast and keeps the login page. The third opens the timeline with amy's plurks and name, and
 * keeps the name and password in the "plurk" preferences.
 */
package com.mx.garralia.app.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the login page; an empty field and a wrong password are refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlurkLoginTest {

    @Test
    public void signsInFromTheLoginPageAndKeepsTheLogin() throws Exception {
        MxBrowserActivity activity = PlurkDriver.start(null);
        EditText user = (EditText) activity.findViewById(R.id.plurk_login_uname);
        EditText password = (EditText) activity.findViewById(R.id.plurk_login_pwd);

        user.setText("amy");
        PlurkDriver.tap("Sign in");
        assertEquals("empty password", activity.getString(R.string.plurk_login_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull("still on the login page", AppDriver.find(activity.getWindow().getDecorView(),
                MxPlurkLoginClientView.class));

        password.setText("ben-pass");
        PlurkDriver.tap("Sign in");
        // Two toasts so far, one for each refusal, so the wrong password also reached a refusal
        // and did not pass silently.
        assertEquals("wrong password", 2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.plurk_login_failed), ShadowToast.getTextOfLatestToast());

        password.setText("amy-pass");
        PlurkDriver.tap("Sign in");
        assertNotNull("the timeline", AppDriver.find(activity.getWindow().getDecorView(), MxPlurkHomeClientView.class));
        assertNotNull(PlurkDriver.find("Which tea goes with rainy afternoons?"));
        assertNotNull(PlurkDriver.find("Amy"));
        // Reads the kept login straight from the preferences, not only through Configuration, so
        // the stored values themselves are checked.
        SharedPreferences stored = activity.getSharedPreferences("plurk", Context.MODE_PRIVATE);
        assertEquals("amy", stored.getString("uname", null));
        assertEquals("amy-pass", stored.getString("pwd", null));
        assertTrue(Configuration.getInstance(activity).hasLogined());
    }
}
