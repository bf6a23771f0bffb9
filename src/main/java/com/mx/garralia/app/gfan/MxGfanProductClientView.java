/*
 * Shows a paged, scrollable list of store products fetched as XML, with one row per product (icon,
 * author, name, free/charge label, star rating) under a logo header and above a "more" footer. The
 * constructor builds the list and an XML handler, then an idle callback sends the first page
 * request through the task manager. Once onActive registers the handler, parsed responses arrive
 * in notifyReceiveContent. That method either appends products (adapter changes are posted to the
 * UI thread) and then fetches their icons, or starts a download. After each response or error,
 * setRequestResult records the paging state that onLoadFinish uses to set up the footer, and a
 * footer click asks for the next page starting at mNextStartPosition. Tapping a row opens a detail
 * view, and typing non-URL text in the address bar opens a new search list.
 */
package com.mx.garralia.app.gfan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxSearchSuggestionProvider;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.download.DownloadUtils;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxListView;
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
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class for Gfan Product ClientView.
 */
public class MxGfanProductClientView extends MxBrowserClientView implements GfanAsyncTaskHandler {

    private final static String TAG = "MxGfanProductClientView";

    private MxListView mListView;

    /**
     * Command id given to the toolbar search button in setupSearchButton and matched in
     * handleCommand.
     */
    private static final int EVENT_GFAN_SEARCH = 32769;

    private ProductsAdapter mAdapter;

    private ViewGroup mFooterView;

    private XmlHandler mXmlHandler = null;

    /**
     * Holds one of the REQUEST_RESULT_* codes, or -1 when no case matched; written by
     * setRequestResult and read by onLoadFinish.
     */
    private int mRequestResult = -1;

    private static final int REQUEST_RESULT_OK_END = 1;

    private static final int REQUEST_RESULT_OK_MORE = 2;

    private static final int REQUEST_RESULT_FIRST_FAILURE = 3;

    private static final int REQUEST_RESULT_FAILURE_MORE = 4;

    public String mCurrentUrl;

    /**
     * Set to end_position + 1 from each products response and sent as start_position by
     * loadReaminData; stays -1 until the first page arrives.
     */
    public int mNextStartPosition = -1;

    /**
     * The total_size of the last products response; setRequestResult reads both values still being
     * -1 as a failure before any page loaded.
     */
    public int mTotalSize = -1;

    public int mCurrentViewFlag = -1;

    public boolean flag = true;

    /**
     * Assigned by every ProductItemView constructor, so it is set before any getView call uses it.
     */
    private Drawable mDefaultProductIcon;

    /**
     * Given to every XmlRequestGfan; DefaultHandler reacts only to the error message.
     */
    private Handler mHandler = new DefaultHandler();

    HashMap<String, String> mRequestArgsMap = null;

    private MxTaskManager mTaskManager = MxTaskManager.getInstance();

    private GfanStore mStore = new GfanStore(getActivity());

    /**
     * The request for this list; loadReaminData and reload change its start_position in place and
     * send it again.
     */
    private GfanStore.RequsetArgs mRequestArgs;

    private String mTitle;

    class DefaultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Dispatches on arg1 rather than what, and ignores every other value.
            switch (msg.arg1) {
                case MSG_ID_RESPONSE_ERROR:
                    onResponseError();
                    break;
            }
        }
    }

    public MxGfanProductClientView(MxActivity<?> activity, BrowserClientViewListener listener,
            GfanStore.RequsetArgs args) {
        super(activity, listener, 16);
        mRequestArgs = args;
        mTitle = args.title;
        mUrl = args.loadUrl;
        // The UI must exist before anything can update the footer, and the handler is registered
        // later in onActive.
        setupUI(activity);
        setupXMlHandler();
        getClientViewListener().onReceivedTitle(this, mTitle, false);
        addIdleHandler();
    }

    // Requests the first page once the message queue becomes idle.
    private void addIdleHandler() {
        // Looper.myQueue() is static, so this is the queue of the calling thread, not one looked
        // up through the main looper.
        MessageQueue queue = getActivity().getMainLooper().myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {

            public boolean queueIdle() {
                if (mRequestArgs != null) {
                    Log.i(TAG, "addIdleHandler is working");
                    updateFooterView(getResources().getString(R.string.haha_getting_more), false);
                    requestData(mRequestArgs, true);
                }
                // Returning false removes the idle handler after it runs once, so only one
                // first-page request is made.
                return false;
            }
        });

    }

    private void setupUI(MxActivity<?> activity) {

        mListView = new MxListView(activity);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerCount = mListView.getHeaderViewsCount();
                // Positions count the header rows, so with one logo header a click at position 1
                // is item 0; the header and any position past the adapter (the footer) are
                // ignored.
                int itemPosition = position - headerCount;

                if (position < headerCount || itemPosition >= mAdapter.getCount()) {
                    return;
                } else {

                    // getView stores the row's ProductInfo as the view tag.
                    GfanStore.ProductInfo pInfo = (GfanStore.ProductInfo) view.getTag();
                    if (pInfo != null) {
                        GfanStore.RequsetArgs args = mStore.getProdDetaRequestArgs(pInfo);

                        // Copies this list's query parameters, swaps the title for the product's
                        // and adds pid and source_type, so the detail view gets its own load URL.
                        Hashtable<String, String> queryData = getQueryData(mUrl);
                        if (queryData.containsKey("title")) {
                            queryData.remove("title");
                        }

                        queryData.put("pid", pInfo.p_id);
                        queryData.put("source_type", pInfo.source_type);
                        queryData.put("title", pInfo.name);

                        args.loadUrl = mStore.makeLoadUrl(queryData);
                        MxGfanPrutDetailClientView dview = new MxGfanPrutDetailClientView(
                                getActivity(), getClientViewListener(), args);
                        getActivity().getViewManager().activeClientView(dview);

                    }
                }
            }
        });

        AppUtils.setTileBackground(getContext().getResources(), R.drawable.bg, mListView);

        mAdapter = new ProductsAdapter();

        // Header and footer are added before setAdapter, which older ListView versions require.
        addHeaderView();
        addFooterView();

        mListView.setAdapter(mAdapter);

        setContentView(mListView);
    }

    private void addHeaderView() {
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        iv.setBackgroundResource(R.drawable.gfan_product_logo_bg);
        iv.setImageResource(R.drawable.gfan_product_logo);
        iv.setScaleType(ImageView.ScaleType.FIT_START);
        // Passing false makes the logo row unselectable, so it never reaches the item click logic
        // as an item.
        mListView.addHeaderView(iv, null, false);
    }

    private void setupXMlHandler() {
        // Forwards each parsed document to notifyReceiveContent; onActive registers it with
        // XmlResourceRequest.
        mXmlHandler = new DocumentHandler("response") {

            public void handDocument(Document doc) {
                notifyReceiveContent(doc);
            }

        };

    }

    @Override
    public void onActive() {
        Log.i(TAG, "onActive is working");

        // Registering again on each activation makes this view the receiver of XML responses while
        // it is shown.
        XmlResourceRequest.registerXmlHandler(mXmlHandler);
        MxSearchSuggestionProvider.getInstance().setCurrentProvider(null);
    }

    @Override
    public void afterActive() {
        Log.i(TAG, "afterActive is working");
        super.afterActive();
        setupSearchButton();
    }

    @Override
    public String getTitle() {
        Log.i(TAG, "get title");
        if (mTitle != null && !"".equals(mTitle)) {
            return mTitle;
        } else {
            return super.getTitle();
        }
    }

    /**
     * Loading is driven by requestData rather than by a URL load.
     */
    @Override
    protected void doLoadUrl(String url) {

    }

    /**
     * isNotifyLoad is false for download-info requests, so they leave progress and footer alone; a
     * MalformedURLException is only logged and no task is queued.
     */
    private void requestData(GfanStore.RequsetArgs args, boolean isNotifyLoad) {
        if (isNotifyLoad) {
            notifyLoadStart();
            notifyUpdateProgress(20);
            updateFooterView(getResources().getString(R.string.haha_getting_more), false);
        }
        try {
            mTaskManager.executeTask(new XmlRequestGfan(getActivity(), args.url, args.content,
                    mHandler));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeActive() {
    }

    /**
     * Branches on the name of the root's first child: "products" fills the list, "download_info"
     * starts a download, and anything else is ignored.
     */
    protected void notifyReceiveContent(Document doc) {

        Log.i(TAG, "notifyReceiveContent is working");
        Element docElement = doc.getDocumentElement();
        Node firtNode = docElement.getFirstChild();
        String magicKey = firtNode.getNodeName();
        ArrayList<String> imgSrcList = new ArrayList<String>();
        if ("products".equals(magicKey)) {
            notifyUpdateProgress(80);
            Element productsElement = (Element) firtNode;
            // Example: total_size 50 and end_position 19 give mNextStartPosition 20, so
            // setRequestResult picks "more".
            mTotalSize = Integer.parseInt(productsElement.getAttribute("total_size").trim());
            mNextStartPosition = Integer.parseInt(productsElement.getAttribute("end_position")
                    .trim()) + 1;
            // The paging state is stored before notifyLoadFinish runs below.
            setRequestResult(true);
            NodeList resultNodes = docElement.getElementsByTagName("product");
            int len = resultNodes.getLength();
            if (len <= 0) {
                onFoundNoItems();
            } else {
                for (int i = 0; i < len; i++) {
                    Element productElement = (Element) resultNodes.item(i);
                    final GfanStore.ProductInfo info = mStore.findProduct(productElement);

                    // Progress goes from 80 to 100 across the items: with 4 items it reports 85,
                    // 90, 95, 100, and with 3 items integer division gives 86, 93, 100.
                    onFoundProduct(info, (i + 1) * 20 / len + 80);
                    boolean cached;
                    synchronized (mAdapter.mDrawableMap) {
                        cached = mAdapter.mDrawableMap.containsKey(info.icon_url);
                    }
                    // Only icon URLs that are non-empty and not yet cached are queued for
                    // fetching.
                    if (info.icon_url != null && !"".equals(info.icon_url) && !cached) {
                        imgSrcList.add(info.icon_url);
                    }
                }
                notifyLoadFinish();
                // Icons are fetched after the load is reported finished, one by one, on the thread
                // that called this method.
                notifyLoadImages(imgSrcList);
            }
        } else if ("download_info".equals(magicKey)) {
            Log.i(TAG, "begin parse download_info");
            final Element child = (Element) firtNode;
            Log.i(TAG, "firstElement :" + child.getNodeName());
            final String url = child.getAttribute("url");
            // filemd5 is only logged; p_id is used to find the product whose name becomes the file
            // name, as name + ".apk".
            final String filemd5 = child.getAttribute("filemd5");
            final String pid = child.getAttribute("p_id");
            Log.i(TAG, "the download url is:" + url + "the fildmd5 is" + filemd5);
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    final GfanStore.ProductInfo info = mAdapter.getItemById(pid);
                    Log.i(TAG, "the download name is: " + info.name);
                    DownloadUtils.onDownloadStart(getActivity(), url,
                            XmlRequestGfan.GFAN_USER_AGERNT, null, null, -1, false, info.name
                                    + ".apk");
                }
            });
            notifyLoadFinish();

        }

    }

    /**
     * Each URL gets up to two load attempts when the first returns null. Every icon that loads is
     * cached and triggers a list refresh on the UI thread, and an IOException skips only that URL.
     */
    private void notifyLoadImages(ArrayList<String> imgSrcList) {
        if (imgSrcList.size() > 0) {
            for (String url : imgSrcList) {
                Drawable dw;
                try {
                    dw = AppUtils.loadDrawable(url);
                    if (dw == null) {
                        dw = AppUtils.loadDrawable(url);
                    }
                    if (dw != null) {
                        mAdapter.putDrawable(url, dw);
                        getActivity().runOnUiThread(new Runnable() {

                            public void run() {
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

    private void onFoundProduct(final GfanStore.ProductInfo info, int progress) {
        Log.i(TAG, "onFoundProduct :" + info.name);
        notifyUpdateProgress(progress);
        // Rows are added on the UI thread because the adapter backs a visible list.
        Runnable notifyUi = new Runnable() {

            public void run() {
                mAdapter.addItem(info);
            }
        };
        getActivity().runOnUiThread(notifyUi);
    }

    private void onFoundNoItems() {
        notifyLoadFinish();
        Runnable notifyUi = new Runnable() {

            public void run() {
                // Shown after the load is reported finished, since the response had no product
                // elements.
                showToastMessage(getResources().getString(R.string.haha_no_items));
            }
        };
        getActivity().runOnUiThread(notifyUi);
    }

    public void loadReaminData() {
        // Changes the shared request args, so a later reload resets start_position to 0.
        mRequestArgs.changeValue("start_position", String.valueOf(mNextStartPosition));
        requestData(mRequestArgs, true);
    }

    private void addFooterView() {
        mFooterView = (ViewGroup) View.inflate(getActivity(), R.layout.list_haha_footerview, null);
        mFooterView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MxGfanProductClientView.this.loadReaminData();
            }
        });
        mListView.addFooterView(mFooterView);
    }

    private void updateFooterView(String text, boolean enabled) {
        // Visibility 0 is View.VISIBLE.
        updateFooterView(text, enabled, 0);
    }

    private void updateFooterView(String text, boolean enabled, int visibility) {
        mFooterView.setEnabled(enabled);
        TextView tv = (TextView) mFooterView.findViewById(R.id.nextpage);
        tv.setText(text);
        mFooterView.setVisibility(visibility);
    }

    @Override
    protected void onLoadFinish() {
        // End of list and a first failure hide the footer, and "more" or a failure after earlier
        // pages re-enable it. A code of -1 leaves the footer disabled with its "getting more"
        // text.
        switch (mRequestResult) {
            case REQUEST_RESULT_OK_END:

                updateFooterView(null, false, View.INVISIBLE);

                break;

            case REQUEST_RESULT_OK_MORE:

                updateFooterView(getString(R.string.haha_more_content), true);

                break;

            case REQUEST_RESULT_FIRST_FAILURE:

                updateFooterView(null, false, View.INVISIBLE);

                break;

            case REQUEST_RESULT_FAILURE_MORE:

                updateFooterView(getString(R.string.haha_more_content), true);

                break;

        }
    }

    @Override
    public boolean consumeUrl(CharSequence url) {

        // Null or empty text is consumed without doing anything. Text that matches URL_PATTERN
        // returns false so the caller handles it, and any other text becomes a search keyword that
        // opens a new list starting at position 0.
        boolean consume = true;
        if (url != null && !"".equals(url)) {
            if (StringUtils.URL_PATTERN.matcher(url).matches()) {
                consume = false;
            } else {
                GfanStore.RequsetArgs args = mStore.getSearchRequestArgs(String.valueOf(0), url.toString(),
                        false);

                Hashtable<String, String> queryData = new Hashtable<String, String>();
                queryData.put("target", "search");
                queryData.put("keyword", url.toString());

                args.loadUrl = mStore.makeLoadUrl(queryData);

                activeProductsClientView(args);
            }
        }
        return consume;
    }

    private void activeProductsClientView(GfanStore.RequsetArgs args) {
        MxGfanProductClientView pview = new MxGfanProductClientView(getActivity(),
                getClientViewListener(), args);
        getActivity().getViewManager().activeClientView(pview);
    }

    private class ProductsAdapter extends BaseAdapter {

        /**
         * Synchronized because products are read and written from code that posts to or runs off
         * the UI thread.
         */
        private List<GfanStore.ProductInfo> mList = Collections
                .synchronizedList(new ArrayList<GfanStore.ProductInfo>());

        /**
         * Icon cache keyed by icon URL. Every access is wrapped in synchronized, because
         * notifyLoadImages writes it and getView and notifyReceiveContent read it.
         */
        private HashMap<String, Drawable> mDrawableMap = new HashMap<String, Drawable>();

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void addItem(GfanStore.ProductInfo info) {
            // An entry equal to one already listed is dropped without a refresh.
            if (!mList.contains(info)) {
                mList.add(info);
                this.notifyDataSetChanged();
            }
        }

        public View getView(int position, View convertView, ViewGroup parents) {

            // Reuses convertView when given, so every field is set again for the new position.
            ProductItemView itemView = null;

            if (convertView == null) {
                itemView = new ProductItemView(getContext());

            } else {
                itemView = (ProductItemView) convertView;
            }

            GfanStore.ProductInfo info = (GfanStore.ProductInfo) getItem(position);

            itemView.setTag(info);

            itemView.mApp_auther.setText(info.author_name);

            itemView.mApp_name.setText(info.name);

            // pay_category "1" shows the free label, and any other value shows the charge label.
            itemView.mApp_price.setText(info.pay_category.equals("1") ? getString(R.string.gfan_price_free)
                    : getString(R.string.gfan_price_charge));

            itemView.mApp_ratingCount.setText("(" + info.ratings_count + ")");

            itemView.setRating(Integer.parseInt(info.rating));

            // Rows show the default icon until notifyLoadImages caches this URL and refreshes the
            // list.
            Drawable icon;
            synchronized (mDrawableMap) {
                icon = mDrawableMap.get(info.icon_url);
            }
            if (icon != null) {
                itemView.mApp_icon.setImageDrawable(icon);

            } else {
                itemView.mApp_icon.setImageDrawable(mDefaultProductIcon);
            }

            return itemView;
        }

        public void clear() {
            mList.clear();
            notifyDataSetChanged();
        }

        public void putDrawable(String key, Drawable drawable) {
            synchronized (mDrawableMap) {
                mDrawableMap.put(key, drawable);
            }
        }

        /**
         * Linear search by p_id that returns null when no listed product matches.
         */
        public GfanStore.ProductInfo getItemById(String pid) {
            Iterator<GfanStore.ProductInfo> iterator = mList.iterator();
            GfanStore.ProductInfo info = null;
            while (iterator.hasNext()) {
                info = iterator.next();
                if (pid.equals(info.p_id)) {
                    return info;
                }
            }
            return null;
        }
    }

    class ProductItemView extends RelativeLayout {

        public ImageView mApp_icon;

        public TextView mApp_auther;

        public TextView mApp_name;

        public TextView mApp_price;

        public TextView mApp_ratingCount;

        public RatingBar mApp_Rating;

        public Button mApp_download;

        public ProductItemView(Context context) {
            super(context);
            // Updates the outer view's shared default icon each time a row is built.
            mDefaultProductIcon = getResources().getDrawable(R.drawable.gfan_product_default);
            setupUI(context);
        }

        private void setupUI(Context context) {
            inflate(context, R.layout.list_gfan_product_item, this);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            setPadding(3, 3, 3, 3);
            setBackgroundResource(R.drawable.bm_bookmark_bg);
            mApp_icon = (ImageView) findViewById(R.id.app_icon);

            mApp_auther = (TextView) findViewById(R.id.app_auther);

            mApp_Rating = (RatingBar) findViewById(R.id.app_rating);
            mApp_Rating.setNumStars(5);
            mApp_name = (TextView) findViewById(R.id.app_name);

            mApp_download = (Button) findViewById(R.id.app_download);
            mApp_download.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    MxGfanProductClientView.this
                            .showToastMessage(getString(R.string.gfan_app_download_toast));
                    // Relies on the button's parent being this row, where getView stored the
                    // ProductInfo tag.
                    ProductItemView view = (ProductItemView) (v.getParent());
                    GfanStore.ProductInfo info = (GfanStore.ProductInfo) view.getTag();
                    GfanStore.RequsetArgs args = mStore.getDownloadUrl(info);
                    // The response comes back as a download_info document, which
                    // notifyReceiveContent turns into a download.
                    MxGfanProductClientView.this.requestData(args, false);
                }

            });

            mApp_price = (TextView) findViewById(R.id.app_price);

            mApp_ratingCount = (TextView) findViewById(R.id.app_ratingCount);

        }

        /**
         * Maps 0–50 onto the five stars, for example 35 becomes 3.5 stars; values outside that
         * range leave the bar as it was.
         */
        public void setRating(int rat) {
            if (rat >= 0 && rat <= 50) {
                mApp_Rating.setRating(rat / 10f);
            }
        }
    }

    @Override
    public boolean canScrollDown() {
        // The logo header is position 0, so this is true only once the header has scrolled out of
        // view.
        return mListView.getFirstVisiblePosition() > 0;
    }

    public void onLoadDrawableFinished() {
        mAdapter.notifyDataSetChanged();
    }

    public void onResponseError() {
        // Marked as failed before notifyLoadFinish so onLoadFinish sees the failure code.
        setRequestResult(false);
        showToastMessage(getResources().getString(R.string.network_unavailable));
        notifyLoadFinish();
    }

    public void reload() {
        // Starts the list from position 0 again with the same args, and shows the footer that an
        // end-of-list result may have hidden.
        mAdapter.clear();
        mRequestArgs.changeValue("start_position", String.valueOf(0));
        requestData(mRequestArgs, true);
        mFooterView.setVisibility(View.VISIBLE);

    }

    private String getString(int resId) {
        return getResources().getString(resId);

    }

    public void changeAddressPanel() {
        AddressPanel ap = ((AddressPanel) getActivity().getSearchComponentView());
        ap.setVisibility(View.VISIBLE);
        ap.setHintText(getString(R.string.gfan_search_hint));
        ap.setText(null);
        ap.changeState(3);

    }

    public boolean handleCommand(int commandId, View view) {
        switch (commandId) {
            case EVENT_GFAN_SEARCH:
                changeAddressPanel();
                break;
        }
        // Returns false for every command, including the one it handles.
        return false;
    }

    private void setupSearchButton() {
        MxToolBar tb = (MxToolBar) getActivity().findViewById(R.id.mx_tool_bar);
        tb.setImageButton(4, EVENT_GFAN_SEARCH, R.drawable.m_menu_find,
                R.drawable.tb_btn_bg, this);

        tb.changeImageButtonState(4, 3);
    }

    private void setRequestResult(boolean isOk) {
        int result = -1;
        if (isOk) {
            // With a success, total 50 and next 50 give END, total 50 and next 20 give MORE, and
            // next past the total (45 and 50) leaves -1.
            if (mTotalSize + mNextStartPosition >= 0 && mTotalSize == mNextStartPosition) {
                result = REQUEST_RESULT_OK_END;
            } else if (mTotalSize > mNextStartPosition) {
                result = REQUEST_RESULT_OK_MORE;
            }
        } else {
            // A failure while both values are still -1 is FIRST_FAILURE; a failure after a page
            // with items left, such as 50 against 20, is FAILURE_MORE.
            if (mTotalSize == -1 && mNextStartPosition == -1) {
                result = REQUEST_RESULT_FIRST_FAILURE;
            } else if (mTotalSize > mNextStartPosition) {
                result = REQUEST_RESULT_FAILURE_MORE;
            }
        }
        mRequestResult = result;

    }

}
