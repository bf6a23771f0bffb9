/*
 * Resolves drawables, strings, dimensions and colors from a skin package whose name is stored in
 * the default shared preferences, falling back to the application's own resources. Each lookup
 * reads the package name and turns it into a Context through getSkinContext. It then maps the
 * local resource id to the id with the same name and type in that package, and uses the local id
 * when no match exists. One shared instance holds the Context set by setupSkinResource, which must
 * be called before any lookup, plus a list of packages that failed to load.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.mx.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SkinResource {
	private static final String LOGTAG = "SkinResource";
	public static final String SKIN_BROADCAST = "skin_broadcast";
	public static final String DEFAULT_SKIN_NAME = "default_skin_name";
	private Context mContext;
	/**
	 * Holds packages whose context could not be created; lookups for them go straight to the app
	 * context until markAsAvailable removes them.
	 */
	private List<String> mNotFoundPackage = new ArrayList<String>();
	private static SkinResource skinResource = null;

	private SkinResource() {
	}

	/**
	 * Creates the shared instance on the first call; mContext stays null until setupSkinResource
	 * is called.
	 */
	public static SkinResource getInstance() {
		if (skinResource == null) {
			skinResource = new SkinResource();
		}
		return skinResource;
	}

	public void setupSkinResource(Context context) {
		mContext = context;
	}

	public Context getActivity() {
		return mContext;
	}

	public String getString(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getString(packageName, resid);
	}

	public void markAsAvailable(String pkgname) {
		Iterator<String> it = mNotFoundPackage.iterator();
		while (it.hasNext()) {
			String notFound = it.next();
			if (notFound.equals(pkgname)) {
				it.remove();
			}
		}
	}

	/**
	 * Returns true when the package is in the not-found list, not when it is available.
	 */
	public boolean hasIt(String pkgname) {
		boolean found = false;
		for (String notFound : mNotFoundPackage) {
			if (notFound.equals(pkgname)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private Context getSkinContext(String packageName) {
		Context skinContext;
		// The app's own package needs no package context, and getSkinResourceId then keeps ids
		// unchanged because the two contexts are the same object.
		if (packageName.equals(mContext.getPackageName())) {
			skinContext = mContext;
		} else
			try {
				if (hasIt(packageName)) {
					skinContext = mContext;
					Log.w(LOGTAG, "not found packatge:" + packageName
							+ "use defualt package");
				}
				else
					skinContext = mContext.createPackageContext(packageName,
							Context.CONTEXT_IGNORE_SECURITY
									| Context.CONTEXT_INCLUDE_CODE);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(LOGTAG, "not found packatge:" + packageName);
				// Recording the package stops later lookups from repeating the failing
				// createPackageContext call.
				if (!hasIt(packageName)) {
					mNotFoundPackage.add(packageName);
				}
				skinContext = mContext;
			}
		return skinContext;
	}

	/**
	 * Unlike the typed getters, this returns 0 with no fallback when the skin lacks the resource.
	 */
	public int getSkinResourceId(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		Context context = getSkinContext(packageName);
		return getSkinResourceId(context, resid);
	}
	
	public Resources getSkinResources() {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		Context context = getSkinContext(packageName);
		return context.getResources();
		
	}

	/**
	 * Maps a local resource id to the resource of the same name and type in
	 * the skin package.
	 */
	private int getSkinResourceId(Context skinContext, int localResId) {
		int resid = localResId;
		// Ids are compared by context identity, and only a foreign package context triggers the
		// name lookup. For example, local drawable tb_bg becomes getIdentifier("tb_bg",
		// "drawable", skinPackage), which returns 0 if the skin has no such entry.
		if (skinContext != mContext) {
			String resName = mContext.getResources().getResourceEntryName(
					localResId);
			String resType = mContext.getResources().getResourceTypeName(
					localResId);
			resid = skinContext.getResources()
					.getIdentifier(resName, resType,
							skinContext.getPackageName());

		}
		return resid;

	}

	public String getString(String packageName, int resid) {
		String string = null;
		Context context = getSkinContext(packageName);
		int id = getSkinResourceId(context, resid);
		// getIdentifier gives 0 for a missing name, so this branch uses the original id in the app
		// context.
		if (id <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName
					+ "use default context");
			string = mContext.getString(resid);
		} else {
			string = context.getString(id);
		}
		return string;
	}

	public Drawable getDrawable(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getDrawable(packageName, resid);
	}

	public Drawable getDrawable(String packageName, int resid) {
		Drawable drawable = null;
		Context context = getSkinContext(packageName);
		int id = getSkinResourceId(context, resid);
		if (id <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName
					+ "use default context");
			drawable = mContext.getResources().getDrawable(resid);
		} else {
			drawable = context.getResources().getDrawable(id);
		}
		return drawable;

	}

	public int getDimensionPixelSize(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getDimensionPixelSize(packageName, resid);
	}

	public int getDimensionPixelSize(String packageName, int resid) {
		int size;
		Context context = getSkinContext(packageName);
		int id = getSkinResourceId(context, resid);
		if (id <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName
					+ "use default context");
			size = mContext.getResources().getDimensionPixelSize(resid);
		} else {
			size = context.getResources().getDimensionPixelSize(id);
		}
		return size;

	}

	public int getColor(int resid) {
		String packageName = getDefaultSkinPackageName(DEFAULT_SKIN_NAME);
		return getColor(packageName, resid);
	}

	public int getColor(String packageName, int resid) {
		int color;
		Context context = getSkinContext(packageName);
		int id = getSkinResourceId(context, resid);
		if (id <= 0) {
			Log.w(LOGTAG, "not found resource id in package:" + packageName
					+ "use default context");
			color = mContext.getResources().getColor(resid);
		} else {
			color = context.getResources().getColor(id);
		}
		return color;

	}

	private String getDefaultSkinPackageName(String key) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// With no stored value, the app's own package acts as the skin, so every lookup uses local
		// resources.
		return preferences.getString(key, mContext.getPackageName());
	}

}
