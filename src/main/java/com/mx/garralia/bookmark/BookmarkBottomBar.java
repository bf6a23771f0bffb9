/*
 * Builds the bookmark screen's bottom toolbar and drives its sync controls. The toolbar holds
 * return, new-folder, sync, cancel and retry buttons. A sync click goes through startSynchronize,
 * which sends anonymous users to the account screen. Otherwise startSynchronize asks
 * BookmarkAutoSyncTask for a task, attaches a SyncHandler and switches the bar into its busy look.
 * onActivised reattaches a fresh handler to a sync task already registered with the task manager.
 * SyncHandler turns the task's messages into button text, animation, icon level and retry/cancel
 * visibility, sharing mSyncBtn and mSyncIcon with the rest of the class.
 */
package com.mx.garralia.bookmark;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.account.AccountActivity;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.SkinResource;
import com.mx.calnezo.spds.SyncReport;
import com.mx.utils.Log;
import com.mx.utils.Utils;
import com.mx.calsato.MxTaskDefine;

class BookmarkBottomBar extends LinearLayout {
    BookmarkClientView mClientView;
    
    Button mSyncBtn;
    Drawable mSyncIcon;
    
    /**
     * The layout is inflated into this view before setupUI, because setupUI finds every child by
     * id. changeSkin runs last because it needs mSyncBtn, which setupUI assigns.
     */
    public BookmarkBottomBar(BookmarkClientView clientView) {
        super(clientView.getContext());
        inflate(clientView.getContext(), R.layout.bm_bottom_bar, this);
        mClientView = clientView;

        setupUI();
        
        changeSkin();
    }
    
    void setupUI() {
        findViewById(R.id.tb_btn_return).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mClientView.goBack();
            }
        });
        
        findViewById(R.id.bm_newfolder).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final BookmarkActivity activity = (BookmarkActivity) mClientView.getActivity();
                Bundle b = new Bundle();
                b.putBoolean("new", true);
                b.putBoolean("isFolder", true);
                // Switching the view is posted to the clicked view's queue, so it runs after this
                // click handler returns. The bundle marks the edit view request with "new" and
                // "isFolder" set to true.
                v.post(new Runnable() {
                    public void run() {
                        activity.getViewManager().activeClientView(
                                activity.getBookmarkEditView(b));
                    }
                });
            }
        });
        
        // setup sync button
        mSyncBtn = (Button) findViewById(R.id.bm_sync);
        mSyncBtn.setSelected(true);
        mSyncBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startSynchronize();
            }
        });
        // Keeps the left compound drawable because onSynchronizing clears it from the button.
        // MSG_SYNC_END puts it back and sets its level.
        mSyncIcon = mSyncBtn.getCompoundDrawables()[0];
        
        findViewById(R.id.bm_sync_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only asks for cancellation and hides the cancel button. The sync button keeps
                // the canceling text until a handler message replaces it.
                MxTaskManager.getInstance().tryCancelTask(MxTaskDefine.CHECK_BOOKMARK_SYNC, true);
                mSyncBtn.setText(R.string.canceling);
                v.setVisibility(View.GONE);
            }
        });
        
        findViewById(R.id.bm_sync_retry).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startSynchronize();
            }
        });
    }
    
    /**
     * Called when the bar becomes active, so that a sync task still registered under
     * CHECK_BOOKMARK_SYNC reports its progress to this bar again.
     */
    void onActivised() {
        MxAsyncTaskRequest task = MxTaskManager.getInstance().findTask(
                MxTaskDefine.CHECK_BOOKMARK_SYNC);

        if (task != null) {
            // The handler is attached and the busy look shown only when the task's status is not
            // 1. Otherwise the bar is left unchanged.
            if (task.getStatus() != 1) {
                BookmarkSyncTask bmTask = (BookmarkSyncTask) task;
                bmTask.setSyncHandler(new SyncHandler());
                onSynchronizing((BookmarkSyncTask) task);
            }
        }
    }
    
    void startSynchronize() {
        // Anonymous users get a toast and the account screen, and no task is requested.
        if (AccountManager.instance().isAnonyMousUserOnline()) {
            mClientView.getActivity().showToastMessage(getResources().getText(R.string.no_login_hint).toString());
            getContext().startActivity(new Intent(mClientView.getActivity(), AccountActivity.class));
            return;
        }
        
        // A null task leaves the bar untouched, as does a task whose status is 1.
        BookmarkSyncTask task = BookmarkAutoSyncTask.getInstance(getContext()).startSynchronization();
        
        if (task != null) {
            if (task.getStatus() != 1) {
                task.setSyncHandler(new SyncHandler());
                onSynchronizing(task);
            }
        }
    }
    
    /**
     * Puts the bar into its in-progress state: retry hidden, cancel shown, animation running, sync
     * button disabled with no icon. The MSG_SYNC_END branch of SyncHandler reverses these steps.
     */
    void onSynchronizing(BookmarkSyncTask task) {

        findViewById(R.id.bm_sync_retry).setVisibility(View.GONE);

        mSyncBtn.setText(R.string.waiting_sync);
        mSyncBtn.setEnabled(false);
        
        Button cancelSyncBtn = (Button) findViewById(R.id.bm_sync_cancel);
        cancelSyncBtn.setVisibility(View.VISIBLE);
        cancelSyncBtn.setSelected(true);
        
        // The drawable of tb_sync_anim must be an AnimationDrawable, or the cast on the next line
        // throws.
        ImageView statusAnim = (ImageView) findViewById(R.id.tb_sync_anim);
        statusAnim.setVisibility(View.VISIBLE);
        ((AnimationDrawable)statusAnim.getDrawable()).start();
        
        mSyncBtn.setCompoundDrawables(null, null, null, null);
        mSyncBtn.setEnabled(false);
        
        findViewById(R.id.bm_sync_cancel).setSelected(true);
    }
    
    public void changeSkin() {
        findViewById(R.id.bm_bottom).setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.tb_bg));

        // Each button gets its own Drawable from one ConstantState rather than sharing a single
        // Drawable instance across several views.
        Drawable.ConstantState dc = SkinResource.getInstance().getDrawable(R.drawable.tb_btn_bg).getConstantState();
        mSyncBtn.setBackgroundDrawable(dc.newDrawable());
        findViewById(R.id.tb_btn_return).setBackgroundDrawable(dc.newDrawable());
        findViewById(R.id.bm_newfolder).setBackgroundDrawable(dc.newDrawable());
        findViewById(R.id.bm_sync_cancel).setBackgroundDrawable(dc.newDrawable());
        findViewById(R.id.bm_sync_retry).setBackgroundDrawable(dc.newDrawable());
    }
    
    /**
     * Made with the no-argument Handler constructor, so it delivers messages on the looper of the
     * thread that creates it. Here that is the thread running startSynchronize or onActivised. The
     * view updates below depend on that being the UI thread.
     */
    private class SyncHandler extends Handler {
        private String LOGTAG = "MxFavSync";
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BookmarkSyncTask.MSG_SYNC_BEGIN:
                Log.d(LOGTAG, "msg sync begin");
                mSyncBtn.setText(R.string.sync_init);
                break;

            case BookmarkSyncTask.MSG_SYNC_END:
                Log.d(LOGTAG, "msg sync end");
                
                // Ending a sync first undoes onSynchronizing: it stops the animation, restores the
                // saved icon and hides cancel. The report status then picks the text and the icon
                // level.
                ImageView statusAnim = (ImageView) findViewById(R.id.tb_sync_anim);
                ((AnimationDrawable) statusAnim.getDrawable()).stop();
                statusAnim.setVisibility(View.GONE);
                
                mSyncBtn.setCompoundDrawables(mSyncIcon, null, null, null);
                
                findViewById(R.id.bm_sync_cancel).setVisibility(View.GONE);
                
                // For this message, msg.obj has to be a SyncReport, or the cast fails.
                SyncReport report = (SyncReport) msg.obj;
                int status = report.getSyncStatus();

                switch (status) {
                case BookmarkSyncTask.STATUS_SUCCESS: // success
                    // Icon levels set across the branches: 1 for success, 0 for cancelled, 2 for
                    // forbidden and for the default failures.
                    mSyncIcon.setLevel(1);
                    mSyncBtn.setText(R.string.bm_sync_ok);
                    mSyncBtn.setEnabled(true);
                    mSyncBtn.setSelected(true);
                    break;

                case BookmarkSyncTask.STATUS_CANCELLED: // canceled by user
                    mSyncIcon.setLevel(0);
                    mSyncBtn.setText(R.string.canceled);
                    mSyncBtn.setEnabled(true);
                    break;
                // This case logs out and opens the account screen. The button is re-enabled
                // and the icon level is not changed.
                case BookmarkSyncTask.STATUS_INVALID_CREDENTIALS: // authentication failed
                    mSyncBtn.setEnabled(true);
                    mClientView.getActivity().showToastMessage(getResources().getString(R.string.invalid_credentials));
                    AccountManager.instance().logout();
                    getContext().startActivity(new Intent(mClientView.getActivity(), AccountActivity.class));
                    break;
                case BookmarkSyncTask.STATUS_FORBIDDEN: // account forbidden
                    // Unlike the default branch, forbidden leaves retry hidden and the sync button
                    // enabled. It still sends the report along with the online user.
                    mSyncIcon.setLevel(2);
                    mSyncBtn.setEnabled(true);
                    mSyncBtn.setText(R.string.forbidden_error);
                    Utils.sendSyncReport(AccountManager.getOnlineUser(), report);
                    break;
                default:
                    // Three statuses show network_error and all others show bm_sync_failed. For
                    // example, STATUS_CONN_NOT_FOUND gives network_error, icon level 2, a disabled
                    // sync button and a visible, selected retry button.
                    if (status == BookmarkSyncTask.STATUS_READ_SERVER_RESPONSE_ERROR
                        || status == BookmarkSyncTask.STATUS_WRITE_SERVER_REQUEST_ERROR
                        || status == BookmarkSyncTask.STATUS_CONN_NOT_FOUND) {
                        mSyncBtn.setText(R.string.network_error);
                    } else {
                        mSyncBtn.setText(R.string.bm_sync_failed);
                    }
                    mSyncIcon.setLevel(2);
                    mSyncBtn.setEnabled(false);
                    View retry = findViewById(R.id.bm_sync_retry);
                    retry.setVisibility(View.VISIBLE);
                    retry.setSelected(true);

                    Utils.sendSyncReport(AccountManager.getOnlineUser(), report);
                    
                    break;
                }
                
                break;

            // arg1 chooses the text: 204 or 201 show the downloading string, with arg2 formatted
            // as a data size when it is positive, and 202 shows uploading. Any other arg1 keeps
            // the current text.
            case 65288:
                Log.d(LOGTAG, "msg syncing: [" + msg.arg1 + "]; [" + msg.arg2 + "]");
                
                if (msg.arg1 == 204
                        || msg.arg1 == 201) {
                    StringBuilder sync_downloading = new StringBuilder(getResources().getString(R.string.sync_downloading));
                    
                    if (msg.arg2 > 0) {
                        sync_downloading.append(' ').append(AccountActivity.formatDataSize(msg.arg2));
                    }
                    mSyncBtn.setText(sync_downloading.toString());
                } else if (msg.arg1 == 202) {
                    mSyncBtn.setText(getResources().getString(R.string.sync_uploading));
                }
                break;

            case BookmarkSyncTask.MSG_SENDING:
                Log.d(LOGTAG, "msg sync sending: [" + msg.arg1 + "]; [" + msg.arg2 + "]");
                {
                    StringBuilder sync_sending = new StringBuilder(getResources().getString(R.string.sync_sending));
                    // Appends arg2 and arg1 after the sending string. With arg2 = 3 and arg1 = 10
                    // this gives the sending text followed by " 3/10".
                    sync_sending.append(' ').append(msg.arg2).append('/').append(msg.arg1);
                    mSyncBtn.setText(sync_sending.toString());
                }
                break;
            case BookmarkSyncTask.MSG_RECEIVING:
                Log.d(LOGTAG, "msg sync recving: [" + msg.arg1 + "]; [" + msg.arg2 + "]");
                {
                    StringBuilder sync_recving = new StringBuilder(getResources().getString(R.string.sync_recving));
                    // The same layout as the sending case: receiving text, then arg2/arg1.
                    sync_recving.append(' ').append(msg.arg2).append('/').append(msg.arg1);
                    mSyncBtn.setText(sync_recving.toString());
                }
                
                break;
            case BookmarkSyncTask.MSG_RECEIVE_END:
                Log.d(LOGTAG, "msg sync end recv");
                // Asks the client view to refresh once the receive phase ends, while the sync may
                // still be running.
                mClientView.refresh();
                break;
            case BookmarkSyncTask.MSG_NO_NETWORK:
                Log.d(LOGTAG, "no network");
                mSyncBtn.setText(R.string.sync_no_network);
                break;
                
            case BookmarkSyncTask.MSG_INVALID_CREDENTIALS:
                Log.d(LOGTAG, "error cread");
                mSyncBtn.setText(R.string.sync_invalid_account);
                break;
                
            // Sets the text to synchronizing. Messages with a what value matching no case fall out
            // of the switch and are ignored.
            case 65289:
                Log.d(LOGTAG, "msg batch recv end");
                mSyncBtn.setText(R.string.synchronizing);
                break;
            }
        }
    }

}
