/*
 * Adapter that feeds URL suggestions to an AutoCompleteTextView in two stages. Each filter pass
 * synchronously replaces the list with history results from MxSearchSuggestionProvider and
 * schedules a search-engine lookup one second later. When that delayed message fires, an AsyncTask
 * runs the lookup and appends its results to the list. mAsyncLock guards the pending query and the
 * running task, so every new query cancels the previous task and removes its pending message.
 * notifyDataSetChanged re-shows the drop-down so the popup reflects the changed rows.
 */
package com.mx.garralia;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.UrlSuggestionProvider.UrlSuggestion;
import com.mx.garralia.app.plurk.R;
import com.mx.utils.StringUtils;

import java.util.List;

public class UrlSuggestionAdapter extends ArrayAdapter<UrlSuggestionProvider.UrlSuggestion> implements Filterable {

    /**
     * Message code for the delayed search-engine lookup, and its delay in milliseconds.
     */
    private static final int MSG_ASYNC_LOAD_SUGGESTION = 1;
    private static final long ASYNC_LOAD_DELAY = 1000;

    private AutoCompleteTextView mTextView;
    private AsyncSuggestionProvider mAsyncProvider;
    private final Object mAsyncLock = new Object();
    /**
     * Query waiting for its delayed start; cleared when the lookup starts or is cancelled.
     */
    private String mPendingQuery;

    public UrlSuggestionAdapter(Context context, AutoCompleteTextView v) {
        super(context, 0);
        mTextView = v;
    }

    /**
     * Reuses convertView when given; a row hides either text line that is empty and highlights the
     * query string within each shown line.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(getContext(), R.layout.auto_complete_suggestion, null);
        }

        UrlSuggestion model = getItem(position);
        TextView titleView = (TextView) view.findViewById(R.id.auto_complete_title);
        TextView urlView = (TextView) view.findViewById(R.id.auto_complete_text);
        ImageView iconView = (ImageView) view.findViewById(R.id.auto_complete_icon);

        final int hlRes = R.style.url_suggestion_highlight;
        if (TextUtils.isEmpty(model.textLine1)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(StringUtils.highlight(getContext(), model.textLine1, model.queryString, hlRes));
            titleView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(model.textLine2)) {
            urlView.setVisibility(View.GONE);
        } else {
            urlView.setVisibility(View.VISIBLE);
            urlView.setText(StringUtils.highlight(getContext(), model.textLine2, model.queryString, hlRes));
        }
        setIconView(iconView, model);

        return view;
    }

    private Filter mFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if(constraint != null) {
				List<UrlSuggestion> suggestions = doFilter(constraint.toString(), true);
				results.count = suggestions.size();
				results.values = suggestions;
			}
			return results;
		}

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // changeData turns off automatic notification, so the single explicit call here
            // refreshes the view.
            changeData((List<UrlSuggestion>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String s;
            if (resultValue == null) {
                s = "";
            } else {
                UrlSuggestion val = (UrlSuggestion) resultValue;
                s = val.url;
            }
            return s;
        }

    };

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Icon precedence: the suggestion's bitmap reference, then its resource id, then the default
     * icon.
     */
    private void setIconView(ImageView view, UrlSuggestion sug) {
        if (sug.icon != null) {
            view.setImageBitmap(sug.icon.get());
        } else if (sug.iconResId != 0) {
            view.setImageResource(sug.iconResId);
        } else {
            view.setImageResource(R.drawable.default_icon);
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the adapter, so startAsyncTask runs
     * there.
     */
    private Handler mAsyncTaskHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ASYNC_LOAD_SUGGESTION:
                String query = (String) msg.obj;
                startAsyncTask(query);
                break;

            default:
                break;
            }
        }
    };

    @SuppressWarnings("unchecked")
	protected List<UrlSuggestion> doFilter(String query, boolean newQuery) {
        List<UrlSuggestion> list;
        if (newQuery) {
            synchronized (mAsyncLock) {
                stopAsyncTask();
                mAsyncTaskHandler.removeMessages(MSG_ASYNC_LOAD_SUGGESTION);
                if (!TextUtils.isEmpty(query)) {
                    mPendingQuery = query;
                    Message msg = mAsyncTaskHandler.obtainMessage(MSG_ASYNC_LOAD_SUGGESTION, query);
                    mAsyncTaskHandler.sendMessageDelayed(msg, ASYNC_LOAD_DELAY);
                }
            }
            list = (List<UrlSuggestion>) MxSearchSuggestionProvider.getInstance().query("content://mx.history", query, null);
        } else {
            list = (List<UrlSuggestion>) MxSearchSuggestionProvider.getInstance().query("content://suggestion.searchengine", query, null);
        }
        return list;
    }

    /**
     * Replaces all items, skipping null entries, without notifying.
     */
    public void changeData(List<UrlSuggestion> suggestions) {
        setNotifyOnChange(false);
        clear();
        if (suggestions != null) {
            for (UrlSuggestion sug : suggestions) {
                if (sug != null) {
                    add(sug);
                }
            }
        }
    }

    /**
     * Appends without notifying and without null checks on items; a null list is rejected.
     */
    public void add(List<UrlSuggestion> suggestions) {
        if (suggestions == null) {
            throw new IllegalArgumentException();
        }
        setNotifyOnChange(false);
        for (UrlSuggestion sug : suggestions) {
            add(sug);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Calls showDropDown again only while the popup is already showing.
        if (mTextView != null && mTextView.isPopupShowing()) {
            mTextView.showDropDown();
        }
    }

    /**
     * Drops the pending message and cancels the running lookup.
     */
    public void stopFilter() {
        mAsyncTaskHandler.removeMessages(MSG_ASYNC_LOAD_SUGGESTION);
        stopAsyncTask();
    }

    private void startAsyncTask(String query) {
        synchronized (mAsyncLock) {
            // Compares references: the lookup starts only if this is the same String object still
            // pending. A newer doFilter or stopAsyncTask has replaced or cleared it otherwise.
            if (query != mPendingQuery) {
                return;
            }
            mPendingQuery = null;
            mAsyncProvider = (AsyncSuggestionProvider) new AsyncSuggestionProvider().execute(query);
        }
    }

    private void stopAsyncTask() {
        synchronized (mAsyncLock) {
            mPendingQuery = null;
            if (mAsyncProvider != null) {
                mAsyncProvider.cancel(true);
                mAsyncProvider = null;
            }
        }
    }

    /**
     * Background search-engine lookup. Only the first parameter is used.
     */
    private class AsyncSuggestionProvider extends AsyncTask<String, Void, List<UrlSuggestion>> {

        @Override
        protected List<UrlSuggestion> doInBackground(String... params) {
            if (params != null) {
                for (String query : params) {
                    return doFilter(query, false);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<UrlSuggestion> result) {
            if (result != null && result.size() > 0) {
                add(result);
                notifyDataSetChanged();
            }
        }

    }
}
