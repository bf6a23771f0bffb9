/*
 * Shows a list of store groups, either categories or topics, fetched as XML under a logo header,
 * and opens a product view when a row is tapped or search text is entered. The constructors build
 * the list and an XML document handler, then an idle handler on the message queue sends the
 * request once. The handler, registered in onActive, reads the response and passes each item to
 * the adapter on the UI thread while progress moves from 80 to 100. Topic rows also collect icon
 * URLs, whose drawables are downloaded and stored in the adapter's map; until then a default icon
 * is shown.
 */
package com.mx.garralia.app.gfan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.app.gfan.GfanStore.GroupItemInfo;
import com.mx.garralia.app.gfan.GfanStore.RequsetArgs;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.MxToolBar;
import com.mx.calsato.XmlRequestGfan;
import com.mx.calsato.XmlResourceRequest;
import com.mx.utils.AppUtils;
import com.mx.utils.StringUtils;
import com.mx.veldavex.DocumentHandler;
import com.mx.veldavex.XmlHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MxGfanClientView extends MxBrowserClientView implements
		GfanAsyncTaskHandler{
	private static final String TAG = "MxGfanClientVIew";
	
	public static final int FLAG_MXGFAN_APP = 0;
	public static final int FLAG_MXGFAN_GAME = 1;
	public static final int FLAG_MXGFAN_TOPIC = 2;
	public static final int FLAG_MXGFAN_EBOOK = 3;
	
	public String mTitle;
	/**
	 * Picks the row style: category rows show a name and folder icon, topic rows a tall image.
	 * When false, a configuration change also rebuilds the adapter.
	 */
	private boolean isCategory;
	private Drawable mDefaultTopicIcon = null;
	
	/**
	 * While this stays -1 the idle handler sends no request.
	 */
	private int mCurrentFlag = -1;
	private MxListView mListView;
	private String mGroup;
	private GfanStore.RequsetArgs mRequestArgs;
	private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
	
    private XmlHandler mXmlHandler;
    
    private Handler mHandler = new DefaultHandler();
    private GroupAdapter mAdapter;
    private MxTaskManager mTaskManager = MxTaskManager.getInstance();
    private GfanStore mStore = new GfanStore(getActivity());
    
	public MxGfanClientView(MxActivity<?> context,
			BrowserClientViewListener listener,int flag) {
		super(context, listener, 16);
		mCurrentFlag = flag;
		setupUI(context);
		setupXMlHandler();
		getClientViewListener().onReceivedTitle(this,mTitle, false);
		addIdleHandler();
	}
	
	public MxGfanClientView(MxActivity<?> context,
			BrowserClientViewListener listener,RequsetArgs args) {
		super(context, listener, 16);
		this.mCurrentFlag = args.flag;
		this.mTitle = args.title;
		this.isCategory = args.isCategory;
		if(!isCategory){
		}
		this.mUrl = args.loadUrl;
		this.mRequestArgs = args;
		// getTitle falls back to the superclass title when args.title is null or empty.
		getClientViewListener().onReceivedTitle(this,getTitle(), false);
		setupUI(context);
		setupXMlHandler();
		addIdleHandler();
	}
	
	/**
	 * Delays the first request until after the constructor has returned and the queue has drained.
	 * Returning false from queueIdle removes the handler, so it runs only once. Looper.myQueue is
	 * static, so this is the queue of the thread running the constructor.
	 */
	private void addIdleHandler(){
		Looper looper = getActivity().getMainLooper();
		MessageQueue queue = looper.myQueue();
		// request the data once the message queue becomes idle
		queue.addIdleHandler(new MessageQueue.IdleHandler() {

			@Override
			public boolean queueIdle() {
				if(mCurrentFlag != -1)
					requestData(mRequestArgs);
				return false;
			}
		});
	}
	
	private void setupUI(MxActivity<?> context){
		mListView = new MxListView(context){

			@Override
			public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				return true;
			}
			
			@Override
			public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
			}
			
		};
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// List positions count the logo header. With one header, pos 3 gives adjust 2, the
				// third group; pos 0 is the logo and is ignored.
				int headCount = mListView.getHeaderViewsCount();
				int adjust = pos - headCount;
				
				if(pos < headCount){
					return;
				}
				
				if(adjust >= mAdapter.getCount())
					return;
				
				// getView tags every row with its GroupItemInfo, so the tag identifies the tapped
				// group.
				GroupItemInfo groupInfo = (GroupItemInfo) view.getTag();
				if(groupInfo == null){
					return;
				}
				Hashtable<String,String> params = getQueryData(mUrl);
				// The current view's group parameter becomes the keyword of the product request.
				String keyword = params.get("group");
				if("".equals(keyword)){
					return;
				}
				RequsetArgs args = mStore.getProductsRequestArgs(String.valueOf(0),
						groupInfo, "1", keyword, false);
				// The parent's title is swapped for the group name and groupid is added, so the
				// child's load URL names the chosen group.
				if(params.containsKey("title")){
					params.remove("title");
				}
				//optimize url
				params.put("groupid", groupInfo.id);
				params.put("title", groupInfo.name);
				args.loadUrl = mStore.makeLoadUrl(params);
				activeProductsClientView(args);
			}
		});
		AppUtils.setTileBackground(getContext().getResources(), R.drawable.bg, mListView);
		mAdapter = new GroupAdapter();
		
		// The header has to be added before setAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		addHeaderView();
		
		mListView.setAdapter(mAdapter);
		
		setContentView(mListView);
	}
	
	private void addHeaderView(){
		ImageView logoView = new ImageView(getContext());
		logoView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
		logoView.setBackgroundResource(R.drawable.gfan_product_logo_bg);
		logoView.setImageResource(R.drawable.gfan_product_logo);
		logoView.setScaleType(ImageView.ScaleType.FIT_START);
		// Passing false for isSelectable keeps the logo from acting as a clickable item.
		mListView.addHeaderView(logoView, null, false);
	}
	
	private void setupXMlHandler(){
		mXmlHandler = new DocumentHandler("response") {
			
			@Override
			public void handDocument(Document document) {
				// Progress is set to 80 before parsing, and notifyReceiveContent raises it toward
				// 100 item by item.
				notifyUpdateProgress(80);
				notifyReceiveContent(document);
				notifyLoadFinish();
			}
		};
	}
	
	@Override
	public String getTitle() {
		Log.i(TAG,"getTitle");
		return null != mTitle && !"".equals(mTitle) ? mTitle : super.getTitle();
	}

	@Override
	protected void doLoadUrl(String url) {
		
	}
	
	private void requestData(RequsetArgs args){
		notifyLoadStart();
		notifyUpdateProgress(20);
		try {
			// mHandler receives the task's messages; only the error message is acted on.
			mTaskManager.executeTask(new XmlRequestGfan(getActivity(),args.url,
					args.content,mHandler));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActive() {
		// Without this registration, parsed responses never reach this view's DocumentHandler.
		XmlResourceRequest.registerXmlHandler(mXmlHandler);
	}

	@Override
	public void afterActive() {
		super.afterActive();
		setupSearchButton();
	}

	@Override
	public void onDeActive() {
	}

	/**
	 * Chooses the parsing path by the name of the root's first child. Categories and topics both
	 * become GroupItemInfo rows; any other name adds nothing.
	 */
	protected void notifyReceiveContent(Document document){
		Element root = document.getDocumentElement();
		
		Node firstNode = root.getFirstChild();
		String nodeName = firstNode.getNodeName();
		
		if("categorys".equals(nodeName)){
			//application category id.
			int id = Integer.parseInt(((Element) firstNode).getAttribute("category_id"));
			NodeList apps = root.getElementsByTagName("category");
			int len = apps.getLength();
			if(len <= 0){
				onFoundNoItems();
				return;
			}
			for(int index = 0; index < len; index++){
				Element e = (Element) apps.item(index);
				GroupItemInfo info = mStore.findGroupItem(e);
				
				// The division runs after the multiplication, so the last item always gives 100.
				// Example with len 3: 80+20/3=86, 80+40/3=93, 80+60/3=100.
				int progress = 80 + (index + 1) * 20/ len;
				onFoundGroup(info,progress);
			}
			return;
		}
		
		if("topics".equals(nodeName)){
			ArrayList<String> iconUrls = new ArrayList<String>();
			NodeList apps = root.getElementsByTagName("topic");
			int len = apps.getLength();
			if(len <= 0){
				onFoundNoItems();
				return;
			}
			
			for(int index = 0; index < len; index++){
				Element e = (Element) apps.item(index);
				GroupItemInfo info = mStore.findGroupItem(e);
				int progress = 80 + (index + 1) * 20/ len;
				onFoundGroup(info,progress);
				// Icons that are already in the map are not requested again, so a reload reuses
				// them.
				if(info.iconUrl != null && !"".equals(info.iconUrl) && !mAdapter.mDrawableMap.containsKey(info.iconUrl)){
					iconUrls.add(info.iconUrl);
					Log.i(TAG,"URL: " + info.iconUrl + " size: " + iconUrls.size());
				}
			}
			// Downloads run one at a time on the thread that called this method. Each success is
			// posted to the UI thread, which updates the map and redraws the list.
			notifyLoadImages(iconUrls);
		}
	}
	
	private void notifyLoadImages(final ArrayList<String> urls){
		
		if(urls.size() > 0){
			for(String url:urls){
				try {
					Drawable dw = AppUtils.loadDrawable(url);
					if(dw == null){
						// A null result gets one retry; an IOException skips that URL and the loop
						// goes on to the next one.
						dw = AppUtils.loadDrawable(url);
					}
					
					Log.i(TAG,"the url is:" + url + "  the dw is: " + dw);
					if(dw != null){
						final String loadedUrl = url;
						final Drawable loadedDw = dw;
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mAdapter.putDrawable(loadedUrl, loadedDw);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				 
			}
		}
	}
	
	private void onFoundNoItems(){
		Runnable notifyUi = new Runnable() {
			
			@Override
			public void run() {
				showToastMessage(getResources().getString(R.string.haha_no_items));
			}
		};
		getActivity().runOnUiThread(notifyUi);
	}
	
	/**
	 * Progress is updated on the calling thread, but the item is added on the UI thread because
	 * the adapter's change notice must be sent there.
	 */
	private void onFoundGroup(final GroupItemInfo info,int prog){
		notifyUpdateProgress(prog);
		
		Runnable notifyUi = new Runnable() {
			
			@Override
			public void run() {
				mAdapter.addItem(info);
			}
		};
		getActivity().runOnUiThread(notifyUi);
	}
	
	@Override
	public boolean consumeUrl(CharSequence url) {
    	if(null == url || "".equals(url))
    		return true;
    	//test string if is the url.
    	Matcher m = StringUtils.URL_PATTERN.matcher(url);
    	if(m.matches())
    		return false;
		
    	RequsetArgs params = mStore.getSearchRequestArgs(String.valueOf(0), url.toString(), false);
    	Hashtable<String,String> set = new Hashtable<String,String>();
    	set.put("target","search");
    	set.put("keyword",url.toString());
    	params.loadUrl = mStore.makeLoadUrl(set);
		activeProductsClientView(params);
		return true;
	}
	
	private void activeProductsClientView(RequsetArgs args){
		// A new product view is created for each request and handed to the activity's view
		// manager.
		MxGfanProductClientView pview = new MxGfanProductClientView(
				getActivity(), getClientViewListener(),args); 
		getActivity().getViewManager().activeClientView(pview);
	}
	
	@Override
	public void reload() {
		if(null != mRequestArgs){
			mAdapter.clear();
			requestData(mRequestArgs);
		}
	}
	
	@Override
	public boolean canScrollDown(){
		// Position 0 is the logo header, so this is true once the list has scrolled past it.
		return mListView.getFirstVisiblePosition() > 0;
	}
	
	@Override
	public void onLoadDrawableFinished() {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResponseError() {
		showToastMessage(getResources().getString(R.string.network_unavailable));
		notifyLoadFinish();
	}
	
	private String getString(int strId){
		return getResources().getString(strId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG,"onConfigurationChanged is wroking: " + newConfig.orientation);
		if(!isCategory){
			GroupAdapter oldAdapter = mAdapter;
			mAdapter = new GroupAdapter(oldAdapter.mList,oldAdapter.mDrawableMap);
			mListView.setAdapter(mAdapter);
		}
	}
	
	public void changeAddressPanel() {
		AddressPanel addressBar = (AddressPanel) getActivity().getSearchComponentView();
		addressBar.setVisibility(View.VISIBLE);
		addressBar.setHintText(getString(R.string.gfan_search_hint));
		addressBar.setText(null);
		addressBar.changeState(3);
	}
	
	/**
	 * Command id the toolbar search button sends back; handleCommand checks for it.
	 */
	private final static int EVENT_GFAN_SEARCH = 0x8001;

	@Override
	public boolean handleCommand(int resId, View view) {
		if(resId == EVENT_GFAN_SEARCH){
			changeAddressPanel();
		}
		return false;
	}
	
	private void setupSearchButton(){
		MxToolBar toolBar = (MxToolBar) getActivity().findViewById(R.id.mx_tool_bar);
		toolBar.setImageButton(4, EVENT_GFAN_SEARCH, R.drawable.m_menu_find, R.drawable.tb_btn_bg, this);
		toolBar.changeImageButtonState(4, 3);
	}
	
	class DefaultHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// The switch reads arg1, not what; any other value is ignored.
			switch (msg.arg1) {
			case MSG_ID_RESPONSE_ERROR:
				onResponseError();
				break;
			default:
				break;
			}
		}
		
	}
	
	class GroupAdapter extends BaseAdapter{
		
		/**
		 * Wrapped in a synchronized list, although addItem is only called from UI-thread
		 * runnables. The duplicate check in addItem relies on GroupItemInfo equality.
		 */
		private List<GroupItemInfo> mList = Collections.synchronizedList(new ArrayList<GroupItemInfo>());
		
		private HashMap<String,Drawable> mDrawableMap = new HashMap<String, Drawable>();
		
		/**
		 * Loads the default topic icon that rows show before their own icon has been downloaded.
		 */
		public GroupAdapter(){
			mDefaultTopicIcon = getResources().getDrawable(R.drawable.gfan_topic_default);
		}
		
		/**
		 * Shares the given list and map instead of copying them, so existing items and icons stay
		 * in place and later puts are visible to both adapters.
		 */
		public GroupAdapter(List<GroupItemInfo> list,HashMap<String,Drawable> dMap){
			mDrawableMap = dMap;
			mList = list;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void addItem(GroupItemInfo info){
			if(!mList.contains(info)){
				mList.add(info);
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupItemInfo groupInfo = (GroupItemInfo) getItem(position);
			
			GroupItemView itemView = null;
			
			if(convertView == null){
				Log.i(TAG,"get view is woking: create view");
				itemView = new GroupItemView(getContext());
				if(isCategory){
					itemView.setBackgroundResource(R.drawable.bm_bookmark_bg);
					itemView.inflateCategory();
				}
				else{
					itemView.mTopicIcon.setVisibility(View.VISIBLE);
				}
			}
			else{
				itemView = (GroupItemView) convertView;
			}
			
			// The click listener reads this tag to find the tapped group.
			itemView.setTag(groupInfo);
			
			if(isCategory){
				itemView.mName.setText(groupInfo.name);
				itemView.mCategoryIcon.setImageResource(R.drawable.list_fav_folder);
			}
			else{
				// A row whose icon has not been loaded yet shows the default icon, and the row is
				// redrawn once putDrawable and notifyDataSetChanged have run.
				if(mDrawableMap.containsKey(groupInfo.iconUrl) && mDrawableMap.get(groupInfo.iconUrl) != null){
					itemView.mTopicIcon.setImageDrawable(mDrawableMap.get(groupInfo.iconUrl));
				}
				else{
					itemView.mTopicIcon.setImageDrawable(mDefaultTopicIcon);
				}
			}
			
			return itemView;
		}
		
		public void clear(){
			mList.clear();
			notifyDataSetChanged();
		}
		
		public void putDrawable(String url,Drawable dw){
			mDrawableMap.put(url, dw);
		}
		
		public void changeHeight(){
			
		}
	}
	
	class GroupItemView extends FrameLayout{
		public TextView mName;
		public ImageView mTopicIcon;
		public ImageView mCategoryIcon;
		public ViewStub mCategory;
		
		public GroupItemView(Context context){
			super(context);
			setupUI(context);
		}
		
		/**
		 * The topic image fills the width and is one third of the screen width tall; for example,
		 * a 720 px screen gives a 240 px image.
		 */
		private void setupUI(Context context){
	        inflate(context, R.layout.gfan_group_item, this);
	        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
	        		AbsListView.LayoutParams.WRAP_CONTENT));
	        mCategory = (ViewStub) findViewById(R.id.category);
	        mTopicIcon = (ImageView) findViewById(R.id.gfan_topic);
	        float width = AppUtils.getCurScreenWidth(context);
	        width = width / 3f;
	        int w = (int) width;
	        mTopicIcon.setLayoutParams(new FrameLayout.LayoutParams
	        		(ViewGroup.LayoutParams.FILL_PARENT,w));
		}
		
		/**
		 * A ViewStub can only be inflated once, and this is called only on new rows. mName and
		 * mCategoryIcon stay null on topic rows, which never call it.
		 */
		public void inflateCategory(){
			mCategory.inflate();
	        mCategoryIcon = (ImageView) findViewById(R.id.gfan_item_icon);
	        mName = (TextView) findViewById(R.id.gfan_item_name);
		}
	}
}
