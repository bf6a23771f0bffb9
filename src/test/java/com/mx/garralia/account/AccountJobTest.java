/*
 * Drives the account screen through its widgets: refused, cancelled and successful logins, the
 * profile and avatar, a new avatar from the camera and crop screens, logout with or without
 * forgetting, and the pages the buttons open. Helpers type, click and call AppDriver.settle so
 * queued work finishes before anything is checked. The single test relies on its order, because
 * later checks depend on the accounts remembered by earlier logins and on mScreen pointing at the
 * current screen.
 */
package com.mx.garralia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.mx.garralia.AppDriver;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.ixvenex.CameraActivity;
import com.mx.ixvenex.CropImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.AccountStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AccountJobTest {

    /**
     * The AccountActivity under test. Every helper reads its views, so it must be set before a
     * helper is called and replaced whenever a flow returns a fresh screen.
     */
    private AccountActivity mScreen;

    private void login(String name, String password) {
        ((EditText) mScreen.findViewById(R.id.account_login_username_edit)).setText(name);
        ((EditText) mScreen.findViewById(R.id.account_login_password_edit)).setText(password);
        // The click only starts the login; the caller reads its toast or profile after the settle
        // below.
        mScreen.findViewById(R.id.account_login_btn).performClick();
        AppDriver.settle();
    }

    private boolean shows(String text) {
        return AppDriver.texts(mScreen).contains(text);
    }

    private void logout(boolean forget) {
        mScreen.findViewById(R.id.account_logout_btn).performClick();
        // The confirmation is taken as the latest alert; its CheckBox chooses between forgetting
        // the account (true) and keeping it offered in the name box (false).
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
        // Only the first suggestion is returned, or null when nothing matches "ali"; the test uses
        // null to prove that no alice account is remembered.
        return names.getCount() == 0 ? null : String.valueOf(names.getItem(0));
    }

    private String pageOpenedBy(int button) {
        mScreen.findViewById(button).performClick();
        // This consumes the next started activity, so each call must follow exactly one click that
        // opens a page; the returned data string is the address the browser is asked to load.
        Intent page = shadowOf(mScreen).getNextStartedActivity();
        assertEquals(MxBrowserActivity.class.getName(), page.getComponent().getClassName());
        return page.getDataString();
    }

    @Test
    public void logInSeeTheProfileChangeTheAvatarLogOutAndOpenTheAccountPages() throws Exception {
        // Removing any cached avatar first means the later isFile check proves that this login
        // wrote it.
        new File(AccountManager.AVATARPATH, "USER1001.png").delete();
        MxBrowserActivity browser = AppDriver.start(null);
        AppDriver.menu(browser, "Account");
        mScreen = AppDriver.next(browser, AccountActivity.class);

        // Each refused login answers with its own toast: empty fields first, then a name that is
        // not an email, then a wrong password.
        login("", "");
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
        login("alice", "wonderland");
        assertEquals("The user name is an email address", ShadowToast.getTextOfLatestToast());
        login("alice@example.com", "wonderlend");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Log in"));
        // While nobody is logged in, the default database stays in use; a successful login
        // switches to the user's own file.
        assertEquals("mxbrowser_default.db", BrowserDatabase.getInstance().getUserDbName());
        assertEquals("http://passport.browser-vendor.example/new/recover.html", pageOpenedBy(R.id.account_forget_pwd_btn));
        assertEquals("http://my.browser-vendor.example/wap/reg.html", pageOpenedBy(R.id.account_register_btn));

        // a login given up while it runs leaves the user logged out
        ((EditText) mScreen.findViewById(R.id.account_login_password_edit)).setText("wonderland");
        mScreen.findViewById(R.id.account_login_btn).performClick();
        // The dialog is cancelled before settle, while the login is still running, so the request
        // is abandoned rather than completed.
        ShadowDialog.getLatestDialog().cancel();
        AppDriver.settle();
        assertTrue(shows("Log in"));
        assertEquals("mxbrowser_default.db", BrowserDatabase.getInstance().getUserDbName());

        login("alice@example.com", "wonderland");
        assertTrue(shows("Alice"));
        assertTrue(shows("Points: 5(12h)"));
        assertTrue(shows("Credits: 320"));
        assertEquals("mxbrowser_USER1001.db", BrowserDatabase.getInstance().getUserDbName());
        Bitmap avatar = ((BitmapDrawable) ((ImageView) mScreen.findViewById(R.id.account_head_icon)).getDrawable()).getBitmap();
        // A bitmap created from a stream shows that the avatar was decoded from downloaded data,
        // not taken from a bundled resource.
        assertNotNull("the avatar from the server", shadowOf(avatar).getCreatedFromStream());
        assertTrue(new File(AccountManager.AVATARPATH, "USER1001.png").isFile());
        assertEquals("http://passport.browser-vendor.example", pageOpenedBy(R.id.account_modify_btn));
        // The first recorded report belongs to this login and carries the user id with status 0.
        JSONObject report = AccountStub.REPORTS.get(0);
        assertEquals("1001", report.getString("user_id"));
        assertEquals(0, report.getInt("status"));

        // a new avatar: a picture from the camera, cropped, shown at once, then uploaded and set
        mScreen.findViewById(R.id.account_head_icon).performClick();
        CameraActivity camera = AppDriver.next(mScreen, CameraActivity.class);
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface calls no callbacks on its own, so the test reports creation and a 640
        // by 360 size itself; the camera can then start its preview before the tap takes the
        // picture.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 640, 360);
        preview.performClick();
        AppDriver.settle();
        CropImage crop = AppDriver.next(camera, CropImage.class);
        crop.findViewById(R.id.save).performClick();
        // Saving the crop returns to a new AccountActivity, so mScreen is replaced; views of the
        // old screen would be stale.
        mScreen = AppDriver.next(crop, AccountActivity.class);
        assertEquals("Avatar changed", ShadowToast.getTextOfLatestToast());
        assertEquals("u1001-1.png", AccountStub.AVATARS.get("1001"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) mScreen.findViewById(R.id.account_head_icon)).getDrawable()).getBitmap();
        // The avatar is shown at once from the local file written by the crop, not fetched back
        // after the upload.
        assertEquals("/data/data/com.mx.garralia/files/update.png", shadowOf(shown).getCreatedFromPath());
        assertTrue(new File(AccountManager.AVATARPATH, "USER1001.png").isFile());

        logout(false);
        assertTrue(shows("Log in"));
        assertEquals("mxbrowser_default.db", BrowserDatabase.getInstance().getUserDbName());
        // Logging out without forgetting keeps the name offered, and choosing it fills in the
        // saved password.
        assertEquals("alice@example.com", offered());
        ((EditText) mScreen.findViewById(R.id.account_login_username_edit)).setText("alice@example.com");
        assertEquals("wonderland", ((EditText) mScreen.findViewById(R.id.account_login_password_edit)).getText().toString());

        // a second account is remembered beside the first, and forgetting it leaves the first
        login("bob@example.com", "builder42");
        // Forgetting bob leaves alice offered; forgetting alice as well leaves no suggestion,
        // which offered() reports as null.
        logout(true);
        assertEquals("alice@example.com", offered());
        login("alice@example.com", "wonderland");
        logout(true);
        assertNull(offered());
    }
}
