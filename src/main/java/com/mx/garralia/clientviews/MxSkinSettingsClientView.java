/*
 * Builds a settings list of browser skins by merging an XML skin catalog (the downloaded file, or
 * the bundled raw resource as fallback) with installed packages that declare MX_BROWSER_SKIN
 * meta-data, and lets the user select, download, update or uninstall one. The constructor calls
 * getSkinListView, which runs initData to fill mDownloadSkin through MySkinHandler and then builds
 * mSkins for the adapter. The chosen skin's package name lives in the "default_skin_name"
 * preference, and a "skin_broadcast" intent announces each change. Package add and remove
 * broadcasts edit mSkins in place. Remote icons are fetched by IconGetter, cached weakly in
 * IconHolder, and a handler message refreshes the list on the handler's thread.
 */
package com.mx.garralia.clientviews;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.SkinResource;
import com.mx.utils.AppUtils;
import com.mx.utils.HttpUtils;
import com.mx.utils.ImageUtils;
import com.mx.utils.Log;
import com.mx.utils.Utils;
import com.mx.veldavex.XmlHandlerBase;
import com.mx.veldavex.XmlParser;
import com.mx.calsato.MxTaskDefine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself for package broadcasts in the constructor and unregisters in destory, so those
 * two calls bracket the view's life.
 */
public class MxSkinSettingsClientView extends MxBrowserClientView implements
		BroadcastDispatcher.BroadcastListener {
	
	private static final String LOGTAG = "MxSkinSettings";

	MxListView skinListView;
	BaseAdapter skinAdapter = null;
	
	/**
	 * Rows shown by the adapter: catalog-only skins first, then installed skins, rebuilt from
	 * scratch by initData.
	 */
	ArrayList<Skin> mSkins;
	/**
	 * Catalog entries appended by MySkinHandler during parsing; used afterwards as a lookup for
	 * download URLs, sizes, versions and icon URLs by package name.
	 */
	ArrayList<Skin> mDownloadSkin = new ArrayList<Skin>();
	
	/**
	 * Set when the context menu is built and read when one of its items is clicked.
	 */
	Skin mCurrentTouchSkin;
	
	private static final int MSG_UPDATE_SKIN_ICON = 1;
	
	/**
	 * Bound to the thread that constructs the view, so notifyDataSetChanged runs there even though
	 * IconGetter sends the message from its background task.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_UPDATE_SKIN_ICON){
				skinAdapter.notifyDataSetChanged();
			}
		}
	};
	
	public MxSkinSettingsClientView(MxActivity context, BrowserClientViewListener listener) {
		super(context, listener);
		// The "package" scheme is required because package broadcasts carry a package: data URI,
		// and a filter without a data scheme would not match them.
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		BroadcastDispatcher.getInstance().registerBroadcastListener(filter,
				this);
		
		// Both must exist before getSkinListView runs, since initData queues skins into
		// mIconGetter and the adapter reads icons from mIconHolder.
		mIconHolder = new IconHolder();
		mIconGetter = new IconGetter(mHandler);
		skinListView = getSkinListView();
		skinListView.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {

			@Override
			public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The tag is the Skin stored by the adapter's getView.
				Skin so = (Skin) info.targetView.getTag();
				mCurrentTouchSkin = so;
				Log.e(LOGTAG, "skinname=" + so.mPackageName);

				// Only installed third-party skins get the uninstall/update menu
				if (info.id != AdapterView.INVALID_POSITION && 
						!so.mPackageName.equals(getActivity().getPackageName())
						&& !so.mNeedsDownload) {
					// Returning true even when nothing is inflated leaves an empty menu for
					// invalid rows, the host package and download-only entries.
					MxMenuInflater inflater = new MxMenuInflater(getContext());
					inflater.inflate(R.xml.skin_contextmenu, menu);
				}
				
				return true;
			}

			@Override
			public void onMxMenuItemClick(MxMenuItem item,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Skin so = (Skin) info.targetView.getTag();
				Log.e(LOGTAG, "skinname2=" + so.mPackageName + ",mCurrentTouchSkin="+mCurrentTouchSkin.mPackageName);
				if(mCurrentTouchSkin == null){
					return;
				}
				
				switch(item.getCommandId()) {
				case R.id.skin_uninstall:
				  	// Hands removal to the system uninstaller; the resulting removal comes back
				  	// through onReceiveAction, which updates the list.
				  	Uri packageURI = Uri.parse("package:"+mCurrentTouchSkin.mPackageName); 
			        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI); 
			        getActivity().startActivity(uninstallIntent); 
					break;
				case R.id.skin_update:
					// Update uses the same download path; mSkinUrl comes from the catalog via
					// initInstalledSkin and is null when the package has no catalog entry.
					downloadSkin(mCurrentTouchSkin);
					break;
				}
			}

		});

		addView(skinListView);
		
		// Started once, after initData has queued every http icon, so the task iterates the
		// complete queue.
		MxTaskManager.getInstance().executeTask(mIconGetter);
	}

	@Override
	public void destory() {
		super.destory();
		// Pairs with the registration in the constructor.
		BroadcastDispatcher.getInstance().unRegisterListener(this);
	}

	@Override
	protected void doLoadUrl(String url) {
	}

	/**
	 * Order matters: the catalog is parsed first because getSkinPkg compares installed versions
	 * against mDownloadSkin. Any parse or resource failure is logged and mSkins keeps whatever was
	 * added before it.
	 */
	private void initData() {

		mSkins = new ArrayList<Skin>();
		try {
			XmlParser parser = XmlParser.getInstance();
			MySkinHandler handler = new MySkinHandler("skins");
			parser.addHandler(handler);

			
			// Cleared before parsing so a rebuild does not append the catalog twice.
			mDownloadSkin.clear();  
			// Prefer the downloaded skin list, fall back to the bundled one
			try{
				// Any exception here, including a missing file, switches to the bundled
				// R.raw.skins; an exception from that fallback reaches the outer catches and
				// leaves mSkins empty.
				File skin = new File(MxBrowserProperties.getInstance().getResourceFileName("skin"));
				FileInputStream skinIn = new FileInputStream(skin);
				try {
					parser.parse(skinIn);
				} finally {
					skinIn.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
				InputStream rawIn = getActivity().getResources().openRawResource(R.raw.skins);
				try {
					parser.parse(rawIn);
				} finally {
					rawIn.close();
				}
			}

			ArrayList<Skin> existSkin = getSkinPkg();

			// The host package name is both the default and the reset value for the selected skin.
			String skinValue = getPreferenceStringValue(getActivity(), "default_skin_name", getActivity().getPackageName());

			Skin default_skin = getSkinFromList(skinValue, existSkin);
			// A stored skin that is no longer installed is reset to the host package. An installed
			// one that SkinResource already knows is marked available, and the preference is reset
			// to the host package as well.
			if(default_skin == null){
				setPreferenceStringValue(getContext(), "default_skin_name", getActivity().getPackageName());
			}else{
				if(SkinResource.getInstance().hasIt(skinValue)){
					SkinResource.getInstance().markAsAvailable(skinValue);
					setPreferenceStringValue(getContext(), "default_skin_name", getActivity().getPackageName());
				}
			}

			for (Skin so : mDownloadSkin) {
				if (!existSkin.contains(so)) {
					so.mNeedsDownload = true;
					Skin s = new Skin(so);
					mSkins.add(s);
					
					s.mIconUrl = getIconPath(s.mPackageName);
					if(s.mIconUrl != null && s.mIconUrl.startsWith("http://")){
						mIconGetter.addSkin(s);
					}
				}
			}

			for (Skin so : existSkin) {
				mSkins.add(so);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call runs initData again, so mSkins is rebuilt and a new adapter replaces the old one.
	 */
	public MxListView getSkinListView() {

		MxListView skinSettings = new MxListView(getContext());
		initData();
		// getItem and getItemId return constants, so callers go through mSkins.get(position) or
		// the row's tag instead.
		skinAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mSkins.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater layoutInflater = getActivity()
						.getLayoutInflater();
				View v;
				// Recycled rows are reused, so every field below is set or cleared on each call to
				// avoid stale values.
				if (convertView != null) {
					v = convertView;
				} else {
					v = layoutInflater.inflate(R.layout.skin_list_item, parent,
							false);
				}
				v.setBackgroundDrawable(getSkinResource().getDrawable(
						R.drawable.bm_bookmark_bg));
				Skin so = mSkins.get(position);
				TextView tv = (TextView) v.findViewById(R.id.skin_name);
				tv.setText(so.mDisplayName);
				
				TextView pkgSize = (TextView)v.findViewById(R.id.skin_pkgsize);
				if(so.mPkgSize != null){
					// The catalog's pkgsize must be a decimal integer because Long.valueOf parses
					// it here.
					pkgSize.setText(Utils.getSizeString(v.getContext(), Long.valueOf(so.mPkgSize)));
				}else{
					pkgSize.setText(null);
				}
				
				TextView ver = (TextView)v.findViewById(R.id.skin_version);
				if(so.mVersionName != null){
					ver.setText("v"+so.mVersionName);
				}else{
					ver.setText(null);
				}
				// The update label replaces the version text; for example, an installed "v1.0"
				// skin with a newer catalog vcode shows has_update instead.
				if(so.mHasNewVersion){
					ver.setText(getActivity().getString(R.string.has_update));
				}

				ImageView skin_status = (ImageView) v
						.findViewById(R.id.skin_status);
				
				// Status priority: the selected skin shows checked, then download-pending rows
				// show the download icon, then others show unchecked. An installed skin with a
				// newer catalog version has mNeedsDownload set, so it shows the download icon
				// unless selected.
				String skinValue = getPreferenceStringValue(getActivity(), "default_skin_name", getActivity().getPackageName());
				if (so.mPackageName.equals(skinValue)) {
					skin_status
							.setImageResource(R.drawable.ctr_radio_bg_checked);
				}else if(so.mNeedsDownload){
					skin_status.setImageResource(R.drawable.m_menu_download);
				} else {
					skin_status
							.setImageResource(R.drawable.ctr_radio_bg_unchecked);
				}

				ImageView iconView = (ImageView) v.findViewById(R.id.skin_icon);
				// The host package always uses a built-in icon; other rows go through mIconHolder,
				// which may decode a file or load a package icon on this thread, and use a default
				// icon when none is found.
				if(getActivity().getPackageName().equals(so.mPackageName)){
					iconView.setImageResource(R.drawable.skin_icon_blue);
				}else{
					Bitmap icon = mIconHolder.getIcon(so.mPackageName);
					if(icon != null){
						iconView.setImageBitmap(icon);
					}else{
						iconView.setImageResource(R.drawable.skin_icon_default);
					}
				}

				// Read back by both context menu callbacks.
				v.setTag(so);
				return v;
			}
		};
		skinSettings.setAdapter(skinAdapter);
		skinSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Skin so = mSkins.get(position);
				// Installed skins with a newer catalog version also have mNeedsDownload set, so
				// clicking them downloads the update instead of switching.
				if(!so.mNeedsDownload){
					changeLocalSkin(so);
				}else{
					downloadSkin(so);
				}
			}

		});
		skinSettings.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		skinSettings.setItemsCanFocus(false);
		return skinSettings;
	}

	/**
	 * Runs the download on a plain thread, then opens the saved APK with a VIEW intent of the
	 * package-archive type so the system installer takes over. Errors are only logged.
	 */
	private void downloadSkin(final Skin so){
		showToastMessage(getActivity().getString(R.string.skin_download_tip));
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					String path = MxBrowserProperties.MX_DOWNLOADS_DIR + so.mPackageName + ".apk";
					// Canonical path check: a package name such as "../x" resolves outside
					// MX_DOWNLOADS_DIR and is rejected before any download.
					if (!isInDirectory(MxBrowserProperties.MX_DOWNLOADS_DIR, new File(path))) {
						throw new IOException("Invalid skin package name: " + so.mPackageName);
					}
					HttpUtils.downloadFile(so.mSkinUrl, path);
					
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(intent);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		};
		t.start();
	}
	
	/**
	 * Writes and broadcasts only when the selection actually changes, so clicking the current skin
	 * does nothing.
	 */
	private void changeLocalSkin(Skin so) {
		String skinValue = getPreferenceStringValue(getActivity(), "default_skin_name", getActivity().getPackageName());
		if (!so.mPackageName.equals(skinValue)) {
			setPreferenceStringValue(getContext(), "default_skin_name", so.mPackageName);
			Intent i = new Intent("skin_broadcast");
			getActivity().sendBroadcast(i);
		}
	}

	/**
	 * Reads from the default shared preferences of the given context.
	 */
	public String getPreferenceStringValue(Context context, String key,
			String defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(key, defValue);
	}

	/**
	 * Stores a string value in the default shared preferences.
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 */
	public void setPreferenceStringValue(Context context, String key,
			String defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a read right after this call sees the new value.
		preferences.edit().putString(key, defValue).commit();
	}

	/**
	 * Scans every installed application, including those flagged uninstalled. An app qualifies
	 * when it has meta-data and either declares MX_BROWSER_SKIN with any value or is the host
	 * package, so the host appears only if it has some meta-data. A Skin is added even when
	 * getPackageInfo fails.
	 */
	private ArrayList<Skin> getSkinPkg() {
		ArrayList<Skin> soList = new ArrayList<Skin>();
		List<ApplicationInfo> appInfos = getActivity().getPackageManager()
				.getInstalledApplications(
						PackageManager.GET_UNINSTALLED_PACKAGES
								| PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : appInfos) {
			if (appInfo.metaData != null) {
				String packageName = appInfo.packageName;
				String metaValue = appInfo.metaData
						.getString("MX_BROWSER_SKIN");
				if (metaValue != null
						|| packageName.equals(getActivity().getPackageName())) {

					Skin s = new Skin();
					try {
						PackageInfo pkg = getActivity().getPackageManager()
								.getPackageInfo(appInfo.packageName,
										PackageManager.GET_UNINSTALLED_PACKAGES);
						initInstalledSkin(s, pkg);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					soList.add(s);
				}
			}
		}
		return soList;
	}

	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			Log.e(LOGTAG, intent.getDataString() + " added");
			// The data string has the form "package:<name>"; dropping its 8-character prefix
			// leaves the name, e.g. "package:com.a.b" gives "com.a.b".
			String pkgname = intent.getDataString().substring(8);
			Skin skin = new Skin();
			// A newly installed skin either turns an existing download row into an installed row
			// or is appended, and is then selected immediately.
			if(isSkinPkg(pkgname, skin)){
				Skin s = getSkinFromList(pkgname, mSkins);
				if (s != null) {
					s.mIconUrl = "pkg://"+pkgname+".png";
					s.mNeedsDownload = false;
				} else {
					mSkins.add(skin);
				}
				
				changeLocalSkin(s != null ? s : skin);
			}
			
			if(SkinResource.getInstance().hasIt(pkgname)){
				SkinResource.getInstance().markAsAvailable(pkgname);
				setPreferenceStringValue(getContext(), "default_skin_name", getActivity().getPackageName());
			}

		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			Log.e(LOGTAG, intent.getDataString() + " removed");

			String pkgname = intent.getDataString().substring(8);

			// If the removed package was selected, the selection falls back to the host package
			// with a broadcast. If the catalog lists it, the row turns back into a download row;
			// otherwise the row is dropped.
			Skin s = getSkinFromList(pkgname, mSkins);
			if (s != null) {
				String skinValue = getPreferenceStringValue(getActivity(), "default_skin_name", getActivity().getPackageName());
				if (s.mPackageName.equals(skinValue)) {

					setPreferenceStringValue(getContext(), "default_skin_name",
							getActivity().getPackageName());

					Intent i = new Intent("skin_broadcast");
					getActivity().sendBroadcast(i);
				}
				
				Skin s2 = getSkinFromList(pkgname, mDownloadSkin);
				if(s2 != null){
					s.mIconUrl = getIconPath(pkgname);
					s.mNeedsDownload = true;
					s.mSkinUrl = s2.mSkinUrl;
					Log.e(LOGTAG, "skin url : "+s.mSkinUrl);
				}else{
					mSkins.remove(mSkins.indexOf(s));
				}
			}

		}
		// Refreshes the list after every broadcast, including ones for packages that are not
		// skins.
		skinAdapter.notifyDataSetChanged();

		Log.e(LOGTAG, "received action : " + intent.getAction());

	}

	/**
	 * Stricter than getSkinPkg: the MX_BROWSER_SKIN value must equal the package's own name.
	 * initIfIsSkin is filled only on a match, and only when it is non-null.
	 */
	private boolean isSkinPkg(String pkgName, Skin initIfIsSkin) {
		try {
			ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES
					| PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				String metaValue = appInfo.metaData
						.getString("MX_BROWSER_SKIN");
				if(metaValue != null && appInfo.packageName.equals(metaValue)){
					if(initIfIsSkin != null){
						
						PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(pkgName, 
								PackageManager.GET_UNINSTALLED_PACKAGES);
						
						initInstalledSkin(initIfIsSkin, pkgInfo);
					}
					
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Resets every field from the package info, then overlays catalog data. Example: installed
	 * versionCode 3 and catalog vcode 5 sets mHasNewVersion and mNeedsDownload and takes the
	 * catalog icon URL. A catalog vcode that failed to parse is -1 and never triggers an update.
	 */
	private void initInstalledSkin(Skin initIfIsSkin, PackageInfo pkgInfo){
		initIfIsSkin.mVersionCode = pkgInfo.versionCode;
		initIfIsSkin.mVersionName = pkgInfo.versionName;
		initIfIsSkin.mDisplayName = SkinResource.getInstance().getString(pkgInfo.packageName, R.string.skin_name);
		initIfIsSkin.mPackageName = pkgInfo.applicationInfo.packageName;
		initIfIsSkin.mNeedsDownload = false;
		initIfIsSkin.mHasNewVersion = false;
		initIfIsSkin.mIconUrl = "pkg://"+initIfIsSkin.mPackageName;
		initIfIsSkin.mPkgSize = null;
		initIfIsSkin.mSkinUrl = null;
		
		// check version
		Skin tmp = getSkinFromList(initIfIsSkin.mPackageName, mDownloadSkin);
		if (tmp != null) {
			initIfIsSkin.mPkgSize = tmp.mPkgSize;
			initIfIsSkin.mSkinUrl = tmp.mSkinUrl;
			if (tmp.mVersionCode > initIfIsSkin.mVersionCode) {
				initIfIsSkin.mHasNewVersion = true;
				initIfIsSkin.mNeedsDownload = true;
				initIfIsSkin.mIconUrl = tmp.mIconUrl;
			}
		}
	}

	/**
	 * Linear search that returns the first match by package name, or null when none matches or the
	 * list is empty.
	 */
	private Skin getSkinFromList(String pkgname, ArrayList<Skin> list){
		final int num = list.size();

		Skin ret = null;
		Skin s;
		String name = null;
		for (int j = 0; j < num; j++) {
			s = list.get(j);
			name = s.mPackageName;
			if (name.equals(pkgname)) {
				ret = s;
				break;
			}
		}
		
		return ret;
	}
	
	private Bitmap getIconBitmap(String pkgname) {
		Bitmap icon = null;
		String path = getSkinFromList(pkgname, mSkins).mIconUrl;
		if(path == null){
			icon = null;
		}else if(path.startsWith("local://")){
			icon = BitmapFactory.decodeFile(path.substring(8));
		}else if(path.startsWith("pkg://")){
			PackageManager pm = getActivity().getPackageManager();
			try {
				icon = ImageUtils.drawableToBitmap(pm.getApplicationIcon(pkgname));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return icon;
	}
	
	private String getIconPath(String pkgname) {
		String path = MxBrowserProperties.MX_SKIN_DIR + pkgname + ".png";
		File file = new File(path);
		if (!file.exists() || !isInDirectory(MxBrowserProperties.MX_SKIN_DIR, file)) {
			// Try the alternate skin directory
			String dir;
			if(path.startsWith("/sdcard/")){
				dir = "/data/data/" + getActivity().getPackageName() 
						+ "/files/Skin/";
			}else{
				dir = "/sdcard/MxBrowser/Data/Skin/";
			}
			path = dir + pkgname + ".png";
			file = new File(path);
			if (!file.exists() || !isInDirectory(dir, file)) {
				// Fall back to the icon url from the skin list
				Skin s = getSkinFromList(pkgname, mDownloadSkin);
				if(s!=null){
					path = s.mIconUrl;
				}else{
					path = null;
				}
			}else{
				path = "local://"+path;
			}
		}else{
			path = "local://" + path;
		}
		
		return path;
	}
	
	/**
	 * Both paths are canonicalized, and a trailing separator is added so that, for example, base
	 * "/a/Skin/" rejects "/a/SkinX/p.png". Any IOException counts as outside.
	 */
	private static boolean isInDirectory(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Holds one row's data; two Skins are equal when their package names match, which drives
	 * contains and indexOf on the skin lists.
	 */
	class Skin{
		String mDisplayName;
		String mPackageName;
		String mSkinUrl;
		String mIconUrl;
		String mPkgSize;
		String mVersionName;
		int mVersionCode;
		boolean mHasNewVersion = false;
		boolean mNeedsDownload = false;
		
		public Skin(){
		}
		
		/**
		 * Copies every field, so later changes to the copy do not touch the catalog entry.
		 */
		public Skin(Skin s){
			mDisplayName = s.mDisplayName;
			mPackageName = s.mPackageName;
			mSkinUrl = s.mSkinUrl;
			mIconUrl = s.mIconUrl;
			mPkgSize = s.mPkgSize;
			mVersionName = s.mVersionName;
			mVersionCode = s.mVersionCode;
			mNeedsDownload = s.mNeedsDownload;
			mHasNewVersion = s.mHasNewVersion;
		}
		
		public Skin(String displayName, String packageName){
			mDisplayName = displayName;
			mPackageName = packageName;
		}
		
		public Skin(String displayName, String packageName, String skinUrl, 
				String iconUrl, String pkgSize, String vname, int vcode){
			mDisplayName = displayName;
			mPackageName = packageName;
			mSkinUrl = skinUrl;
			mIconUrl = iconUrl;
			mPkgSize = pkgSize;
			mVersionName = vname;
			mVersionCode = vcode;
		}
		
		@Override
		public boolean equals(Object o) {
			Skin so = (Skin)o;
			return so.mPackageName.equals(mPackageName);
		}
	}

	/**
	 * Its fields are overwritten for each item element, so only the latest item's attributes
	 * remain after parsing. Each item is appended to mDownloadSkin, and a missing or non-numeric
	 * vcode becomes -1.
	 */
	class MySkinHandler extends XmlHandlerBase {
		String name = "";
		String url = "";
		String packageName = "";
		String vname = "";
		String vcode = "";
		String iconUrl = "";
		String pkgSize = "";

		protected MySkinHandler(String tagName) {
			super(tagName);
		}

		@Override
		public void doParse(XmlPullParser xmlpull, int eventCode) {
			if (eventCode == XmlPullParser.START_TAG) {
				if (xmlpull.getName().equals("item")) {
					this.name = xmlpull.getAttributeValue("", "title");
					this.url = xmlpull.getAttributeValue("", "url");
					this.packageName = xmlpull.getAttributeValue("", "package");
					this.iconUrl = xmlpull.getAttributeValue("", "iconurl");
					this.pkgSize = xmlpull.getAttributeValue("", "pkgsize");
					this.vcode = xmlpull.getAttributeValue("", "vcode");
					this.vname = xmlpull.getAttributeValue("", "vname");
					
					int version_code = -1;
					try{
						version_code = Integer.valueOf(vcode);
					}catch (Exception e) {
						e.printStackTrace();
					}
					Skin s = new Skin(name, packageName, url, iconUrl, pkgSize, vname, version_code);
					mDownloadSkin.add(s);
				}
			}
		}

	}
	
	IconHolder mIconHolder;
	
	/**
	 * Synchronized because IconGetter adds icons from its background task while getView reads on
	 * the UI thread. Misses are not cached, so a package with no icon is looked up again on every
	 * call.
	 */
	private class IconHolder{
		private ArrayList<Icon> mIcons = new ArrayList<Icon>();
		
		public synchronized Bitmap getIcon(String pkgName){
			Bitmap b = null;
			for(Icon i : mIcons){
				if(i.mPkgName.equals(pkgName)){
					b = i.getIcon();
					if(b == null){
						Bitmap bitmap = getIconBitmap(pkgName);
						i.setIcon(bitmap);
						b = i.getIcon();
					}
					return b;
				}
			}
			
			b = getIconBitmap(pkgName);
			if(b != null){
				addIcon(pkgName, b);
			}else{
				b = null;
			}
			
			return b;
		}
		
		public synchronized void addIcon(String pkgName, Bitmap icon){
			Icon ic = new Icon(pkgName, icon);
			mIcons.add(ic);
		}
	}
	
	private class Icon{
		public String mPkgName;
		/**
		 * A weak reference lets the bitmap be collected; IconHolder reloads it through
		 * getIconBitmap when it comes back null.
		 */
		WeakReference<Bitmap> mIconWeakRef;

		public Icon(String pkgName, Bitmap icon){
			mPkgName = pkgName;
			mIconWeakRef = new WeakReference<Bitmap>(icon);
		}
		
		public Bitmap getIcon(){
			return mIconWeakRef.get();
		}
		
		public void setIcon(Bitmap icon){
			mIconWeakRef = new WeakReference<Bitmap>(icon);
		}
	}
	
	IconGetter mIconGetter;

	private class IconGetter extends MxAsyncTaskRequest{

		private ArrayList<Skin> mNoIconSkins = new ArrayList<Skin>();
		
		public IconGetter(Handler handler) {
			super(handler, MxTaskDefine.GET_SKIN_ICON_REQUEST);
		}

		public void addSkin(Skin skin){
			mNoIconSkins.add(skin);
		}
		
		@Override
		protected void doTaskInBackground() {
			// The queued Skins are the same objects held in mSkins, so the mIconUrl change is
			// visible to getIconBitmap.
			for(Skin s : mNoIconSkins){
				try {
					Drawable dw = AppUtils.loadDrawable(s.mIconUrl);
					if(dw != null){
						Bitmap i = ImageUtils.drawableToBitmap(dw);
						mIconHolder.addIcon(s.mPackageName, i);
						File f = new File(MxBrowserProperties.MX_SKIN_DIR + s.mPackageName+".png");
						if (isInDirectory(MxBrowserProperties.MX_SKIN_DIR, f)) {
							ImageUtils.saveBitmap(f, i);
							s.mIconUrl = "local://" + f.getPath();
						}
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UPDATE_SKIN_ICON;
						mHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@Override
	public String getTitle() {
		// Returns the localized menu_switch_skin string from the activity's resources.
		return getActivity().getString(R.string.menu_switch_skin);
	}		
	
}
