/*
 * Hosts one WebView for a page and ties it to the browser around it. The WebViewClient and
 * WebChromeClient pass load state, progress, titles, icons, followed links and new windows to the
 * client view listener, while back, forward, zoom, offline and scrolling go to the WebView, with
 * back and forward falling back to the superclass. Long presses on the page come back through
 * showContextMenuForChild, and onCreateMxContextMenu picks a link, image or page menu from the hit
 * test and keeps the address for onMxMenuItemClick. Browser settings reach the WebView through an
 * observer that destory removes.
 */
package com.mx.garralia.clientviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.BrowserSettings;
import com.mx.garralia.CommandDef;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxURIDefine;
import com.mx.garralia.MxWebView;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.download.DownloadUtils;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;
import com.mx.utils.ReflectionUtils;

import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view of every web page. It hosts an MxWebView, reports the page's events to the listener,
 * takes the toolbar commands for the page and shows the long-press menus for links, images and
 * the page itself.
 */
public class MxWebClientView extends MxBrowserClientView {

    private static final String LOGTAG = "MxWebClientView";

    private final MxWebView mWebView;

    /**
     * Observer BrowserSettings returns for this WebView's settings, kept so destory can remove it.
     */
    private final Observer mSettingsObserver;

    /**
     * Last value given to setNetworkAvailable, reported back by offline().
     */
    private boolean mOffline = false;

    /**
     * Set by selectText; the next long press copies the selection instead of opening a menu.
     */
    private boolean mSelectingText = false;

    /** The link or image address the open long-press menu is for, and the link's text. */
    private String mContextUrl;
    private String mContextTitle;

    private final Handler mFocusNodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // requestFocusNodeHref fills the message data asynchronously, so the link text arrives
            // here, possibly after the menu is already open.
            mContextTitle = msg.getData().getString("title");
        }
    };

    public MxWebClientView(MxActivity<?> activity, BrowserClientViewListener l) {
        super(activity, l, FLAG_SUPPORT_GATE | FLAG_SUPPORT_COPY | FLAG_SUPPORT_AS_BOOKMARK | FLAG_SUPPORT_REFERSH);
        mWebView = new MxWebView(activity);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // mUrl is kept current at both start and finish, so an address that changes during
                // the load is reflected.
                mUrl = url;
                notifyLoadStart();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mUrl = url;
                notifyLoadFinish();
            }

            /**
             * A link the user follows in the page goes to the listener, which opens it in a view
             * of its own. Redirects, frames and about:/javascript: stay in this view.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load the address itself; only user navigation
                // in the main frame is offered to the listener.
                if (!request.isForMainFrame() || request.isRedirect() || url.startsWith("about:")
                        || url.startsWith("javascript:")) {
                    return false;
                }
                // When the listener returns true it has taken the link, and this view does not
                // load it.
                return getClientViewListener().shouldOverrideUrlLoading(MxWebClientView.this, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                getClientViewListener().doUpdateVisitedHistory(MxWebClientView.this, url, isReload);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                notifyUpdateProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The last argument is true when this view is not the active one, so the listener
                // can treat it as a background update.
                getClientViewListener().onReceivedTitle(MxWebClientView.this, title, !isActive());
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                getClientViewListener().onReceivedIcon(MxWebClientView.this, icon, !isActive());
            }

            /**
             * window.open: the new page gets a web view of its own in a new tab.
             */
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The child view is put in a new group before its WebView is handed back through
                // the transport.
                MxWebClientView child = new MxWebClientView(getActivity(), getClientViewListener());
                getActivity().getViewManager().createNewGroup(child, true);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child.mWebView);
                // Sending the message makes the opening WebView load the new window into the
                // child's WebView.
                resultMsg.sendToTarget();
                getClientViewListener().onCreateWindow(child);
                // True tells the WebView that a window was created.
                return true;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                DownloadUtils.onDownloadStart(getActivity(), url, userAgent, contentDisposition, mimetype,
                        contentLength);
            }
        });
        BrowserSettings settings = BrowserSettings.getInstance();
        mSettingsObserver = settings.addObserver(mWebView.getSettings());
        // Calling update directly applies the current settings now, before any change is
        // announced.
        mSettingsObserver.update(settings, null);
        addView(mWebView);
    }

    @Override
    protected void doLoadUrl(String url) {
        // Every load goes through gate, so the marker matches the current gate mode.
        mWebView.loadUrl(gate(url));
    }

    /**
     * With the gate on, web addresses carry the gate marker; with it off, they lose it.
     */
    private String gate(String url) {
        // Any marker is removed first, so switching the mode never stacks markers; a '?' left at
        // the end by the removal is dropped too.
        String plain = url.replace(MxURIDefine.GATE_IDENTIFIER, "");
        if (plain.endsWith("?")) {
            plain = plain.substring(0, plain.length() - 1);
        }
        BrowserSettings settings = BrowserSettings.getInstance();
        // Only addresses starting with http, which includes https, get the marker, and only when
        // gate is both supported and switched on; the marker follows a new '?' when there is no
        // query, or is appended directly after an existing one.
        if (settings.sSupportsGate && settings.isUseGateWayMode() && plain.startsWith("http")) {
            return plain + (plain.indexOf('?') < 0 ? "?" : "") + MxURIDefine.GATE_IDENTIFIER;
        }
        return plain;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the page needs focus for key input
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !mWebView.hasFocus()) {
            mWebView.requestFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void stopLoading() {
        // The WebView stops first, then the superclass runs its own stop handling.
        mWebView.stopLoading();
        super.stopLoading();
    }

    @Override
    public void reload() {
        mWebView.reload();
    }

    @Override
    public boolean canGoBack() {
        // Page history comes first; once it is used up, the superclass decides.
        return mWebView.canGoBack() || super.canGoBack();
    }

    @Override
    public void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.goBack();
        }
    }

    @Override
    public boolean canForward() {
        return mWebView.canGoForward() || super.canForward();
    }

    @Override
    public void goForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        } else {
            super.goForward();
        }
    }

    @Override
    public void zoomIn() {
        mWebView.zoomIn();
    }

    @Override
    public void zoomOut() {
        mWebView.zoomOut();
    }

    @Override
    public boolean supportZoom() {
        return true;
    }

    @Override
    public String getTitle() {
        String title = mWebView.getTitle();
        return TextUtils.isEmpty(title) ? super.getTitle() : title;
    }

    @Override
    public Bitmap getFavicon() {
        return mWebView.getFavicon();
    }

    @Override
    public void setoffline(boolean offline) {
        mOffline = offline;
        mWebView.setNetworkAvailable(!offline);
    }

    @Override
    public boolean offline() {
        return mOffline;
    }

    @Override
    public boolean canScrollUp() {
        // True while the page has content further down; canScrollDown below asks about content
        // further up.
        return mWebView.canScrollVertically(1);
    }

    @Override
    public boolean canScrollDown() {
        return mWebView.canScrollVertically(-1);
    }

    /**
     * Starts text selection; the long press that ends it copies the selected text.
     */
    @Override
    public void selectText() {
        try {
            // emulateShiftHeld is a hidden WebView method, so it is called by reflection; where it
            // is missing only a warning is logged and the flag is still set.
            ReflectionUtils.executeMethod(WebView.class, mWebView, "emulateShiftHeld", new Class[0], new Object[0]);
        } catch (ReflectionUtils.ReflectionException e) {
            Log.w(LOGTAG, "selectText;" + e);
        }
        mSelectingText = true;
    }

    private void copySelection() {
        mWebView.evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
            public void onReceiveValue(String value) {
                String text = null;
                try {
                    // evaluateJavascript returns the result as JSON, here a quoted and escaped
                    // string; wrapping it in brackets lets JSONArray decode it, so a selection
                    // across two lines comes back with a real line break.
                    text = new JSONArray("[" + value + "]").optString(0, null);
                } catch (JSONException e) {
                    Log.w(LOGTAG, "copySelection;" + e);
                }
                // An empty selection copies nothing and shows no toast.
                if (!TextUtils.isEmpty(text)) {
                    copy(text);
                }
            }
        });
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
        showToastMessage(getContext().getString(R.string.copied_to_clipboard));
    }

    /** The page's own long press opens this view's menu. */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Long presses in the WebView bubble up here and open this view's own menu, so
        // onCreateMxContextMenu can inspect the hit.
        if (originalView == mWebView) {
            return showContextMenu();
        }
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (mSelectingText) {
            // The long press that ends selection copies the text; returning false opens no menu.
            mSelectingText = false;
            copySelection();
            return false;
        }
        WebView.HitTestResult result = mWebView.getHitTestResult();
        // A missing hit test result is treated as an unknown spot and gets the page menu.
        int type = result == null ? WebView.HitTestResult.UNKNOWN_TYPE : result.getType();
        mContextUrl = result == null ? null : result.getExtra();
        // Cleared each time so a previous link's text is not reused for this one.
        mContextTitle = null;
        int menuRes;
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            // Only links request their text; it reaches mContextTitle through mFocusNodeHandler
            // later.
            mWebView.requestFocusNodeHref(mFocusNodeHandler.obtainMessage());
            menuRes = R.xml.browser_contextmenu_link;
        } else if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menuRes = R.xml.browser_contextmenu_image;
        } else {
            menuRes = R.xml.browser_contextmenu_blank;
        }
        new MxMenuInflater(getContext()).inflate(menuRes, menu);
        return true;
    }

    @Override
    public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
        // Uses the address saved when the menu was built.
        String url = mContextUrl;
        switch (item.getCommandId()) {
            case R.id.open_newtab_context_menu_id:
            case R.id.view_image_context_menu_id:
                openNewUrl(url, true);
                break;
            case R.id.open_newtab_background_context_menu_id:
                openNewUrl(url, true, false);
                break;
            case R.id.bookmark_context_menu_id:
                // If the link text has not arrived yet, or is empty, the address doubles as the
                // title.
                addBookmark(url, TextUtils.isEmpty(mContextTitle) ? url : mContextTitle);
                break;
            case R.id.save_link_context_menu_id:
            case R.id.download_context_menu_id:
                // A menu knows no content disposition, MIME type or length, so these go as null
                // and -1.
                DownloadUtils.onDownloadStart(getActivity(), url, mWebView.getSettings().getUserAgentString(), null,
                        null, -1);
                break;
            case R.id.share_link_context_menu_id:
                // The address serves as both the subject and the text.
                AppUtils.shareMessage(getActivity(), url, url);
                break;
            case R.id.copy_link_context_menu_id:
                copy(url);
                break;
            default:
                // page items of the blank menu are the activity's tab commands
                super.onMxMenuItemClick(item, menuInfo);
                break;
        }
    }

    private void addBookmark(String url, String title) {
        Intent intent = new Intent(getActivity(), BookmarkActivity.class);
        // The extras carry a new flag, the address and the title to BookmarkActivity.
        intent.putExtra("new", true);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean handleCommand(int commandid, View view) {
        switch (commandid) {
            case CommandDef.EVENT_MENU_SAVE_BOOKMARK:
            case R.id.gesture_add_bookmark:
                addBookmark(getUrl(), getTitle());
                return true;
            case CommandDef.EVENT_GATE_SWITCH: {
                BrowserSettings settings = BrowserSettings.getInstance();
                // The mode is flipped in the stored preferences, and the current address is then
                // loaded again under the new mode.
                boolean gate = !settings.isUseGateWayMode();
                settings.setPreferenceValues("use_gateway_mode", gate);
                showToastMessage(getContext().getString(gate ? R.string.gate_mode_wap : R.string.gate_mode_www));
                onScreenSizeChange();
                loadUrl(getUrl());
                return true;
            }
            case R.id.gesture_backward:
                goBack();
                return true;
            case R.id.gesture_forward:
                goForward();
                return true;
            case R.id.gesture_refresh:
                reload();
                return true;
            case R.id.gesture_share_url:
                AppUtils.shareMessage(getActivity(), getTitle(), getUrl());
                return true;
            default:
                return super.handleCommand(commandid, view);
        }
    }

    /** Back and forward change with each page, so the toolbars follow. */
    @Override
    protected void onLoadFinish() {
        // Only the active view refreshes the toolbars; a background tab's load leaves them alone.
        if (isActive()) {
            afterActive();
        }
    }

    @Override
    public void destory() {
        super.destory();
        // The observer is removed so later settings changes no longer reach this WebView; the
        // WebView is then stopped and detached from the layout before it is destroyed.
        BrowserSettings.getInstance().deleteObserver(mSettingsObserver);
        mWebView.stopLoading();
        removeView(mWebView);
        mWebView.destroy();
    }
}
