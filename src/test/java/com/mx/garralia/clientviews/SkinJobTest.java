package com.mx.garralia.clientviews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import stubs.UpdateStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SkinJobTest {

    private static final String GREEN = "com.mx.garralia.skin.green";

    private MxBrowserActivity mActivity;
    private ListView mList;

    private View row(String name) {
        for (int i = 0; i < mList.getChildCount(); i++) {
            if (AppDriver.findText(mList.getChildAt(i), name) != null) {
                return mList.getChildAt(i);
            }
        }
        throw new AssertionError("no skin " + name + " in " + AppDriver.texts(mList));
    }

    private void tap(String name) {
        View row = row(name);
        mList.performItemClick(row, mList.indexOfChild(row), 0);
        AppDriver.settle();
    }

    private int status(String name) {
        return shadowOf(((ImageView) row(name).findViewById(R.id.skin_status)).getDrawable()).getCreatedFromResId();
    }

    /** The resource the skin's icon came from; -1 for a picture from elsewhere. */
    private int icon(String name) {
        return shadowOf(((ImageView) row(name).findViewById(R.id.skin_icon)).getDrawable()).getCreatedFromResId();
    }

    private String skin() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity).getString("default_skin_name", null);
    }

    @Test
    public void skinsAreListedDownloadedAndApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // /data/data/<package> and /sdcard are the app's private and external storage on a device;
        // here they would be the host's, shared by every test JVM.
        MxBrowserProperties.MX_SKIN_DIR = new File(app.getFilesDir(), "Skin").getPath() + "/";
        new File(MxBrowserProperties.MX_SKIN_DIR).mkdirs();
        mActivity = AppDriver.start(null);
        MxBrowserProperties.MX_DOWNLOADS_DIR = new File(Environment.getExternalStorageDirectory(), "MxBrowser/Downloads")
                .getPath() + "/";

        // the main menu's skins item: the list from the downloaded skin.xml plus the installed skins
        AppDriver.menu(mActivity, mActivity.getString(R.string.menu_switch_skin));
        mList = AppDriver.find(mActivity.getWindow().getDecorView(), ListView.class);
        assertEquals(Arrays.asList("Green", "v1.0", "2.11 kB", "Blue", "v2.0", "0 B"), AppDriver.texts(mList));
        assertEquals(R.drawable.m_menu_download, status("Green"));
        assertEquals(R.drawable.ctr_radio_bg_checked, status("Blue"));
        // the green skin's icon came from the stand-in and is kept in the skin directory
        assertTrue(UpdateStub.SERVED.contains("/mxbrowser/skins/green.png"));
        assertTrue(new File(MxBrowserProperties.MX_SKIN_DIR, GREEN + ".png").isFile());
        assertEquals(-1, icon("Green"));
        assertEquals(R.drawable.skin_icon_blue, icon("Blue"));

        // a skin not installed is downloaded and handed to the package installer
        tap("Green");
        assertEquals(mActivity.getString(R.string.skin_download_tip), ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(StubServer.DATA, "updates/skins/green.apk").toPath()),
                Files.readAllBytes(apk.toPath()));

        // the installer installs it: the new skin is applied and every skinned view redraws
        Drawable toolbarBefore = mActivity.findViewById(R.id.mx_tool_bar).getBackground();
        PackageInfo pkg = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_META_DATA);
        shadowOf(app.getPackageManager()).installPackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GREEN)));
        AppDriver.settle();
        assertEquals(GREEN, skin());
        assertEquals(R.drawable.ctr_radio_bg_checked, status("Green"));
        assertEquals(R.drawable.ctr_radio_bg_unchecked, status("Blue"));
        assertNotSame(toolbarBefore, mActivity.findViewById(R.id.mx_tool_bar).getBackground());

        // tapping an installed skin applies it
        tap("Blue");
        assertEquals(mActivity.getPackageName(), skin());
        assertEquals(R.drawable.ctr_radio_bg_checked, status("Blue"));

        // the context menu: none for the built-in skin; uninstall and update for an installed one
        AppDriver.longPress(row("Blue"));
        assertTrue(AppDriver.menuItems().isEmpty());
        shadowOf(app).getLatestPopupWindow().dismiss(); // a tap outside the empty menu
        AppDriver.longPress(row("Green"));
        assertEquals(Arrays.asList("Uninstall", "Update"), AppDriver.menuItems());
        AppDriver.pick("Uninstall");
        Intent uninstall = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + GREEN, uninstall.getDataString());
        AppDriver.longPress(row("Green"));
        AppDriver.pick("Update");
        assertEquals(2, Collections.frequency(UpdateStub.SERVED, "/mxbrowser/skins/green.apk"));
        assertEquals(install.getData(), shadowOf(mActivity).getNextStartedActivity().getData());

        // a skin the downloaded list names without an icon is listed with the default icon
        File list = new File(MxBrowserProperties.getInstance().getResourceFileName("skin"));
        String xml = new String(Files.readAllBytes(list.toPath()), "UTF-8");
        Files.write(list.toPath(), xml.replace("</skins>", "<item title=\"Red\" package=\"com.mx.garralia.skin.red\""
                + " url=\"http://updates.example/mxbrowser/skins/red.apk\" pkgsize=\"0\" vcode=\"1\" vname=\"1.0\" />\n</skins>")
                .getBytes("UTF-8"));
        AppDriver.typeAddress(mActivity, "mx://nav");
        AppDriver.menu(mActivity, mActivity.getString(R.string.menu_switch_skin));
        mList = AppDriver.find(mActivity.getWindow().getDecorView(), ListView.class);
        assertEquals(R.drawable.m_menu_download, status("Red"));
        assertEquals(R.drawable.skin_icon_default, icon("Red"));
    }
}
