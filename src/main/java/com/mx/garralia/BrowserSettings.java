package com.mx.garralia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The browser's settings, read from the default SharedPreferences (the keys of the preferences
 * page). Observers hear of every change, and each WebView registered through
 * addObserver(WebSettings) gets the page settings copied in.
 */
public class BrowserSettings extends Observable {

    /** Values of R.array.pref_gesture_values. */
    public enum GestureType {
        Simple, No
    }

    /** Values of R.array.browser_screen_orientation_values. */
    public enum ScreenOrientationType {
        Auto, Landscape, Portrait
    }

    /** Values of R.array.pref_sync_values. */
    public enum SyncType {
        Auto, Auto_WIFI, Manual
    }

    public static final String DEFAULT_SEARCH_ENGINE = "http://www.google.com/search?q=%s";

    public GestureType gestureType = GestureType.Simple;
    public String defaultHomepage = MxURIDefine.DEFAULT_HOME_URL;
    /** Relative to /sdcard. */
    public String defaultDownloadPath = "MxBrowser/Downloads";
    /** 55 (darkest) to 255 (no night mode). */
    public int brightness = 255;
    public boolean defaultBrowserFullscreen = false;
    public boolean browserOpenUrlBackground = false;
    public boolean browserUpdateCheck = true;
    public boolean buildInZoomControls = true;
    /** Whether the gate (transcoding proxy) is offered at all; the server's configuration sets it. */
    public boolean sSupportsGate = false;
    public ScreenOrientationType screenOrientationType = ScreenOrientationType.Auto;
    /** A search address with %s where the query goes. */
    public String searchEngineURL = DEFAULT_SEARCH_ENGINE;
    public SyncType syncType = SyncType.Auto_WIFI;

    // page settings copied into every registered WebView
    boolean loadsImages = true;
    boolean javaScriptEnabled = true;
    boolean blockPopupWindows = true;
    boolean autoFitPage = true;
    boolean saveFormData = true;
    boolean acceptCookies = true;
    String defaultTextEncoding = "Latin-1";
    int textZoom = 100;
    String userAgent = "";

    private boolean mAlwaysCheck = true;
    private boolean mUseGateWayMode = false;

    private Context mContext;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private static BrowserSettings sInstance;

    public static synchronized BrowserSettings getInstance() {
        if (sInstance == null) {
            sInstance = new BrowserSettings();
        }
        return sInstance;
    }

    private BrowserSettings() {
    }

    public void setContext(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void loadFromDb(Context context) {
        setContext(context);
        syncSharedPreferences(getPreferences());
    }

    /**
     * Reads every setting from p and tells the observers.
     */
    public void syncSharedPreferences(SharedPreferences p) {
        Map<String, ?> all = p.getAll();
        gestureType = valueOf(GestureType.class, getString(all, "gesture_type", null), GestureType.Simple);
        defaultHomepage = getString(all, "default_homepage_setting", MxURIDefine.DEFAULT_HOME_URL);
        defaultDownloadPath = getString(all, "default_download_path", "MxBrowser/Downloads");
        try {
            brightness = Integer.parseInt(getString(all, "browser_night_mode", "255"));
        } catch (NumberFormatException e) {
            brightness = 255;
        }
        defaultBrowserFullscreen = getBoolean(all, "browser_default_fullscreen", false);
        browserOpenUrlBackground = getBoolean(all, "browser_open_url_background", false);
        browserUpdateCheck = getBoolean(all, "browser_update_check", true);
        buildInZoomControls = getBoolean(all, "zoom_controls", true);
        sSupportsGate = getBoolean(all, "support_gate", false);
        mUseGateWayMode = getBoolean(all, "use_gateway_mode", false);
        mAlwaysCheck = getBoolean(all, "default_browser_always_check", true);
        screenOrientationType = valueOf(ScreenOrientationType.class,
                getString(all, "browser_screen_orientation", null), ScreenOrientationType.Auto);
        searchEngineURL = getString(all, "search_engine_type_2", DEFAULT_SEARCH_ENGINE);
        syncType = valueOf(SyncType.class, getString(all, "sync_type", null), SyncType.Auto_WIFI);

        loadsImages = getBoolean(all, "load_images", true);
        javaScriptEnabled = getBoolean(all, "enable_javascript", true);
        blockPopupWindows = getBoolean(all, "block_popup_windows", true);
        autoFitPage = getBoolean(all, "autofit_pages", true);
        saveFormData = getBoolean(all, "save_formdata", true);
        acceptCookies = getBoolean(all, "accept_cookies", true);
        defaultTextEncoding = getString(all, "default_text_encoding", "Latin-1");
        textZoom = getTextZoom(getString(all, "text_size", "NORMAL"));
        userAgent = getString(all, "ua_type", "");
        CookieManager.getInstance().setAcceptCookie(acceptCookies);

        // observers touch views, so they hear of the change on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setChanged();
            notifyObservers();
        } else {
            mMainHandler.post(new Runnable() {
                public void run() {
                    setChanged();
                    notifyObservers();
                }
            });
        }
    }

    /** WebSettings.TextSize values as percentages. */
    private static int getTextZoom(String textSize) {
        final String[] sizes = { "SMALLEST", "SMALLER", "NORMAL", "LARGER", "LARGEST" };
        final int[] zooms = { 50, 75, 100, 150, 200 };
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i].equals(textSize)) {
                return zooms[i];
            }
        }
        return 100;
    }

    private static <T extends Enum<T>> T valueOf(Class<T> type, String name, T def) {
        try {
            return name == null ? def : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * A value is read whatever type it was stored as: the server's configuration stores every
     * value as text.
     */
    private static String getString(Map<String, ?> all, String key, String def) {
        Object v = all.get(key);
        return v == null ? def : v.toString();
    }

    private static boolean getBoolean(Map<String, ?> all, String key, boolean def) {
        String v = getString(all, key, null);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public String getPreferenceValues(String key, String def) {
        return getString(getPreferences().getAll(), key, def);
    }

    /**
     * "true" and "false" are stored as booleans, so check boxes on the preferences page can read
     * them.
     */
    public void setPreferenceValues(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
        syncSharedPreferences(getPreferences());
    }

    public void setPreferenceValues(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
        syncSharedPreferences(getPreferences());
    }

    /**
     * The search address for text typed in the address bar.
     */
    public String generateSearchEngineUrl(String query) {
        String template = TextUtils.isEmpty(searchEngineURL) ? DEFAULT_SEARCH_ENGINE : searchEngineURL;
        try {
            return template.replace("%s", URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return template.replace("%s", query);
        }
    }

    /**
     * Whether to ask, at start, to become the default browser.
     */
    public boolean isAlwaysCheck() {
        return mAlwaysCheck;
    }

    /**
     * Whether pages go through the gate.
     */
    public boolean isUseGateWayMode() {
        return mUseGateWayMode;
    }

    /**
     * Registers an observer that copies the page settings into ws on each change and returns it;
     * callers run update once to apply the current values. It drops itself once the WebView is
     * gone.
     */
    public Observer addObserver(WebSettings ws) {
        final WeakReference<WebSettings> ref = new WeakReference<WebSettings>(ws);
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                WebSettings s = ref.get();
                if (s == null) {
                    deleteObserver(this);
                    return;
                }
                s.setLoadsImagesAutomatically(loadsImages);
                s.setJavaScriptEnabled(javaScriptEnabled);
                s.setJavaScriptCanOpenWindowsAutomatically(!blockPopupWindows);
                s.setLayoutAlgorithm(autoFitPage ? WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                        : WebSettings.LayoutAlgorithm.NORMAL);
                s.setSaveFormData(saveFormData);
                s.setDefaultTextEncodingName(defaultTextEncoding);
                s.setTextZoom(textZoom);
                s.setUserAgentString(TextUtils.isEmpty(userAgent) ? null : userAgent);
                s.setSupportZoom(true);
                s.setSupportMultipleWindows(true);
            }
        };
        addObserver(observer);
        return observer;
    }
}
