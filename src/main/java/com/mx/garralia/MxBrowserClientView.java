/*
 * Abstract base for browser client views: it keeps the current URL, the loading progress and
 * feature flags, passes load events on to a BrowserClientViewListener, and keeps the bottom and
 * floating toolbars in step with the view's state. Subclasses do the real loading in doLoadUrl and
 * report through notifyLoadStart, notifyUpdateProgress and notifyLoadFinish, which set
 * mLoadingProgress and then call the listener. When the view becomes active, afterActive refreshes
 * both toolbars. Button states are set by position, so the order in which setupFloatToolbar and
 * setupBottomToolbar add buttons must match the indices used by the update methods.
 */
package com.mx.garralia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.ClientViewManager;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxToolBar;
import com.mx.utils.HttpUtils;
import com.mx.utils.Log;
import com.mx.utils.Utils;

import java.util.Hashtable;

public abstract class MxBrowserClientView extends MxClientView 
implements BrowserClientView, MxContextMenu.MxContextMenuListener{
	private static final String LOGTAG = "MxBrowserClientView";
	/**
	 * Bit flags combined into the constructor's flag argument and tested with a mask; for example
	 * 0x2 | 0x10 = 0x12 enables both the gate slot and the refresh button.
	 */
	public static final int FLAG_SUPPORT_GATE = 0x2;
	public static final int FLAG_SUPPORT_COPY = 0x4;
	public static final int FLAG_SUPPORT_AS_BOOKMARK = 0x8;
	public static final int FLAG_SUPPORT_REFERSH = 0x10;
	int mFlags = 0;
	/**
	 * Static, so it is shared by every instance: only the first view constructed in the process
	 * builds the bottom toolbar. Later views rely on updateBottomToolbarStatus rebuilding it when
	 * itemHasChange reports a change.
	 */
	private static boolean mToolbarInit = false;
	
	boolean mOffline = false;
	protected String mUrl = null;
	/**
	 * A value of 100 means no load is in progress; notifyLoadStart resets it to 0 and
	 * notifyLoadFinish sets it back to 100.
	 */
	protected int mLoadingProgress = 100;
	
	BrowserClientViewListener mListener = null;
	String mAppId = null;
	
	/**
	 * Takes everything after the first '?' and passes it to HttpUtils.extractQuery. With no '?',
	 * an empty string is passed. A fragment is not stripped, so "a?x=1#f" passes "x=1#f".
	 */
	public Hashtable<String,String> getQueryData(String url){
		String query = "";
		Hashtable<String,String> ht = new Hashtable<String,String>();
		int idx = url.indexOf('?');
		if(idx >= 0){
			query = url.substring(idx + 1);
		}
		HttpUtils.extractQuery(query, ht);
		
		return ht;
	}
	
	public BrowserClientViewListener getClientViewListener(){
		return mListener;
	}
	
	public MxBrowserClientView(MxActivity<?> com, BrowserClientViewListener l){
		this(com, l, 0);
	}
	
	/**
	 * The listener is stored before the toolbar setup. setupBottomToolbar does nothing if the main
	 * frame has no mx_tool_bar.
	 */
	public MxBrowserClientView(MxActivity<?> com, BrowserClientViewListener l, int flag) {
		super(com);
		mListener = l;
		if(!mToolbarInit){
			setupBottomToolbar();
			mToolbarInit = true;
		}
		mFlags = flag;
	}
	
	public void setAppId(String id){
		mAppId = id;
	}
	
	@Override
	public String getAppId() {
		return mAppId;
	}
	
	/**
	 * The check on active comes last and overrides newGroup, so (newGroup=false, active=false)
	 * still sends OPEN_BG_IN_NEW. The explicit class name routes the intent to MxBrowserActivity
	 * with a fixed application id extra.
	 */
	public void openNewUrl(String url, boolean newGroup, boolean active){
		Intent intent = null;
		if(newGroup){
			intent = new Intent("com.mx.garralia.OPEN_IN_NEW");
		}else{
			intent = new Intent("com.mx.garralia.OPEN_CURRENT");
		}
		if(!active){
			intent = new Intent("com.mx.garralia.OPEN_BG_IN_NEW");
		}
		intent.setData(Uri.parse(url));
		intent.putExtra("com.mx.garralia.application_id", "com.mx.garralia.local");
		intent.setClassName(getActivity(), MxBrowserActivity.class.getName());
		getActivity().startActivity(intent);
	}
	
	public void openNewUrl(String url, boolean newGroup){
		openNewUrl(url, newGroup, true);
	}
	
	/**
	 * Same as openNewUrl(url, false, true), so the intent action is OPEN_CURRENT.
	 */
	public void openNewUrl(String url){
		openNewUrl(url, false);
	}
	
	@Override
	public Bitmap getFavicon() {
		return null;
	}

	@Override
	public String getTitle() {
		return getActivity().getResources().getString(R.string.view_title_default);
	}

	/**
	 * The URL is stored before the subclass starts loading, so getUrl already returns the target
	 * while the load is under way.
	 */
	@Override
	public void loadUrl(String url) {
		mUrl = url;
		doLoadUrl(url);
	}
	
	protected abstract void doLoadUrl(String url);

	@Override
	public void reload() {
	}

	/**
	 * Reports a finished load to the listener at once, on the calling thread, and leaves
	 * mLoadingProgress unchanged.
	 */
	@Override
	public void stopLoading() {
		getClientViewListener().onLoadFinish(this, getUrl(), !isActive());
	}

	/**
	 * Never returns null; before the first loadUrl it returns "".
	 */
	@Override
	public String getUrl() {
		return mUrl == null ? "" : mUrl;
	}

	@Override
	public String toString() {
		return super.toString() + "@" + mUrl;
	}

	@Override
	public void selectText() {
	}

	@Override
	public void zoomIn() {
	}

	@Override
	public void zoomOut() {
	}	
	
	@Override
	public  boolean supportZoom(){
		return false;
	}
	
	/**
	 * The runnable sends the progress argument it captured, not the field, so a later call can
	 * change mLoadingProgress before an earlier runnable has run.
	 */
	protected void notifyUpdateProgress(int progress){
		mLoadingProgress = progress;
		// mLoadingProgress changes at once, while the listener hears of it later on the UI thread.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				getClientViewListener().onLoadProgressChange(MxBrowserClientView.this, progress, !isActive());
			}
		});
	}
	
	/**
	 * Unlike the other notify methods, this calls the listener on the calling thread rather than
	 * posting to the UI thread. The favicon passed is null unless a subclass overrides getFavicon.
	 */
	protected void notifyLoadStart(){
		mLoadingProgress = 0;
		getClientViewListener().onLoadStart(this, getUrl(), getFavicon(), !isActive());
	}
	
	/**
	 * Progress reaches 100 at once. On the UI thread the listener hears of the finish first, then
	 * the onLoadFinish hook runs.
	 */
	protected void notifyLoadFinish(){
		mLoadingProgress = 100;
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				getClientViewListener().onLoadFinish(MxBrowserClientView.this, getUrl(), !isActive());
				onLoadFinish();
			}
		});
	}
	
	
	
	/**
	 * Hook for subclasses; it runs on the UI thread after the listener has been told the load
	 * finished.
	 */
	protected void onLoadFinish(){
		
	}
	
	@Override
	public  void onScreenSizeChange(){
		updateFloatToolbar();
	}
	
	/**
	 * Wraps both toolbar refreshes between Utils.logStart and logEnd under the "MxToolbar" tag.
	 */
	private void updateToolbarStatus(){
		Utils.logStart();
		updateFloatToolbar();
		updateBottomToolbarStatus();
		Utils.logEnd("MxToolbar");
	}
	
	/**
	 * Indices 0, 1, 3 and 4 are back, forward, refresh and bookmark, in setupBottomToolbar's add
	 * order. Index 2 (home) and index 5 are left alone. The toolbar is rebuilt first if its items
	 * changed, so the indices refer to that layout.
	 */
	private void updateBottomToolbarStatus(){
		MxToolBar toolbar = (MxToolBar) getActivity().getMainFrame().findViewById(R.id.mx_tool_bar);
		if(toolbar!=null){
			if(toolbar.itemHasChange()){
				setupBottomToolbar();
			}
			if (canGoBack()) {
				toolbar.changeImageButtonState(0, 3);
			} else {
				toolbar.changeImageButtonState(0, 2);
			}
			if (canForward()) {
				toolbar.changeImageButtonState(1, 3);
			} else {
				toolbar.changeImageButtonState(1, 2);
			}
			if((mFlags & FLAG_SUPPORT_REFERSH) == FLAG_SUPPORT_REFERSH){
				toolbar.changeImageButtonState(3, 3);
			}else{
				toolbar.changeImageButtonState(3, 2);
			}
			if((mFlags & FLAG_SUPPORT_AS_BOOKMARK) == FLAG_SUPPORT_AS_BOOKMARK){
				toolbar.changeImageButtonState(4, 3);
			}else{
				toolbar.changeImageButtonState(4, 2);
			}
		}
	}
	
	 /**
	  * Slots: 0 back, 1 forward, 2 zoom in, 3 zoom out, 4 a placeholder (the rss icon id used as
	  * its command), 5 full screen. updateFloatToolbar later replaces slots 4 and 5 with
	  * setImageButton.
	  */
	 protected void setupFloatToolbar() {
		MxToolBar toolbar = (MxToolBar) getActivity().findViewById(R.id.float_tool_bar);
		toolbar.startUpdate();
		toolbar.reset();
		toolbar.addImageButton(CommandDef.EVENT_MENU_GO_BACK, R.drawable.tb_float_btn_backward, 
				R.drawable.tb_float_btn_bg, getActivity());
		toolbar.addImageButton(CommandDef.EVENT_MENU_GO_FORWARD, R.drawable.tb_float_btn_forward, 
				R.drawable.tb_float_btn_bg, getActivity());
		toolbar.addImageButton(CommandDef.EVENT_MENU_ZOOMIN, R.drawable.tb_float_zoom_in, 
				R.drawable.tb_float_btn_bg, getActivity());
		toolbar.addImageButton(CommandDef.EVENT_MENU_ZOOMOUT, R.drawable.tb_float_zoom_out, 
				R.drawable.tb_float_btn_bg, getActivity());
		toolbar.addImageButton(R.drawable.rss_icon, R.drawable.rss_icon, 
				R.drawable.tb_float_btn_bg, getActivity());
		toolbar.addImageButton(CommandDef.EVENT_MENU_FULL_SCREEN, R.drawable.tb_float_btn_fullscreen, 
				R.drawable.tb_float_btn_bg, getActivity());
		toolbar.finishUpdate();
	}
	
	 /**
	  * Once rebuilt, slot 4 (bookmark) is put in state 2 until updateBottomToolbarStatus sets it
	  * from FLAG_SUPPORT_AS_BOOKMARK.
	  */
	 protected void setupBottomToolbar(){
		MxToolBar toolbar = (MxToolBar)getActivity().getMainFrame().findViewById(R.id.mx_tool_bar);
		if(toolbar != null){
			toolbar.reset();
			toolbar.addImageButton(CommandDef.EVENT_MENU_GO_BACK, R.drawable.tb_float_btn_backward, 
					R.drawable.tb_btn_bg, getActivity());
			toolbar.addImageButton(CommandDef.EVENT_MENU_GO_FORWARD, R.drawable.tb_float_btn_forward, 
					R.drawable.tb_btn_bg, getActivity());
			toolbar.addImageButton(CommandDef.EVENT_MENU_OPEN_NAVIGATION, R.drawable.tb_btn_home, 
					R.drawable.tb_btn_bg, getActivity());
			toolbar.addImageButton(CommandDef.EVENT_DO_REFRESH, R.drawable.tb_btn_refresh, 
					R.drawable.tb_btn_bg, getActivity());
			toolbar.addImageButton(CommandDef.EVENT_MENU_SAVE_BOOKMARK, R.drawable.tb_btn_add_bookmark, 
					R.drawable.tb_btn_bg, getActivity());
			toolbar.addImageButton(CommandDef.EVENT_MENU_OPEN_MAIN, R.drawable.tb_btn_main_menu,
					R.drawable.tb_btn_bg, getActivity());
			toolbar.finishUpdate();
			toolbar.changeImageButtonState(4, 2);
		}
		
	}
	
	 /**
	  * The two branches differ only for back/forward and slot 5. In full screen, back and forward
	  * follow canGoBack/canForward; outside it they are forced to state 0. Slot 5 shows the
	  * close-fullscreen icon in full screen and the fullscreen icon otherwise.
	  */
	 private void updateFloatToolbar(){
		MxToolBar toolbar = (MxToolBar) getActivity().findViewById(R.id.float_tool_bar);
		if(toolbar != null){
			if(getActivity().isFullScreenMode()){
				if (toolbar.itemHasChange()) {
					setupFloatToolbar();
				}
				// Zoom buttons are enabled only when this view supports zoom and built-in zoom
				// controls are set.
				if (supportZoom() && BrowserSettings.getInstance().buildInZoomControls) {
					toolbar.changeImageButtonState(2, 1);
					toolbar.changeImageButtonState(3, 1);
				} else {
					toolbar.changeImageButtonState(2, 0);
					toolbar.changeImageButtonState(3, 0);
				}
	
				if (canGoBack()) {
					toolbar.changeImageButtonState(0, 1);
				} else {
					toolbar.changeImageButtonState(0, 0);
				}
				if (canForward()) {
					toolbar.changeImageButtonState(1, 1);
				} else {
					toolbar.changeImageButtonState(1, 0);
				}
				// The gate slot needs both the global sSupportsGate setting and this view's
				// FLAG_SUPPORT_GATE. Its icon shows whether gateway mode is in use.
				if(BrowserSettings.getInstance().sSupportsGate && (mFlags & MxBrowserClientView.FLAG_SUPPORT_GATE) == FLAG_SUPPORT_GATE){
					toolbar.changeImageButtonState(4, 1);
					if(BrowserSettings.getInstance().isUseGateWayMode()){
						toolbar.setImageButton(4, CommandDef.EVENT_GATE_SWITCH, 
								R.drawable.tb_float_use_gate, R.drawable.tb_float_btn_bg, getActivity());
					}else{
						toolbar.setImageButton(4, CommandDef.EVENT_GATE_SWITCH, 
								R.drawable.tb_float_unuse_gate, R.drawable.tb_float_btn_bg, getActivity());
					}
				}else{
					toolbar.changeImageButtonState(4, 0);
				}
				toolbar.setImageButton(5, CommandDef.EVENT_MENU_FULL_SCREEN,
						R.drawable.tb_float_close_fullscreen, R.drawable.tb_float_btn_bg,getActivity());
			}else{
				if (toolbar.itemHasChange()) {
					setupFloatToolbar();
				}
				
				if (supportZoom() && BrowserSettings.getInstance().buildInZoomControls){
					toolbar.changeImageButtonState(2, 1);
					toolbar.changeImageButtonState(3, 1);
				} else {
					toolbar.changeImageButtonState(2, 0);
					toolbar.changeImageButtonState(3, 0);
				}
				
				toolbar.changeImageButtonState(0, 0);
				toolbar.changeImageButtonState(1, 0);
				
				if(BrowserSettings.getInstance().sSupportsGate && (mFlags & MxBrowserClientView.FLAG_SUPPORT_GATE) == FLAG_SUPPORT_GATE){
					toolbar.changeImageButtonState(4, 1);
					if(BrowserSettings.getInstance().isUseGateWayMode()){
						toolbar.setImageButton(4, CommandDef.EVENT_GATE_SWITCH, 
								R.drawable.tb_float_use_gate, R.drawable.tb_float_btn_bg, getActivity());
					}else{
						toolbar.setImageButton(4, CommandDef.EVENT_GATE_SWITCH, 
								R.drawable.tb_float_unuse_gate, R.drawable.tb_float_btn_bg, getActivity());
					}
				}else{
					toolbar.changeImageButtonState(4, 0);
				}
				toolbar.setImageButton(5, CommandDef.EVENT_MENU_FULL_SCREEN, 
						R.drawable.tb_float_fullscreen, R.drawable.tb_float_btn_bg,
						getActivity());
			}
		}
	}

	@Override
	public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		return false;
	}

	/**
	 * The item's command id goes to the activity's handleCommand with a null second argument.
	 */
	@Override
	public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
		item.getCommandId();
		getActivity().handleCommand(item.getCommandId(), null);
		
	}

	/**
	 * The superclass runs first, then both toolbars are refreshed for this newly active view.
	 */
	@Override
	public void afterActive() {
		Log.d(LOGTAG, "afterActive(); ClientView: " + this.getClass().getName());
		super.afterActive();
		updateToolbarStatus();
	}

	@Override
	public void onResume() {
		//nothing to do
	}

	/**
	 * Each activation resets the search suggestion provider to the default one.
	 */
	@Override
	public void onActive() {
		super.onActive();
		MxSearchSuggestionProvider.getInstance().setCurrentProvider("provider://default");
	}

	@Override
	public boolean consumeUrl(CharSequence url) {
		return false;
	}
	
	/**
	 * Reads the scroll offset of the first child, or of this view if it has no children. A scrollY
	 * of 120 gives true; 0 gives false.
	 */
	@Override
	public boolean canScrollDown() {
		boolean bRet = false;
		if(getChildCount() > 0) {
			// Get Child Scroll Y ;;
			int nScrollY = getChildAt(0).getScrollY();
			if(nScrollY > 0){
				bRet = true;
			}
		} else {
			if(getScrollY() > 0) {
				bRet = true;
			}
		}
		return bRet;
	}

	@Override
	public boolean canScrollUp() {
		return false;
	}

	@Override
	public void setoffline(boolean b) {
		mOffline = b;
	}

	@Override
	public boolean offline() {
		return false;
	}
	
	/**
	 * Returns the last value set by a notify method, without clamping.
	 */
	@Override
	public int getLoadingProgress(){
		return mLoadingProgress;
	}
	
	/**
	 * The group is looked up while this view still belongs to it. Only then is this view removed
	 * and v activated.
	 */
	public void redirect(BrowserClientView v){
		ClientViewManager.ClientViewGroup cvg = getActivity().getViewManager().getGroupByClientView(this);
		cvg.removeView(this);
		getActivity().getViewManager().activeClientView(v);
	}

}
