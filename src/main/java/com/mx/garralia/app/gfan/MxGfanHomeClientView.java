/*
 * Acts as the app store's home page inside the browser shell and routes store URLs to the store's
 * other views. doLoadUrl reads the query of an incoming URL and picks a search results view, a
 * group view, a product list or a product detail view, or draws the home grid itself. Each target
 * view gets request arguments built by the shared GfanStore and a loadUrl that records where it
 * came from. Toolbar and address bar hooks (handleCommand, consumeUrl, afterActive) let the user
 * start a keyword search from here.
 */
package com.mx.garralia.app.gfan;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxToolBar;
import com.mx.utils.AppUtils;
import com.mx.utils.StringUtils;

import java.util.Hashtable;

/**
 * 应用商店主页
 * 
 */
public class MxGfanHomeClientView extends MxBrowserClientView {
	/**
	 * Store helper built once in the constructor from the owning activity; every request-argument
	 * and load-URL builder below goes through it.
	 */
	private GfanStore mStore;
	private static final int EVENT_GFAN_SEARCH = 0x8001; // 搜索按钮事件

	public MxGfanHomeClientView(MxActivity<?> context, BrowserClientViewListener listener, int flag) {
		super(context, listener);
		mStore = new GfanStore(getActivity());
	}

	/**
	 * Dispatches on how many of the four routing keys are present, not on their values, so a URL
	 * with extra keys is routed the same as one without them.
	 */
	protected void doLoadUrl(String url) {
		Hashtable<String, String> oldArgs = getQueryData(url);

		if (oldArgs.contains("search")) {
			GfanStore.RequsetArgs args = mStore.getSearchRequestArgs(String.valueOf(0), oldArgs.get("keyword"), false);

			args.loadUrl = url;

			final MxGfanProductClientView view = new MxGfanProductClientView(getActivity(), getClientViewListener(), args);

			redirectGfanClientView(view);
		} else if (oldArgs.contains("home")) {
			Hashtable<String, String> queryArgs = parseLoadUrl(oldArgs);

			// Example: a query holding target and group gives size 2 and opens a group view;
			// adding groupid gives 3 and a product list; adding pid as well gives 4 and a detail
			// view. Any other size, including 0, leaves the page unchanged.
			switch (queryArgs.size()) {
			case 1:
				initHomeView();
				break;
			case 2:
				// The full original query is passed on, not the filtered table, because the
				// handlers also read title and source_type.
				activeMxGfanClientView(oldArgs);
				break;
			case 3:
				activeMxGfanProductClientView(oldArgs);
				break;
			case 4:
				activeMxGfanProdDetaClientView(oldArgs);
				break;
			}
		}
	}

	/**
	 * Builds a product detail request from the pid, title and source_type query values, then
	 * replaces this view with the detail view.
	 */
	private void activeMxGfanProdDetaClientView(Hashtable<String, String> queryArgs) {
		GfanStore.ProductInfo pInfo = new GfanStore.ProductInfo();
		pInfo.p_id = queryArgs.get("pid");
		pInfo.name = queryArgs.get("title");
		pInfo.source_type = queryArgs.get("source_type");
		GfanStore.RequsetArgs args = mStore.getProdDetaRequestArgs(pInfo);
		// mUrl is the URL this view currently shows; storing it lets the new view remember where
		// it was reached from.
		args.loadUrl = mUrl;

		MxGfanPrutDetailClientView view = new MxGfanPrutDetailClientView(getActivity(), getClientViewListener(), args);

		redirectGfanClientView(view);
	}

	private void activeMxGfanProductClientView(Hashtable<String, String> queryArgs) {
		String groupId = queryArgs.get("groupid");

		// Only an empty group id falls back to the home grid; any other value opens the product
		// list at page 0 for that group.
		if (!"".equals(groupId)) {
			GfanStore.GroupItemInfo info = new GfanStore.GroupItemInfo();
			info.id = groupId;
			info.name = queryArgs.get("title");

			GfanStore.RequsetArgs args = mStore.getProductsRequestArgs(String.valueOf(0), info, "1", queryArgs.get("group"), false);
			args.loadUrl = mUrl;

			MxGfanProductClientView view = new MxGfanProductClientView(getActivity(), getClientViewListener(), args);

			redirectGfanClientView(view);
		} else {
			initHomeView();
		}
	}

	private void activeMxGfanClientView(Hashtable<String, String> queryArgs) {
		// Without a group key nothing is shown, and the current view stays as it is.
		if (queryArgs.containsKey("group")) {
			String group = queryArgs.get("group");
			GfanStore.RequsetArgs args = mStore.getGroupRequsetArgs(group, false);
			args.loadUrl = mUrl;

			MxGfanClientView view = new MxGfanClientView(getActivity(), getClientViewListener(), args);

			redirectGfanClientView(view);
		}
	}

	// 初始化主页面
	private void initHomeView() {
		// Reports the fixed home title to the listener before the layout is built.
		getClientViewListener().onReceivedTitle(this, getTitle(), false);

		View view = View.inflate(getContext(), R.layout.gfan_home_page, null);
		setContentView(view);
		AppUtils.setTileBackground(getContext().getResources(), R.drawable.bg, view);

		// The four tiles share one item layout, so initUI fills in the icon and label and attaches
		// the shared click listener.
		LinearLayout app = (LinearLayout) findViewById(R.id.gfan_app);
		initUI(app, R.drawable.gfan_icon_app, getString(R.string.gfan_app));

		LinearLayout game = (LinearLayout) findViewById(R.id.gfan_game);
		initUI(game, R.drawable.gfan_icon_game, getString(R.string.gfan_game));

		LinearLayout topic = (LinearLayout) findViewById(R.id.gfan_topic);
		initUI(topic, R.drawable.gfan_icon_topic, getString(R.string.gfan_topic));

		LinearLayout ebook = (LinearLayout) findViewById(R.id.gfan_ebook);
		initUI(ebook, R.drawable.gfan_icon_ebook, getString(R.string.gfan_ebook));
	}

	@Override
	public String getTitle() {
		return getString(R.string.gfan_home_page_title);
	}

	private String getString(int strId) {
		return getResources().getString(strId);
	}

	private void initUI(LinearLayout app, int resid, String name) {
		ImageView img = (ImageView) app.findViewById(R.id.gfan_item_icon);
		img.setImageResource(resid);

		TextView tv = (TextView) app.findViewById(R.id.gfan_item_name);
		tv.setText(name);

		app.setOnClickListener(cliekListener);
	}

	/**
	 * Maps the clicked tile to a group index and name, adds that name as the group key to the
	 * current query, and opens a group view whose loadUrl is rebuilt from that table.
	 */
	private View.OnClickListener cliekListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			GfanStore.RequsetArgs args = new GfanStore.RequsetArgs();

			Hashtable<String, String> table = getQueryData(mUrl);
			// For an id outside the four tiles, args stays an empty RequsetArgs and the table gets
			// no group key.
			switch (v.getId()) {
			case R.id.gfan_app:
				args = mStore.getGroupRequsetArgs(0, false);
				table.put("group", "app");
				break;
			case R.id.gfan_game:
				args = mStore.getGroupRequsetArgs(1, false);
				table.put("group", "game");
				break;
			case R.id.gfan_topic:
				args = mStore.getGroupRequsetArgs(2, false);
				table.put("group", "topic");
				break;
			case R.id.gfan_ebook:
				args = mStore.getGroupRequsetArgs(3, false);
				table.put("group", "ebook");
				break;
			}

			args.loadUrl = mStore.makeLoadUrl(table);

			final MxGfanClientView view = new MxGfanClientView(getActivity(), getClientViewListener(), args);
			activeGfanClientView(view);
		}
	};

	/**
	 * 将url解析出来
	 */
	public Hashtable<String, String> parseLoadUrl(final Hashtable<String, String> oldArgs) {
		Hashtable<String, String> queryArgs = new Hashtable<String, String>();

		if (oldArgs.containsKey("target"))
			queryArgs.put("target", oldArgs.get("target"));

		if (oldArgs.containsKey("group"))
			queryArgs.put("group", oldArgs.get("group"));

		if (oldArgs.containsKey("groupid"))
			queryArgs.put("groupid", oldArgs.get("groupid"));

		if (oldArgs.containsKey("pid"))
			queryArgs.put("pid", oldArgs.get("pid"));

		return queryArgs;
	}

	/**
	 * 改变地址栏显示的东西
	 */
	public void changeAddressPanel() {
		// Turns the address bar into a search box with the store hint and an empty text.
		AddressPanel ap = (AddressPanel) getActivity().getSearchComponentView();
		ap.setVisibility(View.VISIBLE);
		ap.setHintText(getString(R.string.gfan_search_hint));
		ap.setText(null);
		ap.changeState(3);
	}

	/**
	 * Both paths return false, so the event is never reported as consumed, even after the search
	 * box is shown.
	 */
	public boolean handleCommand(int commandId, View view) {

		if (commandId == EVENT_GFAN_SEARCH) {
			changeAddressPanel();
			return false;
		}

		return false;
	}

	/**
	 * 判断是否是地址栏请求
	 * 
	 * @param keyword
	 *            地址栏的keyword
	 * @return 返回是否消耗掉事件
	 */
	public boolean consumeUrl(final CharSequence keyword) {
		// Null or empty input returns true without any action. Text matching the URL pattern
		// returns false so the caller can load it as an address. Any other text opens a search
		// results view whose loadUrl carries target=search and the keyword.
		boolean isConsume = true;
		if (keyword != null && !"".equals(keyword)) {
			if (!StringUtils.URL_PATTERN.matcher(keyword).matches()) {
				GfanStore.RequsetArgs args = mStore.getSearchRequestArgs(String.valueOf(0), keyword.toString(), false);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("target", "search");
				table.put("keyword", keyword.toString());
				args.loadUrl = mStore.makeLoadUrl(table);

				final MxGfanProductClientView view = new MxGfanProductClientView(getActivity(), getClientViewListener(), args);
				activeGfanClientView(view);
			} else {
				isConsume = false;
			}
		}

		return isConsume;
	}

	/**
	 * 激活一个应用商店View
	 * 
	 * @param view
	 */
	private void redirectGfanClientView(MxBrowserClientView view) {
		// Replaces this view through redirect, while activeGfanClientView below goes through the
		// activity's view manager.
		redirect(view);
	}

	/**
	 * 激活一个应用商店View
	 * 
	 * @param view
	 */
	private void activeGfanClientView(MxBrowserClientView view) {
		getActivity().getViewManager().activeClientView(view);
	}

	private void setupSearchButton() {
		MxToolBar toolBar = (MxToolBar) getActivity().findViewById(R.id.mx_tool_bar);
		// Puts the search button in toolbar slot 4 with this view as its handler, so a press
		// arrives in handleCommand as EVENT_GFAN_SEARCH.
		toolBar.setImageButton(4, EVENT_GFAN_SEARCH, R.drawable.m_menu_find, R.drawable.tb_btn_bg, this);
		toolBar.changeImageButtonState(4, 3);
	}

	public void afterActive() {
		// The parent's activation runs first, and the search button is installed after it.
		super.afterActive();
		setupSearchButton();
	}
}
