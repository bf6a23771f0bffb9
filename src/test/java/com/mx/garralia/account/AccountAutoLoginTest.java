/*
 * Checks that an account saved for automatic login before the app starts is logged in during
 * start-up. The SignedInBefore application seeds AccountManager with a saved user and its
 * auto-login record, then hands over to the normal start-up. The test then checks the per-user
 * database name, a session recorded in AccountStub, the verified flag, and the name and sync
 * status shown in AccountActivity.
 */
package com.mx.garralia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.AppDriver;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowser;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AccountStub;

/**
 * The qualifiers fix the screen at 360 by 640 dp and medium density, so layouts and found views
 * are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = AccountAutoLoginTest.SignedInBefore.class)
public class AccountAutoLoginTest {

    /** The app as a session that logged in and ended left it: the account remembered for automatic login. */
    public static class SignedInBefore extends MxBrowser {
        @Override
        public void onCreate() {
            AccountManager accounts = AccountManager.instance();
            accounts.init(this);
            User alice = new User("1001", "alice@example.com", "wonderland", "mxbrowser_USER1001.db", "", "Alice",
                    "http://my.vendor-one.example/avatar/alice.png", "2024-05-02 09:30:00", "320", "5", "12");
            // The user is added only so saveUsersData has something to write; clearing the list
            // afterwards means start-up must load the account from what was saved, not find it
            // already in memory.
            accounts.getAllUsers().add(alice);
            accounts.saveUsersData();
            accounts.saveAutoLoginUserInfo(alice);
            accounts.getAllUsers().clear();
            // The parent start-up runs last, so it sees the saved users and the auto-login record
            // written above.
            super.onCreate();
        }
    }

    @Test
    public void theRememberedAccountLogsInAtStartUp() throws Exception {
        MxBrowserActivity browser = AppDriver.start(null);
        assertEquals("mxbrowser_USER1001.db", BrowserDatabase.getInstance().getUserDbName());
        assertTrue(AccountStub.SESSIONS.containsKey("1001"));
        assertTrue(AccountManager.HAS_VERIFIED);

        AppDriver.menu(browser, "Account");
        AccountActivity account = AppDriver.next(browser, AccountActivity.class);
        assertTrue(AppDriver.texts(account).contains("Alice"));
        String sync = ((android.widget.TextView) account.findViewById(R.id.account_fav_sync_status)).getText().toString();
        // The full status text is the failure message; only its ending is checked, so any prefix
        // before "Result: Synced" is allowed.
        assertTrue(sync, sync.endsWith("Result: Synced"));
    }
}
