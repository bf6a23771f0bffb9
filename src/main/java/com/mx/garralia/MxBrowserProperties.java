/*
 * Gathers channel, version, device and locale details into static fields once a Context is
 * supplied, then uses them to fill the update and trace URL templates and to pick storage
 * directories. Callers get the shared instance from getInstance() and must call init(Context)
 * before any method that reads mContext. Inside init, initCommonInfo reads the package metadata
 * and preferences first; fillParameters then substitutes those values into CONFIG_URL and
 * DEFAULT_TRACE_URL, and initDir chooses external or internal paths depending on whether external
 * storage is mounted. The help and weather URLs are looked up lazily in default shared
 * preferences, with a language-based default, and cached for the life of the process.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mx.utils.Log;
import com.mx.utils.ReflectionUtils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class MxBrowserProperties {
	public static final String CHANNELKEY = "channelId";
	/**
	 * Stays "UNKNOWN" until init stores the value from preferences or the manifest meta-data.
	 */
	public static String CHANNEL_ID = "UNKNOWN";
	public static int REVISION = 0;
	public static int VERSION_CODE = 0;
	public static String VERSION_NAME;

	public static final String CHANNELIDPREFIX = "max";
	public static final String UNKNOWN = "UNKNOWN";
	public static final String PHONE_MODEL = android.os.Build.MODEL;
	public static final String ANDROID_VERSION = android.os.Build.VERSION.RELEASE;

	/**
	 * The %name% placeholders are replaced in place by initCommonInfo, so after init this field
	 * holds the concrete URL and a second fill finds no placeholders.
	 */
	public static String CONFIG_URL = "http://updates.example/mxbrowser/update.jsp?source_type=plurk&channelid=%channelid%&revision=%revision%&version_code=%version_code%&language=%language%&country=%country%&update_version=1";

	/**
	 * Null means not yet looked up; once set, a later change to the matching preference is not
	 * seen until the process restarts.
	 */
	private static String HELP_URL = null;
	private static String WEATHER_URL = null;
	private static String WEATHER_PARTNER_URL = null;

	public static String IMEI;

	 public static String DEFAULT_FEEDBACK_URL = "http://updates.example/mxbrowser2/feedback.php";
	public static String DEFAULT_TRACE_URL = DEFAULT_FEEDBACK_URL
			+ "?action=bugreport&package_version=%version_code%";

	public static String FILES_DIR = "";
	public static String MX_DATA_DIR = "/sdcard/MxBrowser/Data/";
	public static String MX_SKIN_DIR = "/sdcard/MxBrowser/Data/Skin";

	public static String MX_DOWNLOADS_DIR = "/sdcard/MxBrowser/Downloads/";
	public static String MX_TEMP_DIR = "/sdcard/MxBrowser/Temp/";
	public static String MX_DATA_STATISTICS_DIR = "/sdcard/MxBrowser/Data/Statistic/";

	public static String LANGUAGE_CODE;
	public static String COUNTRY_CODE;
	public final static String UPDATED_RSS = "rss";
	public final static String UPDATED_NAVIGATION = "navigation";
	public final static String UPDATED_TOPSITE = "topsites";
	public final static String UPDATED_SKIN = "skin";
	public final static String UPDATED_QUICKDIAL = "quickdial";
	public final static String UPDATED_RSS_HELP = "rsshelp";
	public final static String UPDATED_APP_LIST = "applist";
	
	

	public boolean enableLogFlag = false;
	/**
	 * Computed when the class loads, by the reflective lookup in getSdkVersion, so no Context is
	 * needed.
	 */
	public final static int SDK_VER = getSdkVersion();
	public final static String SDK_VER_STRING = android.os.Build.VERSION.RELEASE;
	public final static String DEV_MANUFACTURER = getDeviceManufacturer();
	
	public boolean throwExptionFlag = false;
	public boolean enableDebugPanelFlag = false;

	public static String CURRENT_PACKAGE_NAME;
	public static final String DEFAULT_PACKAGE_NAME = "com.mx.garralia";

	private static MxBrowserProperties sProp = null;

	private Context mContext = null;

	/**
	 * Creates the instance on the first call; every later call returns that same object, so flags
	 * set on it stay visible to other callers.
	 */
	public static MxBrowserProperties getInstance() {
		if (sProp == null) {
			sProp = new MxBrowserProperties();
		}
		return sProp;
	}

	public MxBrowserProperties() {
	}

	private static final String LOG = "MxBuild";

	/**
	 * VERSION_CODE is assigned near the end of initCommonInfo, so setup runs only until one call
	 * gets that far with a non-zero version code. If a step throws before that point, the
	 * exception is printed, the fields already set stay as they are, and the next init retries.
	 * The log flag and context are refreshed on every call.
	 */
	public void init(Context context) {

		Log.flag = this.enableLogFlag;
		mContext = context;
		if (MxBrowserProperties.VERSION_CODE == 0) {
			try {
				initCommonInfo();
				initDir();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public String getHelpUrl() {

		// A stored "help" preference wins over the default; the default uses the Chinese page when
		// the JVM default locale's language contains "zh" and the English page otherwise.
		if (HELP_URL == null) {

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this.mContext);

			String defualtUrl = "http://updates.example/mxbrowser/help/help_en.html";
			if (getSysLanguage().contains("zh")) {
				defualtUrl = "http://updates.example/mxbrowser/help/help_zh.html";
			}

			HELP_URL = sp.getString("help", defualtUrl);
		}

		return HELP_URL;
	}

	public String getWeatherUrl() {
		if (WEATHER_URL == null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this.mContext);
			String defualtUrl = "http://updates.example/mxbrowser/weather_en";
			if (getSysLanguage().contains("zh")) {
				defualtUrl = "http://updates.example/mxbrowser/weather_zh";
			}

			WEATHER_URL = sp.getString("weather", defualtUrl);
		}
		return WEATHER_URL;
	}
	
	public String getWeatherPartnerUrl() {
		if (WEATHER_PARTNER_URL == null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this.mContext);
			String defualtUrl = "http://partner.mojichina.com/weather/partner/GetWeather?PartnerID=YOUR_PARTNER_ID&PartnerPass=YOUR_PARTNER_PASS&CityID=";
			WEATHER_PARTNER_URL = sp.getString("weatherpartner", defualtUrl);
		}
		return WEATHER_PARTNER_URL;
	}


	/**
	 * Each replaceAll treats its first argument as a regex. Once the known placeholders are
	 * filled, any remaining "=%word%" is replaced by a full-width equals sign, which also drops
	 * the "=" itself. Example: with CHANNEL_ID "abc" and REVISION 5,
	 * "channelid=%channelid%&revision=%revision%&x=%foo%" becomes "channelid=abc&revision=5&x＝". A
	 * null LANGUAGE_CODE becomes the text "null".
	 */
	public String fillParameters(String source) {
		return source.replaceAll("%channelid%", CHANNEL_ID)
				.replaceAll("%revision%", REVISION + "")
				.replaceAll("%version_code%", VERSION_CODE + "")
				.replaceAll("%language%", LANGUAGE_CODE + "")
				.replaceAll("%country%", COUNTRY_CODE)
				.replaceAll("=%[\\w]+%", "＝");
	}

	/**
	 * 
	 * @param key
	 *            rss,navigation,topsites,skin,quickdial,rsshelp,applist
	 */
	public String getResourceFileName(String key) {
		// Matching ignores case. An empty key or any key outside the seven constants throws. The
		// path is built on FILES_DIR, which is "" before init, so the result would then be just
		// "/rss.xml".
		if (TextUtils.isEmpty(key)) {
			throw new IllegalStateException("invalud update file key");
		}

		if (key.equalsIgnoreCase(UPDATED_RSS))
			return FILES_DIR + "/rss.xml";
		if (key.equalsIgnoreCase(UPDATED_NAVIGATION))
			return FILES_DIR + "/navigation.xml";
		if (key.equalsIgnoreCase(UPDATED_TOPSITE))
			return FILES_DIR + "/topsites.json";
		if (key.equalsIgnoreCase(UPDATED_SKIN))
			return FILES_DIR + "/skin.xml";
		if (key.equalsIgnoreCase(UPDATED_QUICKDIAL))
			return FILES_DIR + "/quickdial.xml";
		if (key.equalsIgnoreCase(UPDATED_RSS_HELP))
			return FILES_DIR + "/rsshelp.xml";
		if (key.equalsIgnoreCase(UPDATED_APP_LIST))
			return FILES_DIR + "/applist.xml";

		throw new IllegalStateException("invalud update file key");

	}

	/**
	 * All the values read by fillParameters must be assigned before the two URL templates are
	 * filled, which is why those calls come last.
	 */
	private void initCommonInfo() {
		CHANNEL_ID = getChannelId();
		REVISION = getRevision();
		VERSION_NAME = getVersionName();
		IMEI = getDeviceId();
		VERSION_CODE = getVersionCode();
		CURRENT_PACKAGE_NAME = mContext.getPackageName();
		FILES_DIR = mContext.getFilesDir().getAbsolutePath();
		LANGUAGE_CODE = getLanguageCode();
		COUNTRY_CODE = getCountryCode();

		MxBrowserProperties.CONFIG_URL = fillParameters(MxBrowserProperties.CONFIG_URL);
		MxBrowserProperties.DEFAULT_TRACE_URL = fillParameters(MxBrowserProperties.DEFAULT_TRACE_URL);
		Log.e(LOG, "config_url=" + CONFIG_URL + ",trace_url="
				+ DEFAULT_TRACE_URL);
	}

	public SharedPreferences getProperties() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * With no mounted external storage, every path points into the app's private storage, and only
	 * the skin and statistics folders are created here. getDir and getCacheDir supply directories
	 * the system provides. When storage is mounted, all five external folders are created.
	 */
	private void initDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			MxBrowserProperties.MX_DATA_DIR = mContext.getDir("data",
					Context.MODE_PRIVATE).getAbsolutePath();
			MxBrowserProperties.MX_DOWNLOADS_DIR = Environment
					.getDownloadCacheDirectory().getAbsolutePath();
			MxBrowserProperties.MX_TEMP_DIR = mContext.getCacheDir()
					.getAbsolutePath();
			MxBrowserProperties.MX_SKIN_DIR = "/data/data/"
					+ mContext.getPackageName() + "/files/Skin/";
			createDirIfNoExists(MX_SKIN_DIR);

			MxBrowserProperties.MX_DATA_STATISTICS_DIR = "/data/data/"
					+ mContext.getPackageName() + "/Data/Statistic/";
			createDirIfNoExists(MX_DATA_STATISTICS_DIR);
		} else {
			MxBrowserProperties.MX_DATA_DIR = "/sdcard/MxBrowser/Data/";
			createDirIfNoExists(MX_DATA_DIR);

			MxBrowserProperties.MX_DOWNLOADS_DIR = "/sdcard/MxBrowser/Downloads/";
			createDirIfNoExists(MX_DOWNLOADS_DIR);

			MxBrowserProperties.MX_TEMP_DIR = "/sdcard/MxBrowser/Temp/";
			createDirIfNoExists(MX_TEMP_DIR);

			MxBrowserProperties.MX_SKIN_DIR = "/sdcard/MxBrowser/Data/Skin/";
			createDirIfNoExists(MX_SKIN_DIR);

			MxBrowserProperties.MX_DATA_STATISTICS_DIR = "/sdcard/MxBrowser/Data/Statistic/";
			createDirIfNoExists(MX_DATA_STATISTICS_DIR);
		}
	}

	/**
	 * mkdirs also creates missing parent folders; its boolean result is ignored, so a failure is
	 * silent.
	 */
	private void createDirIfNoExists(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * A stored channel id is reused unless it is blank or equals the fixed fallback value. In
	 * those cases the id is read again from the manifest and saved with commit, which writes
	 * synchronously.
	 */
	private String getChannelId() {
		String channelId = getProperties().getString(CHANNELKEY, "");
		if (channelId == null || channelId.trim().equals("")
				|| channelId.trim().equals("maxthon")) {
			channelId = getChannelIdPhone(CHANNELKEY);
			getProperties().edit().putString(CHANNELKEY, channelId).commit();
		}
		return channelId;
	}

	public String getLanguageCode() {

		Resources resources = mContext.getResources();
		Configuration config = resources.getConfiguration();
		return config.locale.getLanguage();

	}

	public String getCountryCode() {
		Resources resources = mContext.getResources();
		Configuration config = resources.getConfiguration();
		return config.locale.getCountry();
	}

	/**
	 * Strips the three-letter prefix CHANNELIDPREFIX, so "max123" gives "123". If the package
	 * cannot be found, the fixed fallback id is returned instead.
	 */
	private String getChannelIdPhone(String key) {
		String channelId = null;

		try {
			channelId = getApplicationStringMeta(key);
			if (channelId != null && channelId.startsWith(CHANNELIDPREFIX)) {
				channelId = channelId.substring(3);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			channelId = "maxthon";
		}
		return channelId;
	}

	/**
	 * Reads the application-level meta-data Bundle from the manifest of the running package.
	 */
	private String getApplicationStringMeta(String key)
			throws PackageManager.NameNotFoundException {
		ApplicationInfo appInfo = mContext.getPackageManager()
				.getApplicationInfo(mContext.getPackageName(),
						PackageManager.GET_META_DATA);
		Bundle aBundle = appInfo.metaData;
		return aBundle.getString(key);
	}

	private int getApplicationIntMeta(String key) throws PackageManager.NameNotFoundException {
		ApplicationInfo appInfo = mContext.getPackageManager()
				.getApplicationInfo(mContext.getPackageName(),
						PackageManager.GET_META_DATA);
		return appInfo.metaData.getInt(key);
	}

	/**
	 * Any failure leaves the result at 0. Bundle.getInt also returns 0 when the key is absent or
	 * not an int.
	 */
	private int getRevision() {
		int revision = 0;
		try {
			revision = getApplicationIntMeta("revision");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return revision;
	}

	/**
	 * Returns 0 if the lookup throws, which also makes the next init call run the setup again.
	 */
	private int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(),
							PackageManager.GET_UNINSTALLED_PACKAGES);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * "1.0" is returned only when the package lookup throws; otherwise the manifest's versionName
	 * is used.
	 */
	public String getVersionName() {
		String versionCode = "1.0";
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(),
							PackageManager.GET_UNINSTALLED_PACKAGES);
			versionCode = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Depends only on the JVM default locale and ignores CONFIG_URL and the filled parameters.
	 */
	public static String getConfigURL() {
		String defualtUrl = "http://updates.example/mxbrowser/config_en.xml";
		if (getSysLanguage().contains("zh")) {
			defualtUrl = "http://updates.example/mxbrowser/config_zh.xml";
		}

		return defualtUrl;
	}

	/**
	 * Reads the JVM default locale, not the resource Configuration used by getLanguageCode; the
	 * two can differ.
	 */
	public static String getSysLanguage() {
		Locale locale = java.util.Locale.getDefault();
		return locale.getLanguage();
	}

	public String getConnectonType() {

		ConnectivityManager cmgr = (ConnectivityManager) this.mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cmgr.getActiveNetworkInfo();
		return info.getExtraInfo();
	}

	/**
	 * IMEI is set in init. When it is null or empty, the persisted random GUID is used instead, so
	 * the id stays the same across launches.
	 */
	public String getMxDeviceId() {
		// 如果没有IMEI，返回一个guid
		return TextUtils.isEmpty(IMEI) ? getDeviceGUID() : IMEI;
	}

	private String getDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	// 生成并存贮一个guid在setting里面
	private String getDeviceGUID() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String guid = sp.getString("DEVICE_GUID", null);
		if (TextUtils.isEmpty(guid)) {
			guid = UUID.randomUUID().toString();
			sp.edit().putString("DEVICE_GUID", guid).commit();
		}

		return guid;
	}

	// ==== run time ReferectionUtils supported
	private static String getDeviceManufacturer() {
		String man = null;
		try {
			Object obj = ReflectionUtils.getStaticField(Class
					.forName("android.os.Build"), "MANUFACTURER");
			man = (String) obj;
		} catch (ClassNotFoundException ex) {
			Log.w(LOG, "getDeviceManufacturer error:" + ex);
		} catch (ReflectionUtils.ReflectionException ex) {
			Log.w(LOG, "getDeviceManufacturer error:" + ex);
		}
		return (man != null) ? man : UNKNOWN;
	}

	/**
	 * Tries the string field SDK first and falls back to SDK_INT only if that read returns null.
	 * The value is parsed from its text form, so SDK "8" gives 8. A missing class, a reflection
	 * error or an unparseable value all give 0.
	 */
	private static int getSdkVersion() {
		int ver = 0;
		Object v = null;
		try {
			Class cls = Class.forName("android.os.Build$VERSION");
			v = ReflectionUtils.getStaticField(cls, "SDK");
			if (v == null)
				v = ReflectionUtils.getStaticField(cls, "SDK_INT");
		} catch (ClassNotFoundException ex) {
			Log.w(LOG, "getSdkVersion error:" + ex);
		} catch (ReflectionUtils.ReflectionException ex) {
			Log.w(LOG, "getSdkVersion error:" + ex);
		}

		if (v != null) {
			try {
				ver = Integer.parseInt(v.toString());
			} catch (NumberFormatException ex) {
				Log.w(LOG, "getSdkVersion error:" + ex);
			}
		}
		return ver;
	}

	/**
	 * Produces text such as "channelid=abc,version_code=12" from the static fields, which still
	 * hold their defaults before init.
	 */
	public String getInfo() {
		String content = "";
		try {
			content = "channelid=" + CHANNEL_ID + ",version_code="
					+ VERSION_CODE;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return content;
	}

}
