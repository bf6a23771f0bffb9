package com.mx.garralia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.mx.garralia.AppDriver;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AccountJobTest {

    private AccountActivity mScreen;

    private void login(String name, String password) {
        ((EditText) mScreen.findViewById(R.id.account_login_username_edit)).setText(name);
        ((EditText) mScreen.findViewById(R.id.account_login_password_edit)).setText(password);
        mScreen.findViewById(R.id.account_login_btn).performClick();
        AppDriver.settle();
    }

    private boolean shows(String text) {
        return AppDriver.texts(mScreen).contains(text);
    }

    private void logout(boolean forget) {
        mScreen.findViewById(R.id.account_logout_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(forget);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** What the name box offers once "ali" is typed. */
    private String offered() {
        AutoCompleteTextView name = (AutoCompleteTextView) mScreen.findViewById(R.id.account_login_username_edit);
        name.requestFocus();
        name.setText("ali");
        AppDriver.settle();
        ListAdapter names = name.getAdapter();
        return names.getCount() == 0 ? null : String.valueOf(names.getItem(0));
    }

    private String pageOpenedBy(int button) {
        mScreen.findViewById(button).performClick();
        Intent page = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), page.getComponent().getClassName());
        return page.getDataString();
    }

    @Test
    public void logInSeeTheProfileLogOutAndOpenTheAccountPages() throws Exception {
        MxBrowserActivity browser = AppDriver.start(null);
        AppDriver.menu(browser, "Account");
        mScreen = AppDriver.next(browser, AccountActivity.class);

        login("", "");
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
        login("alice", "wonderland");
        assertEquals("The user name is an email address", ShadowToast.getTextOfLatestToast());
        login("alice@example.com", "wonderlend");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Log in"));
        assertEquals("mxbrowser_default.db", BrowserDatabase.getInstance().getUserDbName());
        assertEquals("http://passport.browser-vendor.example/new/recover.html", pageOpenedBy(R.id.account_forget_pwd_btn));
        assertEquals("http://my.browser-vendor.example/wap/reg.html", pageOpenedBy(R.id.account_register_btn));

        login("alice@example.com", "wonderland");
        assertTrue(shows("Alice"));
        assertTrue(shows("Points: 5(12h)"));
        assertTrue(shows("Credits: 320"));
        assertEquals("mxbrowser_USER1001.db", BrowserDatabase.getInstance().getUserDbName());
        assertNotNull(shadowOf(((android.widget.ImageView) mScreen.findViewById(R.id.account_head_icon)).getDrawable()));
        assertEquals("http://passport.browser-vendor.example", pageOpenedBy(R.id.account_modify_btn));
        JSONObject report = AccountStub.REPORTS.get(0);
        assertEquals("1001", report.getString("user_id"));
        assertEquals(0, report.getInt("status"));

        logout(false);
        assertTrue(shows("Log in"));
        assertEquals("mxbrowser_default.db", BrowserDatabase.getInstance().getUserDbName());
        assertEquals("alice@example.com", offered());
        ((EditText) mScreen.findViewById(R.id.account_login_username_edit)).setText("alice@example.com");
        assertEquals("wonderland", ((EditText) mScreen.findViewById(R.id.account_login_password_edit)).getText().toString());

        login("alice@example.com", "wonderland");
        logout(true);
        assertNull(offered());
    }
}
