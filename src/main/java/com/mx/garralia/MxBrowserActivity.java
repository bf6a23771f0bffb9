/*
 * Main browser screen. It keeps tabs as groups of client views in the view manager and mirrors
 * them in a TabPanel, with an AddressPanel and a bottom toolbar. URLs arrive from launch and new
 * intents, the address bar, page link clicks and menu or gesture commands. Each one passes through
 * checkUrlForOtherActivity, which may hand it to another app or an internal command, and otherwise
 * opens in a tab at a chosen position. A SQLite history table records visits and favicons, and two
 * status bits in it mark pages open now and pages left open by a run that did not end through
 * onMxDestroy. Settings changes reach the activity through an Observer that updates gestures, the
 * home URL, the download directory and the night-mode overlay. Update, feedback and page-info
 * dialogs are remembered in fields so that onConfigurationChanged can rebuild them.
 */
package com.mx.garralia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.Bookmark;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.clientviews.MxWebClientView;
import com.mx.garralia.download.DownloadActivity;
import com.mx.garralia.download.DownloadUtils;
import com.mx.garralia.rss.RssActivity;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.ClientViewContainer;
import com.mx.braretro.ClientViewManager;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxFrameLayout;
import com.mx.braretro.MxGestureDetector;
import com.mx.braretro.MxMenu;
import com.mx.braretro.MxMenuBase;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItemImpl;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.MxToolBar;
import com.mx.calsato.MxHttpClient;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;
import com.mx.utils.ReflectionUtils;
import com.mx.utils.StringUtils;
import com.mx.utils.Utils;
import com.mx.calsato.MxTaskDefine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the single listener for the tab panel, address panel, client views, WebView downloads,
 * dialog cancellation and broadcasts. The generic parameter makes getViewManager() hand back
 * BrowserClientView instances, which lets most handlers call view methods without casting.
 */
public class MxBrowserActivity extends MxActivity<BrowserClientView> implements TabPanel.TabPanelEventListener,
        AddressPanel.AddressPanelListener, OpenUrlListener, DownloadListener, BrowserClientViewListener,
        DialogInterface.OnCancelListener, BroadcastDispatcher.BroadcastListener {

    static final String LOGTAG = "MxBrowserActivity";

    /**
     * Message code posted to the notify handler with a delay in onCreateMxActivity and dispatched
     * in handleMessage.
     */
    private static final int MSG_CHECK_DEFAULT_SETTING = 0x65;

    /**
     * Ids for showDialog that onCreateDialog switches on. R.string.menu_about is also accepted
     * there as a dialog id.
     */
    private static final int DIALOG_CONFRIM_EXIT = 0x02;

    private static final int DIALOG_REACH_MAX_TAB = 0x01;

    private static final int DIALOG_MULTI_RUN_UPDATE = 0x03;

    /**
     * openUrlOnNewTab tests getCountGroups() > MAX_TABLS before adding a group. With exactly 20
     * groups the test fails, so a 21st tab still opens, and only after that does the too-many-tabs
     * dialog appear.
     */
    private static final int MAX_TABLS = 20;

    private static final int DIALOG_SHOW_INFORMATION = 0x04;

    /**
     * Static brightness chosen in the seek bar dialog. onProgressChanged writes it on every move,
     * but it is copied into mSettings.brightness only when OK is pressed.
     */
    private static int mScreenBrightness = 0xFF;

    /**
     * The night-mode overlay value is MAX_ALPHA minus the brightness. For example, brightness 200
     * gives an overlay of 55.
     */
    private static final int MAX_ALPHA = 0xFF;

    private TabPanel mTabPanel;

    private AddressPanel mAddressPanel;

    private MxGestureDetector mGestureDetector = null;

    private UserGuideHelper mHelper = null;

    private ClientViewFactory mClientViewFactory = null;

    private AlertDialog mUpdateDialog;

    private AlertDialog mFeedbackDialog;

    private AlertDialog mPageInfoDialog;

    private BrowserSettings mSettings;

    private String[] mUpdateResult;

    private MxClientViewContainer mClientViewContainer;
    /**
     * Registered with BrowserSettings in onCreateMxActivity and removed in onMxDestroy, so
     * settings changes only reach a live activity.
     */
    private final Observer mSettingsObserver = new SettingsObserver();

    /**
     * Set by the select-text tab menu command and read by ClientViewTouchHooker. While it is true,
     * touches are routed back to the container until the next ACTION_UP opens the context menu.
     */
    private boolean mCopying = false;

    /**
     * Set true by the stop-loading command and reset to false by onLoadStart for a foreground
     * page.
     */
    private boolean mCancelLoad = false;

    /**
     * Static drawable, reloaded from R.drawable.default_icon on each onCreateMxActivity.
     */
    private static Drawable mGenericFavicon = null;

    /**
     * Replaced in onCreateMxActivity with the R.dimen.default_icon_width and height pixel sizes.
     * The 16 applies only before that runs. These sizes scale every favicon shown in the address
     * panel.
     */
    private int DEFAULT_FAVICON_WIDTH = 16;

    private int DEFAULT_FAVICON_HEIGHT = 16;

    /**
     * Receives notifications from the BrowserSettings observable and pushes the new values into
     * the running UI and into the static fields that other classes read.
     */
    private class SettingsObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            BrowserSettings settings = (BrowserSettings) observable;
            BrowserSettings.GestureType type = settings.gestureType;
            // The container is created by createContainerImpl, so a notification that arrives
            // before that skips the gesture update but still applies the remaining settings.
            if (mClientViewContainer != null) {
                MxGestureView view = (MxGestureView) mClientViewContainer.getView();
                if (type == BrowserSettings.GestureType.No) {
                    view.setGestureEnable(false);
                } else {
                    view.setGestureEnable(true);
                }
            }
            // Writes the static HOME_URL, which setupMainContent, onNewIntent and homePage checks
            // read later.
            MxURIDefine.HOME_URL = settings.defaultHomepage;

            String defaultDownloadPath = settings.defaultDownloadPath;
            // Adds a trailing slash when one is missing. For example, "Downloads" becomes
            // "/sdcard/Downloads/", "Downloads/" is left as is, and an empty path yields
            // "/sdcard/".
            if (defaultDownloadPath.length() > 0
                    && !defaultDownloadPath.subSequence(defaultDownloadPath.length() - 1, defaultDownloadPath.length())
                            .equals("/")) {
                defaultDownloadPath += "/";
            }
            MxBrowserProperties.MX_DOWNLOADS_DIR = "/sdcard/" + defaultDownloadPath;
            // Brightness 0 would give an overlay of 255, and that case is mapped to 0, so it shows
            // no overlay. Any other value, such as 100, gives 255 - 100 = 155.
            getMainFrame().setNightMode(
                    ((MAX_ALPHA - mSettings.brightness) == MAX_ALPHA) ? 0 : (255 - mSettings.brightness));
        }
    }

    /**
     * Bounded undo list of URLs from closed tabs, used by gesture_undo_close_tab. onRemoveTab
     * pushes onto it before each close.
     */
    private Stack<String> mRevokeUrls = new Stack<String>() {
        static final int MAX_SIZE = 10;

        @Override
        public synchronized String push(String s) {
            // Index 0 is the bottom of the Stack, so the oldest URLs are dropped until fewer than
            // ten remain. This keeps at most ten entries after each push.
            while (size() >= MAX_SIZE) {
                remove(0);
            }
            return super.push(s);
        }

        @Override
        public synchronized String pop() {
            // Returns null on an empty stack instead of throwing EmptyStackException. The undo
            // handler tests the result with TextUtils.isEmpty and shows a tip.
            String s = null;
            try {
                s = super.pop();
            } catch (EmptyStackException e) {
                // ignore
            }
            return s;
        }
    };

    /**
     * Where openUrlInTab(url, locate, ...) places a new view. CURRENT reuses the active group, and
     * the other values pick an insertion index in the tab bar.
     */
    private static enum NewViewLocationInTab {
        FIRST, LEFT, CURRENT, RIGHT, LAST,
    };

    @Override
    protected void initMainMenu(MxMenu menu) {
        // Each row is {icon drawable, item id, title string}. The about row uses its title string
        // id as the item id, and handleDefaultCommand and onCreateDialog match that same value.
        int[][] menuIds = new int[][] {
                { R.drawable.m_menu_account_logouted, R.id.account_login, R.string.menu_account },
                { R.drawable.m_menu_bookmarks, R.id.bookmarks_menu_id, R.string.menu_bookmarks },
                { R.drawable.m_menu_history, R.id.history_menu_id, R.string.menu_history },
                { R.drawable.m_menu_rss, R.id.rss_menu_id, R.string.menu_rss },
                { R.drawable.m_menu_download, R.id.download_add_bookmark_id, R.string.menu_download },
                { R.drawable.m_menu_settings, R.id.settings_menu_id, R.string.menu_settings },
                { R.drawable.m_menu_exit, R.id.quit_menu_id, R.string.menu_exit },
                { R.drawable.m_menu_skin, R.id.change_skin, R.string.menu_switch_skin },
                { R.drawable.m_menu_brightness, R.id.adjust_night_mode, R.string.menu_adjust_brightness },
                { R.drawable.m_menu_help, R.id.user_help_menu_id, R.string.menu_help },
                { R.drawable.m_menu_upgrade, R.id.update_menu_id, R.string.menu_upgrade },
                { R.drawable.m_menu_feedback, R.id.feedback_menu_id, R.string.menu_feedback },
                { R.drawable.m_menu_about, R.string.menu_about, R.string.menu_about }, };
        for (int i = 0; i < menuIds.length; i++) {
            MxMenuItemImpl item = (MxMenuItemImpl) ((MainMenu) menu).createMenuItemImpl();
            // initlize takes the row in the order title, icon, id, which differs from the order in
            // which the rows are written.
            menu.add(item.initlize(menuIds[i][2], menuIds[i][0], menuIds[i][1]));
        }

    }

    @Override
    protected void onCreateMxActivity(Bundle savedInstanceState) {
        // Moves the open-page marks of the previous run into the not-closed bit. setupMainContent
        // then asks hasLastNotCloseHistory whether that bit is set.
        makrupLastNotCloseHistory();

        MxTaskManager.getInstance().executeTask(getNotifyHandler(), MxTaskDefine.STAT_OPEN_ONLINE);

        // Icons are stored in the app's private "webIcons" directory. onMxDestroy closes this
        // database.
        WebIconDatabase.getInstance().open(getDir("webIcons", MODE_PRIVATE).getPath());
        Bookmark.retainIconsOnStartup();
        mGenericFavicon = getResources().getDrawable(R.drawable.default_icon);
        mSettings = BrowserSettings.getInstance();
        mSettings.setContext(this);
        mSettings.addObserver(mSettingsObserver);
        // Night mode is applied explicitly just below from mSettings.brightness, using the same
        // zero-to-no-overlay rule as SettingsObserver.
        mSettings.loadFromDb(this);
        getMainFrame().setNightMode(
                ((MAX_ALPHA - mSettings.brightness) == MAX_ALPHA) ? 0 : (255 - mSettings.brightness));
        mClientViewFactory = new ClientViewFactory(this);
        loadGestureConfig();
        DEFAULT_FAVICON_WIDTH = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.default_icon_width);
        DEFAULT_FAVICON_HEIGHT = getApplicationContext().getResources().getDimensionPixelSize(
                R.dimen.default_icon_height);
        // Only on SDK versions below 8, and only when always-check is enabled, a default-browser
        // check is scheduled 3000 ms later. handleMessage runs it and re-reads the flag at that
        // point.
        if (MxBrowserProperties.SDK_VER < 8) {
            if (mSettings.isAlwaysCheck()) {
                Message msg = getNotifyHandler().obtainMessage(MSG_CHECK_DEFAULT_SETTING);
                getNotifyHandler().sendMessageDelayed(msg, 3000);
            }
        }

        // One listener object serves both the gesture callbacks and the double-tap callbacks.
        GestureDetectorListenerImpl gestureListener = new GestureDetectorListenerImpl();
        mGestureDetector = new MxGestureDetector(this, gestureListener);
        mGestureDetector.setOnDoubleTapListener(gestureListener);

        mHelper = new UserGuideHelper(this);
        // The connectivity broadcasts arrive in onReceiveAction; onMxDestroy unregisters the listener.
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.CONN_MOBILE_ACTIVITY", this);
        // The listener is registered once for each of the three connectivity action names and
        // removed in a single unRegisterListener call.
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.CONN_WIFI_ACTIVITY", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.CONN_NO_ACTIVITY", this);

        MxSearchSuggestionProvider.getInstance().registerProvider("provider://default",
                new UrlSuggestionProvider(this));
    }

    private void loadGestureConfig() {
        GestureConfig.loadConfig(this);
    }

    // whether the last session was not closed normally
    private boolean hasLastNotCloseHistory() {
        // Matches any row with bit value 2 (not closed) set. Only the count is used, so the sort
        // order has no effect on the result.
        boolean flag = false;
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        final String selection = "(status&2)=2";
        final Cursor c = db.query("history", MxTableDefine.HISTORY_PROJECTION, selection, null,
                null, null, "last_visit DESC");
        if (c.getCount() > 0) {
            flag = true;
        }
        c.close();
        return flag;
    }

    // clear the not-closed and open tags on a normal exit
    private void makrupLastCloseHistory() {
        // Called from onMxDestroy. After it runs, setupMainContent on the next start finds no
        // not-closed rows and opens the homepage instead of history.
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        // Both updates run in one transaction, so the two bits are cleared together or not at all.
        db.beginTransaction();
        try {
            db.execSQL("UPDATE history SET status=0 WHERE (status&2)=2");
            // clear all the open tag
            db.execSQL("UPDATE history SET status=0 WHERE (status&1)=1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void makrupLastNotCloseHistory() {
        // The order matters. The not-closed marks left from the run before are cleared first, and
        // only then are the rows still marked open turned into status 2. Swapping the statements
        // would wipe the marks just set.
        final SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.beginTransaction();
        try {
            // clear the not closed tag
            db.execSQL("UPDATE history SET status=0 WHERE (status&2)=2");
            // tag the records still open as not closed
            db.execSQL("UPDATE history SET status=2 WHERE (status&1)=1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ClientViewContainer createContainerImpl() {
        // The container is kept so that SettingsObserver and the touch hook can reach its view
        // later.
        mClientViewContainer = new MxClientViewContainer(this, new ClientViewTouchHooker());
        return mClientViewContainer;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dialog;

        switch (id) {
            // The checkbox starts checked, so OK closes every tab but the current one unless the
            // user unticks it. Cancel does nothing.
            case DIALOG_REACH_MAX_TAB: {
                final CheckBox cb = new CheckBox(this);
                cb.setText(R.string.contextmenu_close_others);
                cb.setChecked(true);
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(
                        getText(R.string.dialog_too_many_tabs)).setView(cb).setPositiveButton(
                        getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (cb.isChecked()) {
                                    removeOtherTabs();
                                }
                            }
                        }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
                break;
            }
            // The about text is the version name and code followed by the "extra_info" preference,
            // with an empty default.
            case R.string.menu_about: {
                final String build = " " + MxBrowserProperties.VERSION_NAME + " Build "
                        + MxBrowserProperties.VERSION_CODE;
                final String extra_info = BrowserSettings.getInstance().getPreferenceValues("extra_info", "");
                final String content = getString(R.string.about_message, build + " " + extra_info);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.about_title).setIcon(
                        R.drawable.icon).setMessage(content).setPositiveButton(R.string.ok, null).create();
                break;
            }
            case DIALOG_MULTI_RUN_UPDATE: {
                dialog = new AlertDialog.Builder(this).setTitle(R.string.update_title).setIcon(
                        R.drawable.icon).setMessage(R.string.no_use_message).setPositiveButton(R.string.ok, null)
                        .create();
                break;
            }
            // Same template as the about dialog, with channel id and revision added. Linkify makes
            // web URLs and email addresses in it clickable.
            case DIALOG_SHOW_INFORMATION: {
                final String build = " " + MxBrowserProperties.VERSION_NAME + " Build "
                        + MxBrowserProperties.VERSION_CODE + " Channelid " + MxBrowserProperties.CHANNEL_ID
                        + " Revision " + MxBrowserProperties.REVISION;
                final String content = getString(R.string.about_message, build);
                final TextView tv = new TextView(getBaseContext());
                tv.setText(content);
                Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.about_title).setIcon(
                        R.drawable.icon).setView(tv).setPositiveButton(R.string.ok, null).create();
                break;
            }
            default:
                dialog = null;
                break;
        }
        return dialog;
    }


    /**
     * -1 is ViewGroup.LayoutParams.MATCH_PARENT for the width. Heights come from dimension
     * resources, and the tab panel is stacked above the address panel.
     */
    private void setupTopPanel() {
        LinearLayout topPanel = new LinearLayout(this);
        topPanel.setOrientation(LinearLayout.VERTICAL);

        setupTabPanel();

        topPanel.addView(mTabPanel, new ViewGroup.LayoutParams(-1, (int) getResources().getDimension(
                R.dimen.tb_tab_height)));
        mAddressPanel = new AddressPanel(this, R.layout.address_panel_layout, this);
        topPanel.addView(mAddressPanel, new ViewGroup.LayoutParams(-1, (int) getResources().getDimension(
                R.dimen.address_panel_height)));
        setTopContentView(topPanel);
    }

    /**
     * Reuses the existing panel on later calls and resets it first, so items are never doubled.
     * Every added item takes its title from the active client view.
     */
    private void setupTabPanel() {
        if (mTabPanel == null) {
            mTabPanel = new TabPanel(this);
            mTabPanel.setTabPanelEventListener(this);
        }
        mTabPanel.reset();
        int countGroups = getViewManager().getCountGroups();
        for (int i = 0; i < countGroups; i++) {
            mTabPanel.addItem(getViewManager().getActiveClientView().getTitle(), false);
        }
    }

    private void setupMainContent() {
        final Intent intent = getIntent();
        final int flags = intent.getFlags();
        String url = getUrlFromIntent(intent);
        String appId = intent.getStringExtra("com.mx.garralia.application_id");

        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            url = MxURIDefine.HOME_URL;
        }

        // Intents from other apps with no application id are tagged "com.mx.garralia.others".
        // onNewIntent and the back key compare against such tags.
        if (TextUtils.isEmpty(appId)) {
            appId = "com.mx.garralia.others";
        }

        if (TextUtils.isEmpty(url)) {
            // check regain last not normal close items
            if (hasLastNotCloseHistory()) {
                url = "mx://his";
            } else {
                url = BrowserSettings.getInstance().getPreferenceValues("default_homepage_setting",
                        MxURIDefine.HOME_URL);
            }
        }

        // Inserts after the last existing group, clamped to 0. With no groups yet, 0 - 1 = -1
        // becomes 0.
        int pos = getViewManager().getCountGroups() - 1;
        if (pos < 0) {
            pos = 0;
        }

        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.mx.rsswidget.READ_RSS")) {
            openUrlFromRssReader(url, appId);
        } else {
            openUrlOnNewTab(url, true, pos, appId);
        }
        // Starts the address panel with no favicon and the active view's progress, which puts it
        // into loading or edit state.
        updateAddress(null, url, getViewManager().getActiveClientView().getLoadingProgress());
    }

    private String getUrlFromIntent(Intent intent) {
        final Uri url = intent.getData();
        return url != null ? url.toString() : null;
    }

    /**
     * The factory picks the view type from the URL. The application id set here is what RSS reuse,
     * the back key and onCreateWindow match on.
     */
    private MxBrowserClientView createClientView(String url, String appId) {
        // Every view needs an application id. Callers substitute "com.mx.garralia.others" or
        // "com.mx.garralia.local" before calling, and null throws here.
        if (appId == null) {
            throw new NullPointerException("appId");
        }
        final MxBrowserClientView view = mClientViewFactory.createClientView(url);
        view.setAppId(appId);
        return view;
    }

    /**
     * Adds a new view to the existing group at tabIndex instead of creating a tab. This is how
     * shouldOverrideUrlLoading keeps link navigation in the same tab's back-forward list.
     */
    private void openUrlInTab(String url, int tabIndex, String appId) {
        if (!checkUrlForOtherActivity(url)) {
            ClientViewManager<BrowserClientView>.ClientViewGroup vg = getViewManager().getGroup(tabIndex);
            if (vg == null) {
                throw new IllegalStateException("the index:[" + tabIndex + "] specified does not exist");
            }
            MxBrowserClientView cv = createClientView(url, appId);
            // The view is made current only when the target group is the active one, so a link
            // followed in a background tab does not switch tabs.
            vg.addView(cv, vg == getViewManager().getActiveGroup());
            cv.loadUrl(url);
        }
    }

    /**
     * URLs handled by another app or an internal command stop here. For CURRENT, the same URL as
     * the active view reloads it, and a different URL creates a view in the active group. Other
     * locations open a new tab.
     */
    private void openUrlInTab(String url, NewViewLocationInTab locate, String appId, boolean asCurrentTab) {
        if (!checkUrlForOtherActivity(url)) {
            int pos = 0;
            if (locate == NewViewLocationInTab.CURRENT) {
                if (url.equals(getViewManager().getActiveClientView().getUrl())) {
                    getViewManager().getActiveClientView().reload();
                } else {
                    MxBrowserClientView cv = createClientView(url, appId);
                    getViewManager().activeClientView(cv);
                    cv.loadUrl(url);
                }
            } else {
                // Positions are tab indices. With the current tab 0, LEFT gives -1, clamped to 0.
                // RIGHT gives current + 1, and LAST gives the tab count, which appends at the end.
                if (locate == NewViewLocationInTab.FIRST) {
                    pos = 0;
                } else if (locate == NewViewLocationInTab.LEFT) {
                    pos = mTabPanel.getCurTabIndex() - 1;
                    if (pos < 0) {
                        pos = 0;
                    }
                } else if (locate == NewViewLocationInTab.RIGHT) {
                    pos = mTabPanel.getCurTabIndex() + 1;
                } else if (locate == NewViewLocationInTab.LAST) {
                    pos = mTabPanel.getTabCount();
                }
                openUrlOnNewTab(url, asCurrentTab, pos, appId);
            }
        }
    }

    /**
     * asCurrentTab controls whether the new tab becomes active. OPEN_BG_IN_NEW and background link
     * opening pass false.
     */
    private void openUrlOnNewTab(String url, boolean asCurrentTab, int pos, String appId) {
        if (getViewManager().getCountGroups() > MAX_TABLS) {
            showDialog(DIALOG_REACH_MAX_TAB);
        } else {
            // Trims only after the tab-limit check. The trimmed URL is used for both the view and
            // loadUrl.
            if (url != null) {
                url = url.trim();
            }
            final MxBrowserClientView cv = createClientView(url, appId);
            if (cv != null) {
                String title = cv.getTitle();
                // New views usually have no title yet, so the tab shows the default title until
                // onReceivedTitle updates it.
                if (TextUtils.isEmpty(title)) {
                    title = getResources().getString(R.string.view_title_default);
                }
                // The tab item is inserted at the same pos as the group, which keeps TabPanel
                // indices aligned with view manager group indices.
                mTabPanel.addItem(title, asCurrentTab, pos);
                if (getViewManager().createNewGroup(cv, asCurrentTab, pos) != null) {
                    cv.loadUrl(url);
                } else {
                    showDialog(DIALOG_REACH_MAX_TAB);
                }
            }
        }
    }

    /**
     * The top panel must exist before setupMainContent, because opening the first tab writes to
     * mTabPanel and mAddressPanel.
     */
    @Override
    protected void setupUI() {
        setupTopPanel();
        setupBottomPanel();
        setupMainContent();
        AccountManager.instance().autoLogin();

        if (mSettings.defaultBrowserFullscreen) {
            fullScreen(true);
        }

        // Starts the automatic update check. Its result arrives in handTaskExcuteEvent under
        // UPDATE_AUTO_REQUEST.
        UpdateManager.getInstance(getApplicationContext()).updateBrowser(getNotifyHandler(), MxTaskDefine.UPDATE_AUTO_REQUEST);
    }

    /**
     * The toolbar is later found by R.id.mx_tool_bar in onLoadFinish and updateLoadingState, which
     * swap its slot 3 button.
     */
    public void setupBottomPanel() {
        MxToolBar toolBar = (MxToolBar) View.inflate(this, R.layout.mx_tool_bar, null);
        setBottomContentView(toolBar);

    }

    @Override
    protected void onMxResume() {
        super.onMxResume();
        // The icon is refreshed on every resume, so a login or logout done in AccountActivity
        // shows when the user returns.
        int i = AccountManager.instance().isAnonyMousUserOnline() ? R.drawable.m_menu_account_logouted
                : R.drawable.m_menu_account_logined;
        ((MxMenuBase) getMxMenu()).getItemById(R.id.account_login).setIcon(getResources().getDrawable(i));
        getViewManager().getActiveClientView().onResume();
    }

    @Override
    public void onAddNewTab() {
        // A blank page is appended as the last tab and activated.
        final String url = "mx://blank";
        openUrlInTab(url, NewViewLocationInTab.LAST, "com.mx.garralia.local", true);
    }

    @Override
    public void onLongClick(int tabIndex) {
        mTabPanel.showContextMenu();
    }

    @Override
    public boolean onRemoveTab(int tabIndex) {
        int groups = getViewManager().getCountGroups();
        if (groups == 1) {
            if (defaultHomePageViewInActivity()) {
                // can't remove last tab.
                final String msg = getString(R.string.cannot_remove_last_homepage);
                showToastMessage(msg);
            } else {
                mRevokeUrls.push(getViewManager().getGroup(tabIndex).getActiveClientView().getUrl());
                final MxBrowserClientView cv = createClientView("mx://home", "com.mx.garralia.local");
                cv.loadUrl("mx://home");
                getViewManager().activeClientView(cv, true);
            }
            return false;
        }
        mHelper.showGestureTips(UserGuideHelper.TIP_UNDO_CLOSE);
        // The URL is pushed before the group is removed, while getGroup(tabIndex) still refers to
        // the closing tab.
        mRevokeUrls.push(getViewManager().getGroup(tabIndex).getActiveClientView().getUrl());
        getViewManager().removeGroup(tabIndex);
        return true;
    }

    /**
     * Goes through the panel, which calls back onRemoveTab. The open-page marks in history are
     * then resynced.
     */
    public void removeTab(int tabIndex) {
        mTabPanel.removeTab(tabIndex, false);
        markupOpeningPages();
    }

    /**
     * Tabs to the right are removed from the highest index downward so lower indices stay valid.
     * Then index 0 is removed currentTab times, which shifts the kept tab to 0. For example, with
     * five tabs and current 2, tabs 4 and 3 are removed, then index 0 twice.
     */
    public void removeOtherTabs() {
        int currentTab = mTabPanel.getCurTabIndex();
        for (int i = mTabPanel.getTabCount() - 1; i > currentTab; --i) {
            mTabPanel.removeTab(i, false);
        }
        for (int i = 0; i < currentTab; ++i) {
            removeTab(0);
        }
        markupOpeningPages();
    }

    @Override
    public void onTabChange(int tabIndex) {
        mHelper.showGestureTips(UserGuideHelper.TIP_NEXT_TAB);
        // Only the view manager is switched here. The tab title and address bar follow in
        // onClientViewActivised.
        getViewManager().setActiveGroup(tabIndex);
    }

    /**
     * Resizes the favicon to the dimension-resource size before showing it. Progress below 100
     * puts the panel into loading state.
     */
    private void updateAddress(Bitmap favIcon, String url, int progress) {
        mAddressPanel.setText(url);
        mAddressPanel.setFavIcon(Utils.resizeBitmap(favIcon, DEFAULT_FAVICON_WIDTH, DEFAULT_FAVICON_HEIGHT));
        updateLoadingState(progress);
    }

    @Override
    public void onTabClick(int tabIndex) {
        // Closes the tab whose index the panel reports as clicked.
        removeTab(tabIndex);
    }

    @Override
    public void notifyPrepareInput() {
        // State 2 is the edit state that updateLoadingState restores when loading ends. Loading is
        // stopped so progress updates do not switch the panel back while the user types.
        mAddressPanel.changeState(2);
        getViewManager().getActiveClientView().stopLoading();
    }

    @Override
    public void notifyRefresh() {
        Log.i(LOGTAG, "notify refresh...");
        handleDefaultCommand(R.id.refresh_page_menu_id, null);
    }

    @Override
    public void notifyStopLoad() {
        handleDefaultCommand(R.id.stop_page_loading_id, null);
    }

    @Override
    public void notifyTextChanged(CharSequence s) {

    }

    /**
     * Order of handling: the active view may consume the text, then external or command URLs are
     * dispatched, then the rest are normalized and opened. Empty input is ignored.
     */
    @Override
    public void notifyOpenUrlOrSearch(String url, boolean newWindow) {
        Log.i(LOGTAG, "open URL:" + url);
        if (!TextUtils.isEmpty(url)) {
            String s = url.trim();
            if (!getViewManager().getActiveClientView().consumeUrl(s)) {
                if (!checkUrlForOtherActivity(s)) {
                    if (!s.startsWith("mx:")) {
                        if (StringUtils.URL_PATTERN.matcher(s).matches()) {
                            final Uri uri = Uri.parse(s);
                            if (TextUtils.isEmpty(uri.getScheme())) {
                                s = "http://" + s;
                            }
                        } else {
                            s = mSettings.generateSearchEngineUrl(s);
                        }
                    }

                    // newWindow appends a new tab. Otherwise the current tab reloads or gets a new
                    // view.
                    if (!newWindow) {
                        openUrlInTab(s, NewViewLocationInTab.CURRENT, "com.mx.garralia.local", true);
                    } else {
                        openUrlInTab(s, NewViewLocationInTab.LAST, "com.mx.garralia.local", true);
                    }

                }
            }
        }
    }


    /**
     * Returns true when the URL was dispatched to another app or to an internal command, meaning
     * the caller must not load it. It returns false so the URL is loaded in a tab.
     */
    private boolean checkUrlForOtherActivity(String url) {
        boolean handled = true;
        if (url.startsWith("market://")) {
            final Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            final List<ResolveInfo> list = getPackageManager().queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() == 0) {
                Toast.makeText(this, this.getString(R.string.no_market_app), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(in);
            }
        } else if (url.startsWith("rtsp://")) {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            final List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() == 0) {
                Toast.makeText(this, this.getString(R.string.no_rtsp_app), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(i);
            }
        } else if (url.equalsIgnoreCase("mx://login")) {
            handleDefaultCommand(R.id.account_login, null);
        } else if (url.equalsIgnoreCase("mx://rss")) {
            handleDefaultCommand(R.id.rss_menu_id, null);
        } else if (url.equalsIgnoreCase("mx://fav")) {
            handleDefaultCommand(R.id.bookmarks_menu_id, null);
        } else if (url.equalsIgnoreCase("http://mm:blank")) {
            openUrlInTab("mx://nav", NewViewLocationInTab.LAST, "com.mx.garralia.local", true);
        } else if (url.equalsIgnoreCase("mx://help")) {
            handleDefaultCommand(R.id.user_help_menu_id, null);
        } else if (url.equalsIgnoreCase("mx://feedback")) {
            handleDefaultCommand(R.id.feedback_menu_id, null);
        } else if (url.equalsIgnoreCase("mx://info")) {
            showDialog(DIALOG_SHOW_INFORMATION);
        } else {

            if (url.startsWith("wtai://wp/")) {
                final String SCHEME_WTAI_MC = "wtai://wp/mc;";
                try {
                    if (url.startsWith(SCHEME_WTAI_MC)) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "tel:" + url.substring(SCHEME_WTAI_MC.length())));
                        startActivity(intent);
                        return true;
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e(LOGTAG, e.getMessage(), e.fillInStackTrace());
                }
            } else if (url.startsWith("sms:")) {
                try {
                    Browser.sendString(this, url);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(LOGTAG, e.getMessage(), e.fillInStackTrace());
                }
            } else if (url.startsWith("mailto:")) {
                try {
                    final Uri uri = Uri.parse(url);
                    final Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(it);
                    return true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            } else if (url.endsWith("3gp") || url.endsWith("mp4")) {
                try {
                    final Intent tostart = new Intent(Intent.ACTION_VIEW);
                    tostart.setDataAndType(Uri.parse(url), "video/*");
                    startActivity(tostart);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(LOGTAG, e.getMessage(), e.fillInStackTrace());
                }
            } else if (url.endsWith("mp3") || url.endsWith("wav") || url.endsWith("mid") || url.endsWith("amr")) {
                try {
                    final Intent tostart = new Intent(Intent.ACTION_VIEW);
                    tostart.setDataAndType(Uri.parse(url), "audio/*");
                    startActivity(tostart);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(LOGTAG, e.getMessage(), e.fillInStackTrace());
                }
            } else if (url.startsWith("rtsp:") || url.endsWith("sdp") || url.endsWith("m3u8")) {
                try {
                    final Intent tostart = new Intent(Intent.ACTION_VIEW);
                    tostart.setDataAndType(Uri.parse(url), "video/*");
                    startActivity(tostart);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(LOGTAG, e.getMessage(), e.fillInStackTrace());
                }
            }
            handled = false;
        }
        return handled;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {


    }

    /**
     * Launcher and recents intents return early, so the open tabs stay as they are. Other intents
     * with data are routed by action.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Utils.logStart();
        super.onNewIntent(intent);
        final String action = intent.getAction();
        final int flags = intent.getFlags();
        if (Intent.ACTION_MAIN.equals(action) || (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        String url = getUrlFromIntent(intent);

        String appId = intent.getStringExtra("com.mx.garralia.application_id");
        if (TextUtils.isEmpty(appId)) {
            appId = "com.mx.garralia.others";
        }
        if (!TextUtils.isEmpty(url)) {
            final String intentType = intent.getType();
            if (intentType != null) {
                url = url + "?" + intentType;
            }

            if (TextUtils.isEmpty(action)) {
                Log.i(LOGTAG, "receive intent that action is null");
                openUrlInTab(url, NewViewLocationInTab.LAST, appId, true);
            } else if (action.equals("com.mx.garralia.OPEN_CURRENT")) {
                if (appId.equals("com.mx.garralia.others")) {
                    openUrlInTab(url, NewViewLocationInTab.LAST, appId, true);
                } else {
                    openUrlInTab(url, NewViewLocationInTab.CURRENT, appId, true);
                }
            } else if (action.equals("com.mx.garralia.OPEN_IN_NEW")) {
                openUrlInTab(url, NewViewLocationInTab.LAST, appId, true);
            } else if (action.equals("com.mx.garralia.OPEN_BG_IN_NEW")) {
                openUrlInTab(url, NewViewLocationInTab.LAST, appId, false);
            } else if (action.equals("com.mx.rsswidget.READ_RSS")) {
                openUrlFromRssReader(url, appId);
            } else if (action.equals("com.mx.garralia.weather")) {
                openUrlInSingleInstance(url);
            } else {
                openUrlInTab(url, NewViewLocationInTab.LAST, appId, true);
            }
        }
        Utils.logEnd("OnNewIntent");
    }

    /**
     * The "rss_read_mode_settings" preference (default "new_open") reuses an existing view only
     * when it equals "open", case-insensitively. "rss_open_mode_choose" (default true) appends a
     * fixed query parameter unless the URL is on the excluded host.
     */
    private void openUrlFromRssReader(String url, String appId) {

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String mode = p.getString("rss_read_mode_settings", "new_open");
        boolean tcFlag = p.getBoolean("rss_open_mode_choose", true);

        boolean flag = false;
        if (mode.equalsIgnoreCase("open")) {
            flag = activeExistRssClientView(appId);
        }

        if (tcFlag && !url.contains("http://jokes.example/")) {
            url = url + "&_gate_=_mygate_";
        }
        // When activeExistRssClientView found a match, it already made that group active, so
        // CURRENT targets the reused tab.
        if (flag) {
            openUrlInTab(url, NewViewLocationInTab.CURRENT, appId, true);
        } else {
            openUrlInTab(url, NewViewLocationInTab.LAST, appId, true);
        }
    }

    /**
     * Scans each group's full back-forward list and stops at the first view whose app id equals
     * appId. It makes that entry current and activates its group and tab, and returns false when
     * nothing matches.
     */
    private boolean activeExistRssClientView(String appId) {
        for (int i = 0; i < getViewManager().getCountGroups(); i++) {
            final ClientViewManager<BrowserClientView>.ClientViewGroup cvg = getViewManager().getGroup(i);
            final ArrayList<BrowserClientView> groupViews = cvg.getBackForwardList();
            for (int j = 0; j < groupViews.size(); j++) {
                if (groupViews.get(j).getAppId().equals(appId)) {
                    cvg.setCurrentIndex(j);
                    getViewManager().setActiveGroup(cvg);
                    mTabPanel.setCurrentTab(i);
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    private boolean homePageViewInActivity() {
        boolean isHomePage = false;
        final BrowserClientView view = getViewManager().getActiveClientView();
        if (view != null) {
            final String url = view.getUrl();
            if (url != null && url.startsWith(MxURIDefine.HOME_URL)) {
                isHomePage = true;
            }
        }
        return isHomePage;
    }

    private boolean defaultHomePageViewInActivity() {
        boolean isDefaultHomePage = false;
        final BrowserClientView view = getViewManager().getActiveClientView();
        if (view != null) {
            final String url = view.getUrl();
            if (url != null && url.startsWith("mx://home")) {
                isDefaultHomePage = true;
            }
        }
        return isDefaultHomePage;
    }


    /**
     * Retains the icon for the view's current URL. The url parameter is not used.
     */
    @Override
    public void doUpdateVisitedHistory(BrowserClientView view, String url, boolean isReload) {
        WebIconDatabase.getInstance().retainIconForPageUrl(view.getUrl());
    }

    /**
     * Background loads leave the UI alone. In full screen the top content is hidden again after
     * loading, and otherwise the address panel returns to state 2.
     */
    @Override
    public void onLoadFinish(BrowserClientView view, String url, boolean background) {
        if (background) {
            return;
        }
        if (!isFullScreenMode()) {
            mAddressPanel.show(2);
        } else {
            hideTopContent();
        }

        final MxToolBar toolbar = (MxToolBar) findViewById(R.id.mx_tool_bar);
        if (toolbar != null) {
            // Slot 3 becomes the refresh button here. updateLoadingState puts the stop button into
            // the same slot while progress is below 100.
            toolbar.setImageButton(3, R.id.refresh_page_menu_id, R.drawable.tb_btn_refresh, R.drawable.tb_btn_bg, this);
        }

    }

    /**
     * Cookies are synced once a foreground page reaches 100. Background tabs do not touch the
     * address panel.
     */
    @Override
    public void onLoadProgressChange(BrowserClientView view, int progress, boolean background) {
        if (!background) {
            if (progress == 100) {
                CookieSyncManager.getInstance().sync();
            }

            mAddressPanel.setProgresss(progress);
        }
    }

    /**
     * Progress 0 routes through updateLoadingState into loading state. The favicon is written to
     * history even for background loads.
     */
    @Override
    public void onLoadStart(BrowserClientView view, String url, Bitmap favicon, boolean background) {
        if (!background) {
            updateAddress(favicon, url, 0);
            mCancelLoad = false;
        }
        updateHistoryIcon(url, favicon);
    }

    /**
     * Below 100, the stop button is shown and the panel is forced visible in state 1. At 100,
     * state 2 is restored, and the panel hides again only in full screen.
     */
    private void updateLoadingState(int progress) {
        final MxToolBar toolbar = (MxToolBar) findViewById(R.id.mx_tool_bar);
        if (toolbar != null && progress < 100) {
            toolbar.setImageButton(3, R.id.stop_page_loading_id, R.drawable.tb_btn_stop, R.drawable.tb_btn_bg, this);
        }

        if (progress < 100) {
            // set the progress view
            mAddressPanel.setProgresss(progress);
            mAddressPanel.changeState(1);
            mAddressPanel.setVisibility(View.VISIBLE);
        } else {
            // force back address edit mode
            mAddressPanel.changeState(2);
            if (isFullScreenMode()) {
                mAddressPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Open dialogs are dismissed and rebuilt, presumably so they pick up the new configuration's
     * resources. On SDK versions below 8 the active view is also notified directly.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (MxBrowserProperties.SDK_VER < 8) {
            ((BrowserClientView) getViewManager().getActiveClientView()).onConfigurationChanged(newConfig);
        }
        if (mPageInfoDialog != null) {
            mPageInfoDialog.dismiss();
            showPagePropertiesDialog();
        }

        // mUpdateResult holds the server response that showUpdateDialog needs to rebuild the
        // dialog.
        if (mUpdateDialog != null && mUpdateResult != null) {
            mUpdateDialog.dismiss();
            showUpdateDialog(mUpdateResult);
        }

        // The typed contact and feedback text are read before dismissing. They are written into
        // the new dialog, which showFeedbackDialog has by then stored in mFeedbackDialog.
        if (mFeedbackDialog != null) {
            CharSequence user = ((EditText) mFeedbackDialog.findViewById(R.id.feedback_contact_ed)).getText();
            CharSequence feedback = ((EditText) mFeedbackDialog.findViewById(R.id.feedback_ed)).getText();
            mFeedbackDialog.dismiss();
            showFeedbackDialog();
            ((EditText) mFeedbackDialog.findViewById(R.id.feedback_contact_ed)).setText(user);
            ((EditText) mFeedbackDialog.findViewById(R.id.feedback_ed)).setText(feedback);
        }

    }

    /**
     * One icon updates three places: the address panel (foreground only), matching history rows,
     * and bookmarks for the view's URL.
     */
    @Override
    public void onReceivedIcon(BrowserClientView view, Bitmap icon, boolean background) {
        if (!background) {
            mAddressPanel.setFavIcon(Utils.resizeBitmap(icon, DEFAULT_FAVICON_WIDTH, DEFAULT_FAVICON_HEIGHT));
        }
        updateHistoryIcon(view.getUrl(), icon);
        Bookmark.updateFavicon(view.getUrl(), icon);
    }

    /**
     * Null icons and empty URLs are ignored. The icon is stored as PNG bytes in every history row
     * whose URL starts with the page's base URL, and the update time is logged.
     */
    private void updateHistoryIcon(String url, Bitmap icon) {
        if (icon != null && !TextUtils.isEmpty(url)) {
            final SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            final ContentValues values = new ContentValues();
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, os);
            values.put("favicon", os.toByteArray());
            final String baseUrl = StringUtils.getBaseUrl(url);
            final long st = System.currentTimeMillis();
            // LIKE with a "%" suffix matches all pages under the base URL, so one site's icon is
            // shared by its history entries.
            final int rows = db.update("history", values, "url LIKE ?", new String[] { baseUrl + "%" });
            final long en = System.currentTimeMillis();
            Log.d(LOGTAG, "update favicon; [" + rows + "] rows; [" + (en - st) + "] ms; url:" + baseUrl);
        }
    }

    /**
     * A view that is not found in any group only logs a warning, but its visit is still counted
     * and the open marks are still resynced.
     */
    @Override
    public void onReceivedTitle(BrowserClientView view, String title, boolean background) {
        Log.i(LOGTAG, "recevice title :" + view.toString());
        final int groupIndex = getViewManager().getGroupIndexByClientView(view);
        if (groupIndex >= 0 && groupIndex < getViewManager().getCountGroups()) {
            // only the active view of a group sets the tab title
            if (getViewManager().isActiveViewInGroup(groupIndex, view)) {
                mTabPanel.setTabTitle(title, groupIndex);
            }
        } else {
            Log.w(LOGTAG, "not found client view in view groups" + view.getUrl());
        }
        updateVisitedHistory(view.getUrl(), view.getTitle());
        markupOpeningPages();
    }

    /**
     * Makes the open bit (value 1) match the active view of each tab. Rows marked open whose URL
     * no longer shows get status 0. URLs shown with no marked row get the bit ORed in.
     */
    private void markupOpeningPages() {
        final ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < getViewManager().getCountGroups(); i++) {
            final BrowserClientView cv = getViewManager().getGroup(i).getActiveClientView();
            if (cv != null) {
                urls.add(cv.getUrl());
            }
        }

        final SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        String selection = "(status&1) = 1";
        final Cursor c = db.query("history", MxTableDefine.HISTORY_PROJECTION, selection, null, null, null,
                null);
        if (c != null) {
            try {
                final int idxId = c.getColumnIndexOrThrow("_id");
                final int idxUrl = c.getColumnIndexOrThrow("url");
                final ContentValues values = new ContentValues();
                values.put("status", 0);
                // Each matching row removes one copy of its URL from the list. With tabs A and B
                // and open rows A and C, C is cleared, A is dropped from the list, and only B is
                // left to mark.
                for (boolean hasNext = c.moveToFirst(); hasNext; hasNext = c.moveToNext()) {
                    final String url = c.getString(idxUrl);
                    final int pos = urls.indexOf(url);
                    if (pos == -1) {
                        db.update("history", values, "_id=?", new String[] { c.getString(idxId) });
                    } else {
                        urls.remove(pos);
                    }
                }
            } finally {
                c.close();
            }
        }
        // Builds one "url=?" placeholder per remaining URL joined with OR. For two URLs this gives
        // "url=? OR url=?" bound to the list in order.
        final int size = urls.size();
        if (size > 0) {
            selection = "";
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    selection += " OR ";
                }
                selection += "url=?";
            }
            db.execSQL("UPDATE history SET status=(status | 1) WHERE " + selection,
                    urls.toArray(new String[urls.size()]));
        }
    }

    /**
     * The first row with this exact URL gets visits + 1 and a new last_visit, and the method
     * returns. Only when no row exists is a new one inserted with visits 1.
     */
    private void updateVisitedHistory(String url, String title) {
        if (!TextUtils.isEmpty(url)) {
            final SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            final Cursor c = db.query("history", MxTableDefine.HISTORY_PROJECTION, "url= ?", new String[] { url },
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        final long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                        final ContentValues values = new ContentValues();
                        int visits = c.getInt(c.getColumnIndexOrThrow("visits"));
                        values.put("visits", visits + 1);
                        values.put("last_visit", System.currentTimeMillis());
                        db.update("history", values, "_id=" + id, null);
                        return;
                    }
                } finally {
                    c.close();
                }
            }

            // Trimming runs before the insert, so the table shrinks before it grows.
            truncateHistory();

            final ContentValues values = new ContentValues();
            values.put("last_visit", System.currentTimeMillis());
            values.put("visits", 1);
            values.put("title", title);
            values.put("url", url);
            db.insert("history", null, values);
        }
    }

    /**
     * Rows are read oldest-first by last_visit. When there are more than 250, up to five of the
     * oldest are deleted in one transaction. For example, 251 rows become 246.
     */
    private void truncateHistory() {
        final int MAX_HISTORY_ITEMS = 250;
        final SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        final Cursor c = db.query("history", MxTableDefine.HISTORY_PROJECTION, null, null, null, null,
                "last_visit");
        if (c != null) {
            try {
                if (c.getCount() > MAX_HISTORY_ITEMS && c.moveToFirst()) {
                    final int idIdx = c.getColumnIndexOrThrow("_id");
                    db.beginTransaction();
                    try {
                        // delete the five oldest entries
                        for (int i = 0; i < 5; ++i) {
                            // Deletes the row under the cursor and then advances. The loop stops
                            // early if the cursor runs out.
                            db.delete("history", "_id=" + c.getLong(idIdx), null);
                            if (!c.moveToNext()) {
                                break;
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * With background opening enabled, every link goes to a new last tab that is not activated.
     * Otherwise a link from a known tab is added to that tab's group.
     */
    @Override
    public boolean shouldOverrideUrlLoading(BrowserClientView view, String url) {
        if (mSettings.browserOpenUrlBackground) {
            openUrlInTab(url, NewViewLocationInTab.LAST, "com.mx.garralia.local", false);
        } else {
            int tabIndex = getViewManager().getGroupIndexByClientView(view);
            if (tabIndex >= 0 && tabIndex < mTabPanel.getTabCount()) {
                openUrlInTab(url, tabIndex, "com.mx.garralia.local");
            } else {
                // Used when the view's group index is outside the tab panel's range. asCurrentTab
                // is ignored for CURRENT.
                openUrlInTab(url, NewViewLocationInTab.CURRENT, "com.mx.garralia.local", false);

            }
        }
        // Always returns true, so the view never loads the URL itself. Every link goes through the
        // tab logic above.
        return true;
    }

    /**
     * Single dispatcher for menu, toolbar, gesture and tab context-menu ids. Every path, including
     * unknown ids, returns true.
     */
    @Override
    public boolean handleDefaultCommand(int commandid, View view) {
        switch (commandid) {
            case R.string.menu_about:
                showDialog(R.string.menu_about);
                return true;
            case R.id.settings_menu_id:
                final Intent intent = new Intent(this, BrowserPreferencesPage.class);
                startActivity(intent);
                return true;
            case R.id.bookmarks_menu_id:
                startActivity(new Intent(this, BookmarkActivity.class));
                return true;
            case R.id.quit_menu_id:
                // Logs a statistics record that carries the open tab count before finishing the
                // activity.
                StatisticsDbWrapper.insert(2, "", 0, ",," + getViewManager().getCountGroups());
                finish();
                return true;
            case R.id.download_add_bookmark_id:
                startActivity(new Intent(this, DownloadActivity.class));
                return true;
            case R.id.update_menu_id:

                // When the network is unavailable, a toast is shown and no request is sent.
                // Otherwise the manual check's result arrives in handTaskExcuteEvent as
                // UPDATE_MANIPULATING_REQUEST.
                if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.browser_update_tip, Toast.LENGTH_SHORT).show();
                    UpdateManager.getInstance(getApplicationContext()).updateBrowser(getNotifyHandler(), MxTaskDefine.UPDATE_MANIPULATING_REQUEST);
                }
                return true;
            case R.id.history_menu_id:
                openUrlInSingleInstance("mx://his");
                return true;

            case R.id.page_back_id:
                ((BrowserClientView) getViewManager().getActiveClientView()).goBack();
                return true;
            case R.id.page_forward_id:
                ((BrowserClientView) getViewManager().getActiveClientView()).goForward();
                return true;
            case CommandDef.EVENT_MENU_OPEN_NAVIGATION:
                Log.e(LOGTAG, "home_url=mx://plurk");
                openUrlInSingleInstance("mx://plurk");
                return true;

            case R.id.refresh_page_menu_id:
                ((BrowserClientView) getViewManager().getActiveClientView()).reload();
                return true;

            // Stopping sets mCancelLoad, which stays true until the next foreground onLoadStart.
            case R.id.stop_page_loading_id:
                if (!mCancelLoad) {
                // nothing to do
                }
                mCancelLoad = true;
                Log.d(LOGTAG, "NotifyStopLoad: active view:" + getViewManager().getActiveClientView());
                ((BrowserClientView) getViewManager().getActiveClientView()).stopLoading();
                return true;

            case R.id.zoom_in_id:
                ((BrowserClientView) getViewManager().getActiveClientView()).zoomIn();
                return true;
            case R.id.zoom_out_id:
                ((BrowserClientView) getViewManager().getActiveClientView()).zoomOut();
                return true;
            // Toggles full screen. Entering it shows a tip, and the auto-fullscreen offer below
            // appears only when full screen is not yet the default and the helper allows that tip.
            case R.id.maximum_menu_id:
                if (isFullScreenMode()) {
                    cancelFullScreen();
                } else {
                    mHelper.showTips(UserGuideHelper.TIP_FULLSCREEN);
                    fullScreen(true);

                    // show a dialog to guide user to make full screen by default
                    if (!BrowserSettings.getInstance().defaultBrowserFullscreen
                            && mHelper.isAutoFullScreenTip(65536)) {
                        // OK stores "browser_default_fullscreen" as true, which setupUI reads
                        // through mSettings on later starts.
                        new AlertDialog.Builder(this).setTitle(R.string.user_guide_auto_fullscreen_dialog_title).setIcon(
                                R.drawable.icon).setMessage(R.string.user_guide_auto_fullscreen_dialog_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BrowserSettings.getInstance().setPreferenceValues("browser_default_fullscreen",
                                                true);
                                    }
                                }).setNegativeButton(R.string.cancel, null).create().show();
                    }
                }
                return true;

            case R.id.menu_key_id:
                showMenu();
                return true;

            case R.id.user_help_menu_id:

                openUrlInTab(MxBrowserProperties.getInstance().getHelpUrl(), NewViewLocationInTab.LAST,
                        "com.mx.garralia.local", true);
                return true;

            case R.id.adjust_night_mode:
                setBrightness();
                return true;
            case R.id.gesture_new_tab:
                onAddNewTab();
                mHelper.showGestureTips(UserGuideHelper.TIP_NEW_TAB);
                return true;
            // Moves one tab left or right, clamped at the ends. The tip is shown even when no move
            // happened.
            case R.id.gesture_prev_tab: {
                final int curTabIdx = mTabPanel.getCurTabIndex();
                if (curTabIdx > 0) {
                    mTabPanel.setCurrentTab(curTabIdx - 1, false);
                }
                mHelper.showGestureTips(UserGuideHelper.TIP_PREV_TAB);
                return true;
            }
            case R.id.gesture_next_tab: {
                final int curTabIdx = mTabPanel.getCurTabIndex();
                if (curTabIdx < mTabPanel.getTabCount() - 1) {
                    mTabPanel.setCurrentTab(curTabIdx + 1, false);
                }
                mHelper.showGestureTips(UserGuideHelper.TIP_NEXT_TAB);
                return true;
            }
            case R.id.gesture_close_tab: {
                removeTab(mTabPanel.getCurTabIndex());
                mHelper.showGestureTips(UserGuideHelper.TIP_CLOSE_TAB);
                return true;
            }
            // Reopens the most recently closed URL to the right of the current tab. An empty undo
            // list yields null and a tip.
            case R.id.gesture_undo_close_tab: {
                final String url = mRevokeUrls.pop();
                if (!TextUtils.isEmpty(url)) {
                    openUrlInTab(url, NewViewLocationInTab.RIGHT, "com.mx.garralia.local", true);
                } else {
                    showToastMessage(getText(R.string.undo_list_empty_tip));
                }
                return true;
            }
            // Tab context-menu commands break out of the switch and reach the final return true.
            case R.id.menu_tab_page_close:

                Log.i("TabcontextMenu", "menu_tab_page_close is working");
                removeTab(mTabPanel.getCurTabIndex());
                break;
            case R.id.menu_tab_page_close_others:
                removeOtherTabs();
                break;
            case R.id.menu_tab_page_share:
                AppUtils.shareMessage(this, getViewManager().getActiveClientView().getTitle(), getViewManager().getActiveClientView().getUrl());
                break;
            // Copy mode lets the touch hook forward events to the page until the next finger-up.
            case R.id.menu_tab_page_select_mode:
                ((BrowserClientView) getViewManager().getActiveClientView()).selectText();
                mCopying = true;
                break;
            case R.id.menu_tab_page_properties:
                showPagePropertiesDialog();
                break;
            case R.id.menu_tab_page_set_homepage:

                setHomepage();
                break;

            // Creates a launcher shortcut with the active page's URL and title. getTitle() must
            // not be null here, because toString is called on it.
            case R.id.menu_tab_page_add_desktop:
                AppUtils.createShortcutIcon(this, ((BrowserClientView) getViewManager().getActiveClientView()).getUrl(),
                        ((BrowserClientView) getViewManager().getActiveClientView()).getTitle().toString(),
                        R.drawable.ic_add_desktop);
                break;
            // The skin page opens only if no tab already shows it at the bottom of its list.
            case R.id.change_skin: {
                if (!activeExistClientViewByUrl("mx://skin", true)) {
                    openUrlInTab("mx://skin", NewViewLocationInTab.LAST, "com.mx.garralia.local", true);
                }
                break;
            }
            case R.id.account_login: {
                startActivity(new Intent(this, AccountActivity.class));
                break;
            }
            case R.id.rss_menu_id: {
                startActivity(new Intent(this, RssActivity.class));
                break;
            }
            case R.id.feedback_menu_id: {
                showFeedbackDialog();
                break;
            }
        }
        return true;
    }

    /**
     * Seek bar progress is brightness minus 55. Brightness 200 shows as 145, and moving to 145
     * previews an overlay of 255 - 200 = 55. The dialog has only OK, and Back cancels through this
     * activity's onCancel.
     */
    private void setBrightness() {
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.night_mode, null);
        final SeekBar seekbar = (SeekBar) layout.findViewById(R.id.seekbar);
        Log.i("Test", "birghtness=" + mSettings.brightness);
        mScreenBrightness = mSettings.brightness;
        seekbar.setProgress(mSettings.brightness - 55);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("Test", "onStopTrackingTouch=" + mSettings.brightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i("Test", "onStartTrackingTouch=" + mSettings.brightness);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Previews live by recomputing the overlay on every change. Nothing is saved until
                // OK.
                mScreenBrightness = progress + 55;
                getMainFrame().setNightMode((MAX_ALPHA - mScreenBrightness));
                Log.i("Test", "onProgressChanged=" + mScreenBrightness);
            }
        });

        new AlertDialog.Builder(this).setOnCancelListener(this).setIcon(R.drawable.icon).setTitle(
                R.string.dialog_set_brightness_title).setView(layout).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saves both the in-memory brightness and the "browser_night_mode"
                        // preference as a string.
                        mSettings.brightness = mScreenBrightness;
                        mSettings.setPreferenceValues("browser_night_mode", String
                                .valueOf(mScreenBrightness));
                    }
                }).create().show();
    }


    /**
     * Called when the brightness dialog is cancelled. It restores the overlay from the saved
     * brightness and discards the preview.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        getMainFrame().setNightMode(
                ((MAX_ALPHA - mSettings.brightness) == MAX_ALPHA) ? 0 : (255 - mSettings.brightness));
    }


    /**
     * result[0] is the download URL handed to DownloadUtils, and result[1] is the tip text. Every
     * way of closing clears mUpdateResult, so a later configuration change does not reopen the
     * dialog.
     */
    private void showUpdateDialog(final String[] result) {
        mUpdateResult = result;
        TextView tv = getUpdateTipTextView(result[1]);
        new AlertDialog.Builder(this).setTitle(R.string.update_title).setIcon(R.drawable.icon).setView(tv)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpdateDialog = null;
                        mUpdateResult = null;
                        DownloadUtils.onDownloadStart(MxBrowserActivity.this, result[0], null, null, null, -1);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpdateDialog = null;
                        mUpdateResult = null;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mUpdateDialog = null;
                        mUpdateResult = null;
                    }
                }).show();
    }


    /**
     * Automatic checks show an update dialog only when browserUpdateCheck is on, and show any
     * other string except "no new version". Manual checks always show an available update and
     * report "no new version" with a localized message.
     */
    @Override
    protected void handTaskExcuteEvent(int taskId, int state, int progress, Object result) {
        if (taskId == MxTaskDefine.UPDATE_AUTO_REQUEST && result != null) {
            if (result instanceof String[] && mSettings.browserUpdateCheck) {
                showUpdateDialog((String[]) result);
            }

            if (result instanceof String && !((String) result).equals("no new version")) {
                new AlertDialog.Builder(this).setTitle(R.string.update_title).setIcon(R.drawable.icon).setView(
                        getUpdateTipTextView((String) result)).setPositiveButton(R.string.ok, null).show();
            }
        }

        if (taskId == MxTaskDefine.UPDATE_MANIPULATING_REQUEST && result != null) {
            if (result instanceof String[]) {
                showUpdateDialog((String[]) result);
            }
            if (result instanceof String && ((String) result).equals("no new version")) {
                new AlertDialog.Builder(this).setTitle(R.string.update_title).setIcon(R.drawable.icon).setMessage(
                        getString(R.string.new_version_message)).setPositiveButton(R.string.ok, null).show();
            }

        }

        // When the cleanup task started in onMxDestroy reports state 1, the whole process is
        // killed.
        if (taskId == MxTaskDefine.CLEAN_DATA_ON_EXIT && state == 1) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * Scrollable white text view shared by the update dialogs.
     */
    private TextView getUpdateTipTextView(String content) {
        final TextView tv = new TextView(getBaseContext());
        tv.setText(content);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv.setTextColor(0xffffffff);
        return tv;
    }

    /**
     * Only the delayed default-browser check is handled. Other message codes are ignored.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_DEFAULT_SETTING: {
                checkDefaultBrowserSettings();
                break;
            }
        }
    }

    private void checkDefaultBrowserSettings() {
        if (mSettings.isAlwaysCheck()) {
            CheckDefaultBrowserSettings.checkDefaultBrowserSettings(this, mSettings);
        }
    }

    /**
     * Hides both top panels together. showMenu and makeFullScreen may show the address panel again
     * on its own.
     */
    @Override
    public void hideTopContent() {
        mTabPanel.setVisibility(View.GONE);
        mAddressPanel.setVisibility(View.GONE);
    }

    @Override
    public void showTopContent() {
        mTabPanel.setVisibility(View.VISIBLE);
        mAddressPanel.setVisibility(View.VISIBLE);
    }

    /**
     * A window opened by a page is tagged with the local app id and gets a tab item, which becomes
     * the current tab.
     */
    @Override
    public void onCreateWindow(BrowserClientView view) {
        ((MxBrowserClientView) view).setAppId("com.mx.garralia.local");
        mTabPanel.addItem(view.getTitle(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    }

    /**
     * Clears both history status bits first, so the next start sees a clean exit. The cleanup task
     * is started last, and its completion kills the process.
     */
    @Override
    protected void onMxDestroy() {
        super.onMxDestroy();
        makrupLastCloseHistory();
        WebIconDatabase.getInstance().close();
        mHelper.resetState();
        BroadcastDispatcher.getInstance().unRegisterListener(this);
        mSettings.deleteObserver(mSettingsObserver);
        mClientViewContainer.destory();
        MxTaskManager.getInstance().executeTask(getNotifyHandler(), MxTaskDefine.CLEAN_DATA_ON_EXIT);
        com.mx.garralia.app.plurk.Configuration.getInstance(MxBrowserActivity.this).destroy();
    }

    /**
     * Keeps the tab title and address panel in step with the newly active view. Web views get a
     * 1500 ms long-press timeout, and other views get the detector's default.
     */
    @Override
    public void onClientViewActivised(BrowserClientView cv) {
        mTabPanel.setTabTitle(cv.getTitle());
        updateAddress(cv.getFavicon(), cv.getUrl(), cv.getLoadingProgress());
        Log.v(LOGTAG, "onClientViewActivity(); view: " + cv);
        if (cv instanceof MxWebClientView) {
            mGestureDetector.setLongPressTimeout(1500);
        } else {
            mGestureDetector.resetLongPressTimeout();
        }
    }


    /**
     * Only when no tab shows the URL at the bottom of its list is a new last tab opened.
     */
    public void openUrlInSingleInstance(String url) {
        if (!activeExistClientViewByUrl(url, true)) {
            openUrlInTab(url, NewViewLocationInTab.LAST, "com.mx.garralia.local", true);
        }
    }

    /**
     * With top true, only index 0 of each group's list is checked, and a match counts only if that
     * entry is also the group's current index. In that case only the tab is selected. With top
     * false, the whole list is searched and the matching entry becomes current.
     */
    private boolean activeExistClientViewByUrl(String url, boolean top) {
        for (int i = 0; i < getViewManager().getCountGroups(); i++) {
            final ClientViewManager<BrowserClientView>.ClientViewGroup cvg = getViewManager().getGroup(i);
            final ArrayList<BrowserClientView> groupViews = cvg.getBackForwardList();
            int loop;
            if (top) {
                loop = 1;
            } else {
                loop = groupViews.size();
            }
            for (int j = 0; j < loop; j++) {
                if (groupViews.get(j).getUrl().equals(url)) {
                    if (!top) {
                        cvg.setCurrentIndex(j);
                        getViewManager().setActiveGroup(cvg);
                        mTabPanel.setCurrentTab(i, false);
                        return true;
                    } else {
                        // A match below a newer current entry breaks out to the next group instead
                        // of counting.
                        if (cvg.getCurrentIndex() == 0) { // is top
                            mTabPanel.setCurrentTab(i, false);
                            return true;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Back first navigates the active view's history. At its start, an RSS view returns to the RSS
     * channel list, and a local view switches to the tab on its left. Otherwise the base class
     * handles the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getViewManager().getActiveClientView().canGoBack()) {
                getViewManager().getActiveClientView().goBack();
                return true;
            } else {
                String appid = getViewManager().getActiveClientView().getAppId();
                if (appid != null && appid.equals("com.mx.rssreader")) {
                    final Intent intent = new Intent(MxBrowserActivity.this, RssActivity.class);
                    intent.setAction("com.mx.rsswidget.RETURN_RSS_CHANNEL_ITEM");
                    startActivity(intent);
                    return true;
                } else if (appid != null && appid.equals("com.mx.garralia.local")) {
                    final int curGroupIdx = getViewManager().getActiviteGroupId();
                    if (curGroupIdx > 0) {
                        mTabPanel.setCurrentTab(curGroupIdx - 1, false);
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (mAddressPanel.getVisibility() == View.GONE) {
                mAddressPanel.setVisibility(View.VISIBLE);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The float toolbar may be absent from the layout, in which case nothing happens.
     */
    private void showFloatToolBar() {
        FloatToolbar floatToolbar = (FloatToolbar) findViewById(R.id.float_tool_bar);
        if (floatToolbar != null) {
            floatToolbar.show();
        }
    }

    /**
     * In full screen the address panel and bottom bar are shown before the menu opens, while the
     * tab panel stays hidden.
     */
    @Override
    protected void showMenu() {
        if (mFullScreenMode) {
            showTopContent();
            // force back address edit mode
            mTabPanel.setVisibility(View.GONE);
            // Shows the address panel on its own after showTopContent made both panels visible.
            mAddressPanel.setVisibility(View.VISIBLE);
            showBottomContent();
        }
        super.showMenu();
    }

    /**
     * While the address panel is in state 1 (loading), entering full screen still shows it. The
     * tab panel stays hidden.
     */
    @Override
    protected void makeFullScreen(boolean fullScreen) {
        super.makeFullScreen(fullScreen);
        // keep the address panel visible while a page is loading
        if (fullScreen) {
            if (mAddressPanel.getState() == 1) {
                showTopContent();
                mTabPanel.setVisibility(View.GONE);
                mAddressPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The touch event is consumed only when the gesture detector handles it. Otherwise the base
     * class gets it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mGestureDetector.onTouchEvent(event)) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    /**
     * OK starts disabled and is enabled only while the feedback field is non-empty. The contact
     * field is optional.
     */
    private void showFeedbackDialog() {

        final View v = View.inflate(this, R.layout.feedback, null);
        final EditText contactEd = (EditText) v.findViewById(R.id.feedback_contact_ed);
        final EditText feedbackEd = (EditText) v.findViewById(R.id.feedback_ed);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_feedback).setIcon(
                R.drawable.m_menu_feedback).setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Each button and cancel path sets the framework-private Dialog field mShowing
                    // to true through reflection. A ReflectionException is only printed.
                    ReflectionUtils.setFieldValue(Dialog.class, dialog, "mShowing", true);
                } catch (ReflectionUtils.ReflectionException e) {
                    e.printStackTrace();
                }
                mFeedbackDialog = null;
                try {
                    // A failed post shows the failure toast. The dialog reference is cleared
                    // either way.
                    postFeedback(contactEd.getText().toString(), feedbackEd.getText().toString());
                    showToastMessage(getString(R.string.feedback_post));
                } catch (IOException e) {
                    showToastMessage(getString(R.string.feedback_failed));
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mFeedbackDialog = null;
                try {
                    ReflectionUtils.setFieldValue(Dialog.class, dialog, "mShowing", true);
                } catch (ReflectionUtils.ReflectionException e) {
                    e.printStackTrace();
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                mFeedbackDialog = null;
                try {
                    ReflectionUtils.setFieldValue(Dialog.class, dialog, "mShowing", true);
                } catch (ReflectionUtils.ReflectionException e) {
                    e.printStackTrace();
                }
            }

        }).create();
        dialog.show();

        // getButton is called after show(), once the dialog's buttons exist.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        feedbackEd.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(feedbackEd.getText().length() > 0);
            }
        });

        // Stored so onConfigurationChanged can rebuild the dialog and carry over the typed text.
        mFeedbackDialog = dialog;

    }

    /**
     * Sends a UTF-8 form with action, version code, SDK level, contact and text to the feedback
     * URL. Network failures surface as IOException to the caller.
     */
    private void postFeedback(final String user, final String feedback) throws IOException {
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("action", "feedback"));
        nvps.add(new BasicNameValuePair("version", Integer.toString(MxBrowserProperties.VERSION_CODE)));
        nvps.add(new BasicNameValuePair("sdk", Integer.toString(MxBrowserProperties.SDK_VER)));
        nvps.add(new BasicNameValuePair("user", user));
        nvps.add(new BasicNameValuePair("feedback", feedback));
        new MxHttpClient().post(MxBrowserProperties.DEFAULT_FEEDBACK_URL, new UrlEncodedFormEntity(nvps, "UTF-8"));
    }

    /**
     * Inspects each touch before the container dispatches it. A drag past the slop toggles the
     * address panel by direction, unless copy mode takes over the event.
     */
    private class ClientViewTouchHooker extends MxFrameLayout.MxTouchHook {

        /**
         * Pixel distance on either axis before a drag counts as movement.
         */
        private static final int TOUCH_SLOP = 20;

        private int mLastMotionX;

        private int mLastMotionY;

        private boolean isMoved;

        @Override
        public boolean beforeDispatchTouchEvent(MotionEvent event) {
            // In copy mode each event is redispatched to the container and consumed. Finger-up
            // opens the page's context menu and ends copy mode.
            if (mCopying) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((BrowserClientView) getViewManager().getActiveClientView()).getView().showContextMenu();
                    mCopying = false;
                }
                mClientViewContainer.reDispatchTouchEvent(event);
                return true;
            }
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            switch (event.getAction()) {
                // A touch in full screen re-applies full screen, which keeps the address panel
                // showing during a load.
                case MotionEvent.ACTION_DOWN: {
                    if (mFullScreenMode) {
                        makeFullScreen(true);
                    }
                    mLastMotionX = x;
                    mLastMotionY = y;
                    isMoved = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // the address panel is only toggled by the move that first passes the slop
                    if (!isMoved) {
                        // For example, a down at (100,100) followed by a move to (105,130) gives
                        // dy = 30 > 20, so the drag counts as moved. It also passes the vertical
                        // check below, because |30| > |5|.
                        if (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math.abs(mLastMotionY - y) > TOUCH_SLOP) {
                            isMoved = true;
                            showFloatToolBar();
                        } else {
                            break;
                        }
                        // Dragging down shows the panel only when the page cannot scroll down, the
                        // panel is hidden and the screen is not full screen.
                        if (isMoved && y > mLastMotionY) {
                            if (!getViewManager().getActiveClientView().canScrollDown()
                                    && mAddressPanel.getVisibility() == View.GONE && !isFullScreenMode()) {
                                if (Math.abs(y - mLastMotionY) > Math.abs(x - mLastMotionX)) {
                                    mAddressPanel.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (isMoved && y < mLastMotionY) {
                            // Dragging up hides the panel unless it is in state 1, the loading
                            // state.
                            if ( mAddressPanel.getVisibility() == View.VISIBLE && mAddressPanel.getState() != 1) {
                                if (Math.abs(y - mLastMotionY) > Math.abs(x - mLastMotionX)) {
                                    mAddressPanel.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    break;
                }
            }
            // Returns false, so the event still goes through normal dispatch after this
            // inspection.
            return false;
        }

        @Override
        public void afterDispatchTouchEvent(MotionEvent event) {
        }

    }

    private class GestureDetectorListenerImpl extends GestureDetector.SimpleOnGestureListener {

        /**
         * A long press opens the active page's context menu. The press delay is the timeout set in
         * onClientViewActivised.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            ((BrowserClientView) getViewManager().getActiveClientView()).getView().showContextMenu();
        }

    }

    /**
     * Only the tab panel gets the tab context menu, whose ids come back through
     * handleDefaultCommand. All other views return true without adding items.
     */
    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof TabPanel) {
            new MxMenuInflater(getBaseContext()).inflate(R.xml.tab_contextmenu, menu);
        }
        return true;
    }

    /**
     * A null URL fails with a toast. Otherwise the URL is both stored in
     * "default_homepage_setting" and written to the static HOME_URL.
     */
    private void setHomepage() {
        String url = ((BrowserClientView) getViewManager().getActiveClientView()).getUrl();
        if (url == null) {
            showToastMessage(getString(R.string.set_homepage_fail));
        } else {
            BrowserSettings.getInstance().setPreferenceValues("default_homepage_setting", url);
            MxURIDefine.HOME_URL = url;
            showToastMessage(getString(R.string.set_homepage_success));
        }
    }

    /**
     * Shows the active page's title and URL. The dialog is stored in mPageInfoDialog so a
     * configuration change can rebuild it, and OK or cancel clears that field.
     */
    private void showPagePropertiesDialog() {

        final AlertDialog page_dialog = new AlertDialog.Builder(this).setTitle(R.string.page_info_dialog_title).setIcon(R.drawable.icon)
                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mPageInfoDialog = null;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mPageInfoDialog = null;
                    }
                }).create();

        final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.page_properties, null);
        ((TextView)viewGroup.findViewById(R.id.page_title)).setText(((BrowserClientView)getViewManager().getActiveClientView()).getTitle());

        final String url = ((BrowserClientView)getViewManager().getActiveClientView()).getUrl();
        ((TextView)viewGroup.findViewById(R.id.page_url)).setText(url);

        // The URL is captured when the dialog is built, so the copy button copies the page as it
        // was then.
        viewGroup.findViewById(R.id.page_url_copy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(url);
                showToastMessage(getString(R.string.copied_to_clipboard));
                page_dialog.dismiss();
            }
        });

        page_dialog.setView(viewGroup);
        page_dialog.show();
        mPageInfoDialog = page_dialog;
    }

    /**
     * The no-connectivity flag defaults to false when absent. It is passed inverted for
     * CONNECTIVITY_ACTION and unchanged for any other action.
     */
    @Override
    public void onReceiveAction(Context context, Intent intent) {
        Log.i(LOGTAG, "net work state change " + intent.getAction());
        final boolean offline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ((BrowserClientView) getViewManager().getActiveClientView()).setoffline(!offline);
        } else {
            ((BrowserClientView) getViewManager().getActiveClientView()).setoffline(offline);
        }
    }

    /**
     * The address panel serves as the search component.
     */
    @Override
    public View getSearchComponentView() {
        return mAddressPanel;
    }
}
