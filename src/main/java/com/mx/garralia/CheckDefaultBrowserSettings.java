/*
 * Finds out whether a plain web link resolves to this package. If it does not, a dialog asks the
 * user to make this app the handler. On agreement, MxBrowserActivity is registered as the
 * preferred activity for http and https links over every current handler.
 * clearDefaultBrowserSettings removes every preference this package holds. The dialog's answers
 * are saved through BrowserSettings.
 */
package com.mx.garralia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;

import com.mx.garralia.app.plurk.R;

import java.util.List;

/**
 * Makes this app the default handler of web links, or stops it being one.
 */
public final class CheckDefaultBrowserSettings {

    private CheckDefaultBrowserSettings() {
    }

    private static Intent viewIntent() {
        // A bare http link in the BROWSABLE category stands for any web link when asking which app
        // would handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    private static boolean isDefaultBrowser(Context context) {
        // Resolves the way a launch would, so when several apps match and none is preferred the
        // result is the system chooser, and this check fails.
        ResolveInfo info = context.getPackageManager().resolveActivity(viewIntent(),
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * When another app opens web links, asks whether this one should. The box lets the user stop
     * the question at start.
     */
    public static void checkDefaultBrowserSettings(final Activity activity, final BrowserSettings settings) {
        if (isDefaultBrowser(activity)) {
            return;
        }
        final CheckBox always = new CheckBox(activity);
        always.setText(R.string.pref_default_browser_always_check);
        always.setChecked(settings.isAlwaysCheck());
        // Both buttons save the box's state, but only the positive button marks default_browser
        // and registers the preference.
        new AlertDialog.Builder(activity).setIcon(R.drawable.icon).setTitle(R.string.pref_default_browser_setting)
                .setMessage(R.string.pref_default_browser_setting_summary).setView(always)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setPreferenceValues("default_browser_always_check", always.isChecked());
                        settings.setPreferenceValues("default_browser", true);
                        setDefaultBrowserSettings(activity);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setPreferenceValues("default_browser_always_check", always.isChecked());
                    }
                }).show();
    }

    /**
     * Prefers this app's browser activity for http and https links over every other handler.
     */
    @SuppressWarnings("deprecation")
    public static void setDefaultBrowserSettings(Context context) {
        PackageManager pm = context.getPackageManager();
        // Every activity that can take a web link now; addPreferredActivity takes this set as the
        // handlers the preference is chosen over.
        List<ResolveInfo> handlers = pm.queryIntentActivities(viewIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        ComponentName[] set = new ComponentName[handlers.size()];
        int match = 0;
        for (int i = 0; i < set.length; i++) {
            ResolveInfo ri = handlers.get(i);
            set[i] = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            // Keeps the highest match quality among those handlers and passes it as the match
            // value of the new filters.
            match = Math.max(match, ri.match);
        }
        ComponentName mine = new ComponentName(context, MxBrowserActivity.class);
        // One preference for each scheme, each with the DEFAULT category as well, so that launches
        // resolved with MATCH_DEFAULT_ONLY find it.
        for (String scheme : new String[] { "http", "https" }) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            pm.addPreferredActivity(filter, match, set, mine);
        }
    }

    @SuppressWarnings("deprecation")
    public static void clearDefaultBrowserSettings(Context context) {
        // Removes every preferred activity of this package, not only the ones set above.
        context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
    }
}
