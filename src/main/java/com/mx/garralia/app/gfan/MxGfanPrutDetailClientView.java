/*
 * Shows the detail page of one store product and lets the user download it or search the store.
 * The constructor builds the layout and registers an XML document handler, then an idle callback
 * sends the first request. Each response reaches notifyReceiveContent, which branches on the
 * root's first child. A "product" answer fills the views and loads the icon and screenshots, and a
 * "download_info" answer starts the download. The shared field mInfo is set by the product answer
 * and read by the description toggle, the download button and the download answer. Text typed in
 * the address bar that is not a URL opens a product list view.
 */
package com.mx.garralia.app.gfan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.MessageQueue.IdleHandler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.app.gfan.GfanStore.ProductDetailInfo;
import com.mx.garralia.app.gfan.GfanStore.RequsetArgs;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.download.DownloadUtils;
import com.mx.braretro.MxActivity;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Request errors come back as messages to DefaultHandler, which routes arg1 MSG_ID_RESPONSE_ERROR
 * to onResponseError.
 */
public class MxGfanPrutDetailClientView extends MxBrowserClientView implements GfanAsyncTaskHandler {

	public static final String TAG = "MxGfanPrutDetailClientView";

	private GfanStore mStore;
	/**
	 * Null until the first "product" response is parsed, so the description click and the download
	 * click do nothing before then.
	 */
	private GfanStore.ProductDetailInfo mInfo;
	/**
	 * Kept for the first load and for reload; both skip the request when it is null.
	 */
	private GfanStore.RequsetArgs mRequestArgs;
	private String mTitle;

	private XmlHandler mXmlHandler = null;
	/**
	 * Passed to every XmlRequestGfan; the no-argument Handler constructor binds it to the looper
	 * of the thread that builds this view.
	 */
	private Handler mHandler = new DefaultHandler();

	private ImageView mIcon_img;
	private TextView mName_tView;
	private TextView mAuther_tView;
	private RatingBar mRating_bar;
	private TextView mRatingCount_tView;
	private TextView mPrice_tView;
	private TextView mDes_tView;
	private TextView mDownloadCounts_tView;
	private TextView mSize_tView;
	private TextView mVersion_tView;
	private Gallery mScreenShots_gal;
	private Button mDownload_btn;
	private LinearLayout mNormalPermissions_ll;
	private LinearLayout mDangerousPermissions_ll;
	private ImageView mShowMore_img;
	private ImageAdapter mAdapter;
	/**
	 * True while the long description is shown; starts false, so the short text appears first.
	 */
	private boolean mIsShowMore;

	public MxGfanPrutDetailClientView(MxActivity<?> context, BrowserClientViewListener listener, RequsetArgs args) {
		super(context, listener, 16);
		mStore = new GfanStore(context);
		// The XML handler is registered before any request can be sent, so the first response has
		// somewhere to go.
		setupXMlHandler();
		setupUI(context);
		mRequestArgs = args;
		mTitle = args.title;
		this.mUrl = args.loadUrl;
		getClientViewListener().onReceivedTitle(this, mTitle, false);
		// The request is deferred to the idle callback, so the views exist before an answer can
		// arrive.
		addIdleHandler();
	}

	/**
	 * Adds a one-shot IdleHandler to the calling thread's queue, which must have a Looper;
	 * returning false removes it after its first run, so the initial request is sent once when the
	 * queue first goes idle.
	 */
	private void addIdleHandler() {
		getActivity().getMainLooper();
		MessageQueue queue = Looper.myQueue();
		queue.addIdleHandler(new IdleHandler() {

			@Override
			public boolean queueIdle() {
				if (mRequestArgs != null) {
					requestData(mRequestArgs);
				}
				return false;
			}
		});
	}

	private void setupUI(MxActivity<?> context) {
		View v = View.inflate(getContext(), R.layout.gfan_product_detail, null);
		AppUtils.setTileBackground(getResources(), R.drawable.bg, v);
		setContentView(v);
		mIcon_img = (ImageView) findViewById(R.id.app_icon);
		mName_tView = (TextView) findViewById(R.id.app_name);
		mRating_bar = (RatingBar) findViewById(R.id.app_rating);
		mRatingCount_tView = (TextView) findViewById(R.id.app_ratingCount);
		mAuther_tView = (TextView) findViewById(R.id.app_auther);
		mPrice_tView = (TextView) findViewById(R.id.app_price);
		mShowMore_img = (ImageView) findViewById(R.id.showmore);
		mShowMore_img.setImageResource(R.drawable.lastopen_expand);
		mDes_tView = (TextView) findViewById(R.id.app_des);
		mDes_tView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Details may not be loaded yet
				if (mInfo == null) {
					return;
				}
				// Flips between short and long description; both branches assign the negated flag,
				// so each click swaps the text and the expand/collapse icon.
				if (mIsShowMore) {
					mIsShowMore = !mIsShowMore ? true : false;
					mDes_tView.setText(mInfo.short_description);
					mShowMore_img.setImageResource(R.drawable.lastopen_expand);
				} else {
					mIsShowMore = !mIsShowMore ? true : false;
					mDes_tView.setText(mInfo.long_description);
					mShowMore_img.setImageResource(R.drawable.lastopen_collapse);
				}
			}
		});
		mDownloadCounts_tView = (TextView) findViewById(R.id.app_download_count);
		mSize_tView = (TextView) findViewById(R.id.app_size);
		mVersion_tView = (TextView) findViewById(R.id.app_version_code);
		mScreenShots_gal = (Gallery) findViewById(R.id.app_screenShots);
		mAdapter = new ImageAdapter(getContext());
		mScreenShots_gal.setAdapter(mAdapter);
		mNormalPermissions_ll = (LinearLayout) findViewById(R.id.app_normal_permisions);
		mDangerousPermissions_ll = (LinearLayout) findViewById(R.id.app_dangerous_permisions);
		mDownload_btn = (Button) findViewById(R.id.app_download);
		mDownload_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the store for the download request; its answer comes back as a
				// "download_info" document and starts the actual download.
				if (mInfo != null) {
					showToastMessage(getString(R.string.gfan_app_download_toast));
					RequsetArgs args = mStore.getDownloadUrl(mInfo);
					requestData(args);
				}
			}
		});
	}

	private void setupXMlHandler() {
		// Every document delivered to this handler is passed unchanged to notifyReceiveContent.
		mXmlHandler = new DocumentHandler("response") {

			@Override
			public void handDocument(Document doc) {
				notifyReceiveContent(doc);
			}
		};
		XmlResourceRequest.registerXmlHandler(mXmlHandler);
	}

	/**
	 * Dispatches on the name of the root's first child node: <response><product/></response> takes
	 * the detail branch. If that child is a whitespace text node its name is "#text", and the
	 * document is ignored, as is any other name.
	 */
	protected void notifyReceiveContent(Document doc) {
		Element root = doc.getDocumentElement();
		Node firstNode = root.getFirstChild();
		String nodeName = firstNode.getNodeName();
		if ("product".equals(nodeName)) {
			// mInfo is assigned before the UI update is posted, so clicks see the data as soon as
			// it is shown.
			notifyUpdateProgress(80);
			Element firstElement = (Element) firstNode;
			ProductDetailInfo info = mStore.findProductDetail(firstElement);
			this.mInfo = info;
			notifyLoadFinish();
			onFoundProductDetail(info);
			// Images are fetched after the text update has been posted, on the same thread that
			// called this method.
			loadDrawable(info);
		} else if ("download_info".equals(nodeName)) {
			Element firstElement = (Element) firstNode;
			final String url = firstElement.getAttribute("url");
			firstElement.getAttribute("filemd5");
			// The download starts on the UI thread with the product name plus ".apk" as file name,
			// so a product named "Foo" is saved as "Foo.apk". mInfo must already be set by an
			// earlier product response.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "the download name is: " + mInfo.name);
					DownloadUtils.onDownloadStart(getActivity(), url, XmlRequestGfan.GFAN_USER_AGERNT, null, null,
							-1L, false, mInfo.name + ".apk");
				}
			});
			notifyLoadFinish();
		}
	}

	/**
	 * Loads the icon first, then each screenshot URL in the set's iteration order. Each image is
	 * scaled to the gallery dimensions and appended to the adapter on the UI thread. A URL that
	 * throws IOException is logged and skipped while the rest continue, and a null drawable adds
	 * nothing. The cast assumes AppUtils returns a BitmapDrawable.
	 */
	private void loadDrawable(ProductDetailInfo info) {
		loadAppIcon(info);
		if (!info.screenShotSet.isEmpty()) {
			Iterator<String> iterator = info.screenShotSet.iterator();
			while (iterator.hasNext()) {
				String scURl = iterator.next();
				try {
					final Drawable dw = AppUtils.loadDrawable(scURl);
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.i(TAG, "dw :***********************************" + dw);
							if (dw != null) {
								int width = (int) getResources().getDimension(R.dimen.gfan_screen_shot_width);
								int height = (int) getResources().getDimension(R.dimen.gfan_screen_shot_height);
								BitmapDrawable bd = (BitmapDrawable) dw;
								Bitmap bm = AppUtils.resizeBitmap(bd.getBitmap(), width, height);
								Log.i(TAG, "bm :***********************************" + bm);
								mAdapter.addBitmap(bm);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void loadAppIcon(ProductDetailInfo info) {
		// An icon URL that is null or empty is skipped, and a failed load leaves the current image
		// in place.
		if (info.icon_url != null && !"".equals(info.icon_url)) {
			try {
				final Drawable dw = AppUtils.loadDrawable(info.icon_url);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (dw != null) {
							mIcon_img.setImageDrawable(dw);
						}
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All text and permission rows are set in one runnable posted to the UI thread.
	 */
	private void onFoundProductDetail(final ProductDetailInfo info) {
		Runnable notifyUi = new Runnable() {

			@Override
			public void run() {
				mName_tView.setText(info.name);
				mAuther_tView.setText(info.author_name);
				// The stored rating is ten times the star value: "45" gives 4.5 stars. A
				// non-numeric value makes parseFloat throw.
				mRating_bar.setRating(Float.parseFloat(info.rating) / 10);
				mRatingCount_tView.setText("(" + info.ratings_count + ")");
				// Only pay_category "1" shows the free label; any other value shows the charged
				// label.
				mPrice_tView.setText(info.pay_category.equals("1") ? getString(R.string.gfan_price_free)
						: getString(R.string.gfan_price_charge));
				mDes_tView.setText(info.short_description);
				mVersion_tView.setText(getString(R.string.gfan_app_version) + "： " + info.version_name);
				mSize_tView.setText(getString(R.string.gfan_app_size) + "： " + getAppSize(info.app_size));
				mDownloadCounts_tView.setText(getString(R.string.gfan_app_download_count) + "： " + info.download_count);
				PackageManager pm = getActivity().getPackageManager();
				// Permission groups and normal permissions both go into the normal list with the
				// success icon. Names the PackageManager does not know throw
				// NameNotFoundException, are logged and skipped, so the list can be shorter than
				// the set.
				Set<String> groupSet = info.mGroupSet;
				Iterator<String> iterator = groupSet.iterator();
				while (iterator.hasNext()) {
					try {
						String name = iterator.next();
						PermissionItemView view = new PermissionItemView(getContext());
						PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(name, PackageManager.GET_META_DATA);
						view.mPerLable.setText(groupInfo.loadLabel(pm));
						view.mperDes.setText(groupInfo.loadDescription(pm));
						view.mPerLevelicon.setImageResource(R.drawable.list_down_state_success);
						mNormalPermissions_ll.addView(view);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				Set<String> normalSet = info.mNormalSet;
				Iterator<String> normalIterator = normalSet.iterator();
				while (normalIterator.hasNext()) {
					try {
						String name = normalIterator.next();
						PermissionItemView view = new PermissionItemView(getContext());
						PermissionInfo permInfo = pm.getPermissionInfo(name, PackageManager.GET_META_DATA);
						view.mPerLable.setText(permInfo.loadLabel(pm));
						view.mperDes.setText(permInfo.loadDescription(pm));
						view.mPerLevelicon.setImageResource(R.drawable.list_down_state_success);
						mNormalPermissions_ll.addView(view);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Dangerous permissions get their own list and the failed-state icon.
				Set<String> dangerSet = info.mDangerSet;
				Iterator<String> dangerIterator = dangerSet.iterator();
				while (dangerIterator.hasNext()) {
					try {
						String name = dangerIterator.next();
						PermissionItemView view = new PermissionItemView(getContext());
						PermissionInfo permInfo = pm.getPermissionInfo(name, PackageManager.GET_META_DATA);
						view.mPerLable.setText(permInfo.loadLabel(pm));
						view.mperDes.setText(permInfo.loadDescription(getActivity().getPackageManager()));
						view.mPerLevelicon.setImageResource(R.drawable.download_state_failed);
						mDangerousPermissions_ll.addView(view);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		};
		getActivity().runOnUiThread(notifyUi);
	}

	/**
	 * Values below 1,000,000 are divided by 1000 with a K suffix, others by 1,000,000 with M:
	 * "512000" gives "512.00K" and "2500000" gives "2.50M". Formatting uses the default locale,
	 * and a non-numeric string throws.
	 */
	protected String getAppSize(String appSize) {
		Float size = Float.parseFloat(appSize);
		return size < 1000000 ? String.format("%.2fK", size / 1000) : String.format("%.2fM", size / 1000000);
	}

	@Override
	public String getTitle() {
		// Falls back to the superclass title when mTitle is null or empty.
		return mTitle != null && !"".equals(mTitle) ? mTitle : super.getTitle();
	}

	/**
	 * Left empty because loading goes through requestData, not URL loading.
	 */
	@Override
	protected void doLoadUrl(String url) {
	}

	/**
	 * Responses reach the registered XML handler and errors reach mHandler. A
	 * MalformedURLException is only printed: nothing is sent and no error toast appears.
	 */
	private void requestData(RequsetArgs args) {
		try {
			MxTaskManager.getInstance().executeTask(
					new XmlRequestGfan(getActivity(), args.url, args.content, mHandler));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadDrawableFinished() {
	}

	@Override
	public void onResponseError() {
		// Shows a toast and ends the loading state so the progress indicator stops.
		showToastMessage(getResources().getString(R.string.network_unavailable));
		notifyLoadFinish();
	}

	@Override
	public void onActive() {
		// Registers the same handler object created in setupXMlHandler again each time this view
		// becomes active.
		XmlResourceRequest.registerXmlHandler(mXmlHandler);
	}

	@Override
	public void onDeActive() {
		super.onDeActive();
	}

	@Override
	public void reload() {
		// Permission rows and screenshots are appended by each response, so they are cleared first
		// to avoid duplicates. The text views are simply overwritten, and the icon keeps its last
		// image until a new one loads.
		if (mRequestArgs != null) {
			mNormalPermissions_ll.removeAllViews();
			mDangerousPermissions_ll.removeAllViews();
			mAdapter.mBitmapList.clear();
			mAdapter.notifyDataSetChanged();
			requestData(mRequestArgs);
		}
	}

	private String getString(int strId) {
		return getResources().getString(strId);
	}

	class DefaultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Dispatches on arg1 rather than what; other values are ignored.
			switch (msg.arg1) {
			case MSG_ID_RESPONSE_ERROR:
				onResponseError();
				break;
			}
		}

	}

	@Override
	public boolean consumeUrl(CharSequence keyword) {
		// Null or empty input returns true, so it counts as consumed without any action. Text
		// matching URL_PATTERN returns false so the caller handles it as an address.
		boolean isConsume = true;
		if (keyword != null && !"".equals(keyword)) {
			if (StringUtils.URL_PATTERN.matcher(keyword).matches()) {
				isConsume = false;
			} else {
				// Any other text becomes a search from page "0". Typing "maps" builds a load URL
				// from {target=search, keyword=maps} and opens a product list view.
				RequsetArgs args = mStore.getSearchRequestArgs(String.valueOf(0), keyword.toString(), false);
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("target", "search");
				table.put("keyword", keyword.toString());
				args.loadUrl = mStore.makeLoadUrl(table);
				activeProductsClientView(args);
			}
		}
		return isConsume;
	}

	private void activeProductsClientView(RequsetArgs args) {
		MxGfanProductClientView pview = new MxGfanProductClientView(getActivity(), getClientViewListener(), args);
		getActivity().getViewManager().activeClientView(pview);
	}

	/**
	 * Shows the address panel with the store search hint and empty text, so the next input goes
	 * through consumeUrl.
	 */
	public void changeAddressPanel() {
		AddressPanel ap = (AddressPanel) getActivity().getSearchComponentView();
		ap.setVisibility(View.VISIBLE);
		ap.setHintText(getString(R.string.gfan_search_hint));
		ap.setText(null);
		ap.changeState(3);

	}

	/**
	 * Command id of the toolbar search button installed by setupSearchButton.
	 */
	private static final int EVENT_GFAN_SEARCH = 32769;

	@Override
	public boolean handleCommand(int commandid, View view) {
		if (commandid == EVENT_GFAN_SEARCH)
			changeAddressPanel();
		// Returns false even when the search command was handled.
		return false;
	}

	/**
	 * Installs the search button each time the view becomes active, with this view as the command
	 * handler.
	 */
	private void setupSearchButton() {
		MxToolBar toolBar = (MxToolBar) getActivity().findViewById(R.id.mx_tool_bar);
		toolBar.setImageButton(4, EVENT_GFAN_SEARCH, R.drawable.m_menu_find, R.drawable.tb_btn_bg, this);
		toolBar.changeImageButtonState(4, 3);
	}

	@Override
	public void afterActive() {
		super.afterActive();
		setupSearchButton();
	}

	/**
	 * Reuses the history item layout as a permission row. The favicon holds the level icon, the
	 * title holds the label and the url field holds the description, with the time view hidden.
	 */
	private class PermissionItemView extends RelativeLayout {

		public ImageView mPerLevelicon;
		public TextView mPerLable;
		public TextView mperDes;

		public PermissionItemView(Context context) {
			super(context);
			setupUI();
		}

		private void setupUI() {
			View.inflate(getContext(), R.layout.history_item, this);

			AbsListView.LayoutParams params = null;

			int hight = (int) getResources().getDimension(R.dimen.view_item_height);

			params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			setLayoutParams(params);
			setMinimumHeight(hight);

			int paddingLeft = (int) getResources().getDimension(R.dimen.paddingLeft);
			int paddingWright = (int) getResources().getDimension(R.dimen.paddingRight);
			this.setPadding(paddingLeft, 0, paddingWright, 0);

			this.setGravity(Gravity.CENTER_VERTICAL);
			mPerLevelicon = (ImageView) findViewById(R.id.favicon);
			findViewById(R.id.history_time).setVisibility(View.GONE);
			mPerLable = (TextView) findViewById(R.id.history_title);
			mperDes = (TextView) findViewById(R.id.history_url);
			// Removing the ellipsis and allowing three lines lets longer permission descriptions
			// wrap instead of being cut to one line.
			mperDes.setEllipsize(null);
			mperDes.setMaxLines(3);

		}
	}

	/**
	 * The gallery's count, items and views come only from mBitmapList. Both lists are synchronized
	 * wrappers, and each add notifies the gallery.
	 */
	public class ImageAdapter extends BaseAdapter {

		private List<Drawable> mList = Collections.synchronizedList(new ArrayList<Drawable>());
		private List<Bitmap> mBitmapList = Collections.synchronizedList(new ArrayList<Bitmap>());
		private Context mContext;
		int mGalleryItemBackground;

		public ImageAdapter(Context context) {
			mContext = context;
			TypedArray attr = getContext().obtainStyledAttributes(R.styleable.HelloGallery);
			// Background resource from the first HelloGallery attribute, or 0 if the theme does
			// not set it.
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		@Override
		public int getCount() {
			return mBitmapList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBitmapList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addDrawable(Drawable dw) {
			mList.add(dw);
			notifyDataSetChanged();
		}

		public void addBitmap(Bitmap bm) {
			mBitmapList.add(bm);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new ImageView on each call and stretches the bitmap with FIT_XY inside a
			// wrap-content gallery cell.
			ImageView imageView = new ImageView(mContext);
			imageView.setImageBitmap(mBitmapList.get(position));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setBackgroundResource(mGalleryItemBackground);

			return imageView;
		}

	}

}
