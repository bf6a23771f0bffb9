/*
 * Shows a jokes list kept in a database table and fills it page by page from a JSON service.
 * requestPage starts a background request whose handler, store, inserts the jokes not yet in the
 * table and records mMore and mReceived. The request then posts its page number to mUiHandler, and
 * onPageLoaded re-queries the table, moves mNextPage on and sets up the footer that asks for the
 * next page. mLoading lets only one request run at a time. Rows fold long text unless their
 * IS_SHOW_MORE flag is set, and user icons are fetched once per address into mIcons.
 */
package com.mx.garralia.clientviews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.MxTableDefine.HahaColumns;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.calsato.JSONResourceRequest;
import com.mx.calsato.MxTaskDefine;
import com.mx.json.JSONHandler;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mx://haha, the jokes list. Pages of jokes come from the jokes server as JSON
 * ({"items":[{"id","date":"yyyy-MM-dd HH:mm","content","publisher","icon"}],"more":bool}) and are
 * kept in the haha table, newest first; the footer row fetches the next page. A tap opens or
 * folds a long joke; the long-press menu copies or shares it.
 */
public class MxHahaClientView extends MxBrowserClientView {

    private static final String LOGTAG = "MxHahaClientView";

    static final String JOKES_URL = "http://jokes.example/jokes?page=";

    /**
     * Lines a joke shows while its IS_SHOW_MORE flag is 0; tapping the row lifts the limit.
     */
    private static final int FOLDED_LINES = 5;

    private final MxListView mListView;
    private final View mFooterView;
    private final TextView mFooterText;
    private final HahaAdapter mAdapter;

    /**
     * The page the footer asks for next; it only moves on after a page has actually been parsed.
     */
    private int mNextPage = 1;
    /**
     * Set when a request starts and cleared in onPageLoaded on the main thread, so footer taps and
     * reloads made meanwhile are ignored.
     */
    private boolean mLoading = false;
    /** Written by the request's thread, read when it is done. */
    private volatile boolean mMore = false;
    /**
     * Count of items in the last page parsed, or -1 when the running request has parsed none;
     * reset to -1 just before each fetch.
     */
    private volatile int mReceived = 0;

    /**
     * Icon per address; a null value means a download is running or has failed, so each address is
     * fetched at most once.
     */
    private final HashMap<String, Drawable> mIcons = new HashMap<String, Drawable>();

    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the page number that was requested.
            if (msg.what == MxTaskDefine.HAHA_ASYNC_TASK_ID) {
                onPageLoaded(msg.arg1);
            } else {
                // Messages other than the page result only rebind the rows, so icons now held in
                // mIcons get drawn.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private final JSONHandler mJsonHandler = new JSONHandler() {
        public void parse(JSONObject jo) {
            // A missing items array makes store return early, leaving mReceived at -1, so
            // onPageLoaded treats the page as not received.
            store(jo.optJSONArray("items"), jo.optBoolean("more", false));
        }

        public void parse(JSONArray ja) {
            // A bare array has no more flag, so it is taken as the last page.
            store(ja, false);
        }
    };

    /**
     * Runs on the request's thread: keeps the jokes not seen before.
     */
    private void store(JSONArray items, boolean more) {
        if (items == null) {
            return;
        }
        SQLiteDatabase db = getDb();
        int added = 0;
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String hid = item.getString("id");
                // Each id is looked up before insert, so jokes already stored, and repeats within
                // the same page, are skipped; for a page of 20 with 3 known ones, added is 17 and
                // mReceived 20.
                Cursor c = db.query(MxTableDefine.HAHA_TABLE, new String[] { HahaColumns._ID },
                        HahaColumns.HID + "=?", new String[] { hid }, null, null, null);
                boolean known = c.getCount() > 0;
                c.close();
                if (known) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(HahaColumns.HID, hid);
                values.put(HahaColumns.DATE, item.optString("date"));
                values.put(HahaColumns.CONTENT, item.optString("content"));
                values.put(HahaColumns.PUBLISHER, item.optString("publisher"));
                values.put(HahaColumns.ICONURL, item.optString("icon"));
                db.insert(MxTableDefine.HAHA_TABLE, null, values);
                added++;
            }
        } catch (JSONException e) {
            // A malformed item stops the page: rows inserted before it stay, but mMore and
            // mReceived keep their old values, so the page counts as not received.
            Log.w(LOGTAG, e);
            return;
        }
        // Written last, after all inserts, and read on the main thread once onPageLoaded runs.
        mMore = more;
        mReceived = items.length();
        Log.d(LOGTAG, added + " new jokes of " + items.length());
    }

    public MxHahaClientView(MxActivity<?> activity, BrowserClientViewListener listener) {
        super(activity, listener, FLAG_SUPPORT_REFERSH);
        setBackgroundResource(R.color.haha_bg_color);
        mListView = new MxListView(activity);
        mFooterView = View.inflate(activity, R.layout.list_haha_footerview, null);
        mFooterText = (TextView) mFooterView.findViewById(R.id.nextpage);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPage(mNextPage);
            }
        });
        mListView.addFooterView(mFooterView);
        mAdapter = new HahaAdapter(activity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row is excluded; a list footer reports an id of -1, and the view
                // check covers the same case.
                if (id >= 0 && view != mFooterView) {
                    Cursor c = mAdapter.getCursor();
                    // With no header rows, the list position is also the cursor row.
                    c.moveToPosition(position);
                    ContentValues values = new ContentValues();
                    // Flips the stored flag between 0 and 1; requery then rebinds the row with or
                    // without the line limit.
                    values.put(HahaColumns.IS_SHOW_MORE,
                            c.getInt(c.getColumnIndexOrThrow(HahaColumns.IS_SHOW_MORE)) == 0 ? 1 : 0);
                    getDb().update(MxTableDefine.HAHA_TABLE, values, HahaColumns._ID + "=?",
                            new String[] { Long.toString(id) });
                    requery();
                }
            }
        });
        mListView.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {
            public boolean onCreateMxContextMenu(MxContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Long-pressing the footer adds no items to the menu.
                if (info != null && info.targetView != mFooterView) {
                    new MxMenuInflater(getContext()).inflate(R.xml.haha_contextmenu, menu);
                }
                return true;
            }

            public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The TextView holds the whole joke even while folded, so copy and share get all
                // of its text.
                String content = ((TextView) info.targetView.findViewById(R.id.haha_content)).getText().toString();
                switch (item.getCommandId()) {
                    case R.id.haha_copy:
                        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(content);
                        showToastMessage(getContext().getString(R.string.haha_copy_success));
                        break;
                    case R.id.haha_share:
                        AppUtils.shareMessage(getContext(), getTitle(), content);
                        break;
                }
            }
        });
        addView(mListView);
    }

    private static SQLiteDatabase getDb() {
        return BrowserDatabase.getInstance().getDatabase(BrowserDatabase.COMMON_DATABASE);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.haha_tab_name);
    }

    @Override
    protected void doLoadUrl(String url) {
        // Stored jokes show at once, before the first page is fetched again.
        requery();
        requestPage(1);
    }

    /** Fetches the newest page again. */
    @Override
    public void reload() {
        requestPage(1);
    }

    @Override
    public boolean canScrollDown() {
        // True once the first row has scrolled out of view.
        return mListView.getFirstVisiblePosition() > 0;
    }

    private void requery() {
        Cursor c = getDb().query(MxTableDefine.HAHA_TABLE, MxTableDefine.HAHA_PROJECTION, null, null, null,
                null, HahaColumns.DATE + " DESC, " + HahaColumns._ID);
        // changeCursor closes the cursor it replaces.
        mAdapter.changeCursor(c);
    }

    private void requestPage(final int page) {
        // Only one request runs at a time; a call made while one is loading is dropped, not
        // queued.
        if (mLoading) {
            return;
        }
        final String url = JOKES_URL + page;
        try {
            JSONResourceRequest request = new JSONResourceRequest(getActivity(), url, mJsonHandler) {
                @Override
                protected void doTaskInBackground() {
                    // Reset before the fetch so a request that never reaches store reports -1.
                    mReceived = -1;
                    super.doTaskInBackground();
                    JSONResourceRequest.unregisterJsonHandler(url);
                    // The page number rides in arg1 to mUiHandler, which runs onPageLoaded on the
                    // main thread.
                    mUiHandler.obtainMessage(MxTaskDefine.HAHA_ASYNC_TASK_ID, page, 0).sendToTarget();
                }
            };
            // Set only once the request is built, so a malformed address leaves later requests
            // possible.
            mLoading = true;
            updateFooter(getContext().getString(R.string.haha_getting_more), false);
            notifyLoadStart();
            MxTaskManager.getInstance().executeTask(request);
        } catch (MalformedURLException e) {
            Log.w(LOGTAG, e);
        }
    }

    /**
     * mReceived is -1 when the page never arrived.
     */
    private void onPageLoaded(int page) {
        mLoading = false;
        // Loading page 3 makes mNextPage 4; a failed load keeps it, so the footer retries the same
        // page.
        if (mReceived >= 0) {
            // after a fresh first page the next one is 2 again
            mNextPage = page + 1;
        }
        requery();
        if (mAdapter.getCount() == 0) {
            showToastMessage(getContext().getString(R.string.haha_no_items));
        }
        // The footer stays active after a failure, as a retry, and after a page that reports more;
        // otherwise it is hidden and disabled.
        boolean more = mReceived < 0 || mMore;
        updateFooter(more ? getContext().getString(R.string.haha_more_content) : null, more);
        notifyLoadFinish();
    }

    private void updateFooter(String text, boolean enabled) {
        mFooterView.setEnabled(enabled);
        mFooterText.setText(text);
        // INVISIBLE keeps the footer's height in the list while hiding it.
        mFooterView.setVisibility(text == null ? View.INVISIBLE : View.VISIBLE);
    }

    private Drawable getIcon(final String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        // The null placeholder goes in under the lock, so a second bind of the same address before
        // the thread ends starts no second download.
        synchronized (mIcons) {
            if (mIcons.containsKey(url)) {
                return mIcons.get(url);
            }
            mIcons.put(url, null);
        }
        new Thread() {
            public void run() {
                Drawable d = null;
                try {
                    d = AppUtils.loadDrawable(url);
                } catch (IOException e) {
                    Log.w(LOGTAG, e);
                }
                // A failed download leaves the null placeholder, so the default icon shows and the
                // address is not tried again.
                if (d != null) {
                    synchronized (mIcons) {
                        mIcons.put(url, d);
                    }
                    mUiHandler.sendEmptyMessage(0);
                }
            }
        }.start();
        // The first call for an address answers null; the row shows the default head image until
        // the later redraw.
        return null;
    }

    /**
     * Today's and yesterday's jokes show the word and the time, older ones their date.
     */
    private String formatDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            Date d = format.parse(date);
            String time = new SimpleDateFormat("HH:mm", Locale.US).format(d);
            // Adding a day to a timestamp from yesterday lands it on today, so the second test
            // picks yesterday; a joke from yesterday at 21:05 shows the yesterday word, then
            // 21:05.
            if (DateUtils.isToday(d.getTime())) {
                return getContext().getString(R.string.haha_today) + " " + time;
            } else if (DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS)) {
                return getContext().getString(R.string.haha_yesterday) + " " + time;
            }
        } catch (ParseException e) {
            Log.w(LOGTAG, "date " + date);
        }
        // Older dates, and text that does not parse, are shown as stored.
        return date;
    }

    @Override
    public void destory() {
        super.destory();
        // Closes the last cursor on teardown.
        mAdapter.changeCursor(null);
    }

    private class HahaAdapter extends CursorAdapter {

        HahaAdapter(Context context) {
            // No cursor yet and flags 0, so there is no content observer and new rows show only
            // through requery.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.list_haha_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            ((TextView) view.findViewById(R.id.haha_publisher)).setText(c.getString(c.getColumnIndexOrThrow(HahaColumns.PUBLISHER)));
            ((TextView) view.findViewById(R.id.haha_pubdate)).setText(formatDate(c.getString(c.getColumnIndexOrThrow(HahaColumns.DATE))));
            TextView content = (TextView) view.findViewById(R.id.haha_content);
            content.setText(c.getString(c.getColumnIndexOrThrow(HahaColumns.CONTENT)));
            // Both branches set the limit because a recycled row still carries the previous joke's
            // setting.
            content.setMaxLines(c.getInt(c.getColumnIndexOrThrow(HahaColumns.IS_SHOW_MORE)) != 0 ? Integer.MAX_VALUE
                    : FOLDED_LINES);
            Drawable icon = getIcon(c.getString(c.getColumnIndexOrThrow(HahaColumns.ICONURL)));
            ImageView head = (ImageView) view.findViewById(R.id.haha_head_img);
            if (icon != null) {
                head.setImageDrawable(icon);
            } else {
                // A recycled row needs the default set again, or it would keep another joke's
                // icon.
                head.setImageResource(R.drawable.list_haha_item_usericon);
            }
        }
    }
}
