package com.mx.garralia.app.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.MxBrowserActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TaskManagerJobTest {

    /**
     * Builds a process entry named after its package, with that package as its only package-list
     * entry.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        return new ActivityManager.RunningAppProcessInfo(name, pid, new String[] { name });
    }

    @Test
    public void runningAppsAndTheirOperations() throws Exception {
        // another app is installed and running beside the browser
        Application app = RuntimeEnvironment.getApplication();
        // nonLocalizedLabel lets the package manager return "Notes" as the label without any
        // string resource.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(notes);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName(), 100), process(notes.packageName, 200)));

        MxBrowserActivity activity = AppDriver.start(null);
        AppDriver.typeAddress(activity, "mx://task");
        ListView list = AppDriver.find(activity.getWindow().getDecorView(), ListView.class);
        // Each process gives two texts, its label and its size, and both sizes read 0 B here.
        assertEquals(Arrays.asList("Browser", "0 B", "Notes", "0 B"), AppDriver.texts(list));

        // a tap offers the operations: cancel does nothing, details opens the app's settings
        View row = AppDriver.findText(list, "Notes");
        AppDriver.tap(list, "Notes");
        AppDriver.pick("Cancel");
        // Cancel starts nothing, so no next started activity is recorded.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppDriver.tap(list, "Notes");
        AppDriver.pick("Details");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Details, and Uninstall below, both address the app through a package: URI.
        assertEquals("package:com.example.notes", details.getDataString());
        AppDriver.tap(list, "Notes");
        AppDriver.pick("Stop");
        // Stop is checked through the shadow's record of the package last asked to be killed in
        // the background.
        assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());

        // the same operations from the long-press menu
        AppDriver.contextMenu(activity, row, "Uninstall");
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }
}
