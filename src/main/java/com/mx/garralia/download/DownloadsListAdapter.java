/*
 * Turns each row of a downloads cursor into a list item: bindView fills the title, a size line, a
 * state label and the row's progress bar, and onContentChanged decides who refreshes when the
 * provider's data changes. Column indexes are looked up once in the constructor, so every cursor
 * the adapter binds must keep the same column layout as the first one. getErrorText is public and
 * static, so the same error labels can be used outside the adapter.
 */
package com.mx.garralia.download;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;

/**
 * Binds download rows: title, size, state and the progress drawn by the DownloadsItemView row.
 * When the provider's data changes it has the DownloadActivity refresh.
 */
public class DownloadsListAdapter extends ResourceCursorAdapter {
    private Context mContext;
    private int mTitleColumn;
    private int mStatusColumn;
    private int mTotalColumn;
    private int mCurrentColumn;

    public DownloadsListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        mContext = context;
        // getColumnIndexOrThrow makes a cursor that lacks any of these four columns fail here
        // rather than later in bindView.
        mTitleColumn = c.getColumnIndexOrThrow(Downloads.TITLE);
        mStatusColumn = c.getColumnIndexOrThrow(Downloads.STATUS);
        mTotalColumn = c.getColumnIndexOrThrow(Downloads.TOTAL_BYTES);
        mCurrentColumn = c.getColumnIndexOrThrow(Downloads.CURRENT_BYTES);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(mTitleColumn);
        ((TextView) view.findViewById(R.id.download_title)).setText(
                TextUtils.isEmpty(title) ? context.getString(R.string.download_unknown_title) : title);

        int status = cursor.getInt(mStatusColumn);
        long total = cursor.getLong(mTotalColumn);
        // current and total also drive the progress bar below: with current 512 and total 2048 it
        // is 512 * 100 / 2048 = 25, while rows that isStatusCompleted accepts and rows with total
        // 0 get 0.
        long current = cursor.getLong(mCurrentColumn);
        // The size line shows only the bytes so far when the total is unknown (0), and "current /
        // total" once the total is positive.
        String size = Formatter.formatFileSize(context, current);
        if (total > 0) {
            size += " / " + Formatter.formatFileSize(context, total);
        }
        ((TextView) view.findViewById(R.id.complete_text)).setText(size);

        int state;
        // Success and error are tested before the running states, and any status that matches none
        // of the four branches is shown as pending.
        if (Downloads.isStatusSuccess(status)) {
            state = R.string.download_success;
        } else if (Downloads.isStatusError(status)) {
            state = getErrorText(status);
        } else if (status == Downloads.STATUS_RUNNING) {
            state = R.string.download_running;
        } else if (status == Downloads.STATUS_RUNNING_PAUSED) {
            state = R.string.download_running_paused;
        } else {
            state = R.string.download_pending;
        }
        ((TextView) view.findViewById(R.id.downloader_state)).setText(state);

        ((DownloadsItemView) view).setProgress(total > 0 && !Downloads.isStatusCompleted(status)
                ? (int) (current * 100 / total) : 0);
    }

    @Override
    protected void onContentChanged() {
        // DownloadActivity requeries the shared cursor itself and updates its toolbar
        if (mContext instanceof DownloadActivity) {
            ((DownloadActivity) mContext).notifyContentChanged();
        } else {
            super.onContentChanged();
        }
    }

    /**
     * The message of an error status.
     */
    public static int getErrorText(int status) {
        // Only five error statuses have a message of their own; every other status that reaches
        // here gets the generic download error text.
        switch (status) {
        case Downloads.STATUS_NOT_ACCEPTABLE:
            return R.string.download_not_acceptable;
        case Downloads.STATUS_LENGTH_REQUIRED:
            return R.string.download_length_required;
        case Downloads.STATUS_PRECONDITION_FAILED:
            return R.string.download_precondition_failed;
        case Downloads.STATUS_CANCELED:
            return R.string.download_canceled;
        case Downloads.STATUS_FILE_ERROR:
            return R.string.download_file_error;
        default:
            return R.string.download_error;
        }
    }
}
