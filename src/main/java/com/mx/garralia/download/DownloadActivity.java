/*
 * Hosts the downloads screen: a top title panel, a client view listing rows from the Downloads
 * content provider through a managed cursor, and a bottom toolbar whose buttons send command ids
 * into handleCommand. setupUI must build the list and the toolbar before updateUiState runs,
 * because that method rescans the shared cursor and sets toolbar slots from whether any row is
 * running or paused. Most methods move the single shared cursor and then read the current row, so
 * list callbacks, dialogs and helpers depend on where it was last positioned. A second client view
 * takes a URL, and confirming it probes the URL's headers on a worker thread before handing off to
 * DownloadUtils.
 */
package com.mx.garralia.download;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxMenu;
import com.mx.braretro.MxToolBar;
import com.mx.braretro.SkinResource;
import com.mx.utils.AppUtils;
import com.mx.garralia.CommandDef;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadActivity extends MxActivity<MxClientView> {

    /**
     * Command ids passed to bindClickEvent and addImageButton and dispatched by handleCommand.
     */
    private final static int EVENT_DOWNLOADER_BACK_KEY  = 32769;
    private final static int EVENT_DOWNLOADER_CLEAR_ALL = 32770;
    private final static int EVENT_DOWNLOADER_PAUSE_OR_RESTART_ALL = 32771;
    private final static int EVENT_DOWNLOADER_NEW_TASK = 32772;
    public final static int EVENT_DOWNLOADER_OPEN_FILE = 32773;
    public final static int EVENT_DOWNLOADER_REDOWNLOAD = 32774;
    public final static int EVENT_DOWNLOADER_CLEAR_ITEM = 32775;
    public final static int EVENT_DOWNLOADER_RESUME = 32776;
    public final static int EVENT_DOWNLOADER_SUSPEND = 32777;
    public final static int EVENT_NEW_TASK_CANCEL = 32778;
    public final static int EVENT_NEW_TASK_CONFIRM = 32779;

    /**
     * hasRunning and hasPaused are recomputed by each updateUiState scan; pauseOrRestartAll reads
     * hasRunning as that last scan left it.
     */
    private boolean hasRunning = false;
    private boolean hasPaused = false;
    /**
     * True while the URL entry view is active; updateUiState then refreshes the flags but leaves
     * the toolbar slots alone.
     */
    private boolean isInNewTaskView = false;

    public final static String sURL = "downloadurl";

    /**
     * Shared cursor over the download rows, created in createMainContent; callers move it to a row
     * before each read because other methods reposition it freely.
     */
    public  Cursor mDownloadCursor;
    private DownloadsListAdapter mDownloadAdapter;
    private DownloadsListView mDownloaderListView;
    /**
     * Column indexes cached once the cursor exists and reused for every row read.
     */
    private int mStatusColumnId;
    private int mIdColumnId;
    private int mTitleColumnId;
    /**
     * Position of the row a context menu was opened for; deleteFile and the delete dialog move the
     * cursor back to it before acting.
     */
    int mContextMenuPosition;
    MxToolBar toolbar;
    
	@Override
	protected void initMainMenu(MxMenu menu) {
		// nothing
	}

	@Override
	protected void onCreateMxActivity(Bundle savedInstanceState) {
		// nothing
	}

	/**
	 * Order matters: the list client view creates the cursor and adapter, and createBottomPanel
	 * creates the toolbar, and updateUiState needs both right afterwards.
	 */
	@Override
	protected void setupUI() {
		setTopContentView(createTopPanel());
		
		MxClientView cv = new DownloadsListClientView(this);
		getViewManager().activeClientView(cv);
		
		setBottomContentView(createBottomPanel());
		
		updateUiState();
		
	}
	
	private void bindClickEvents() {
		bindClickEvent(R.id.downloader_back, findViewById(R.id.downloader_back), EVENT_DOWNLOADER_BACK_KEY, this);
		bindClickEvent(R.id.downloader_clear_all, findViewById(R.id.downloader_clear_all), 
				EVENT_DOWNLOADER_CLEAR_ALL, this);
		bindClickEvent(R.id.downloader_pause_or_restart_all, findViewById(R.id.downloader_pause_or_restart_all), 
				EVENT_DOWNLOADER_PAUSE_OR_RESTART_ALL, this);
		bindClickEvent(R.id.downloader_new_task, findViewById(R.id.downloader_new_task),
				EVENT_DOWNLOADER_NEW_TASK, this);
	}
	private ViewGroup createTopPanel(){
		LinearLayout topPanel = (LinearLayout)LayoutInflater.from(getBaseContext()).inflate(R.layout.top_panel, null);
		TextView tv = (TextView) topPanel.findViewById(R.id.title);
		tv.setText(getText(R.string.downloader_top_panel_title).toString());
		return topPanel;
	}
	
	/**
	 * Button order matters: updateUiState rebinds slot 3 to the pause/restart command and toggles
	 * slot 4 by row count, and changeToolBarState toggles slot 5 around the new task view, which
	 * matches the pause/restart, last clear-all and new task buttons counted from 0.
	 */
	private ViewGroup createBottomPanel() {
		toolbar = (MxToolBar)View.inflate(this, R.layout.mx_tool_bar, null);
		toolbar.addImageButton(EVENT_DOWNLOADER_BACK_KEY , R.drawable.tb_btn_return, R.drawable.tb_btn_bg, this);
		toolbar.addImageButton(EVENT_DOWNLOADER_CLEAR_ALL, R.drawable.tb_btn_clean, R.drawable.tb_btn_bg, this);
		toolbar.addImageButton(EVENT_DOWNLOADER_CLEAR_ALL, R.drawable.tb_btn_clean, R.drawable.tb_btn_bg, this);
		toolbar.addImageButton(EVENT_DOWNLOADER_PAUSE_OR_RESTART_ALL, R.drawable.c_menu_download_start, R.drawable.tb_btn_bg, this);
		toolbar.addImageButton(EVENT_DOWNLOADER_CLEAR_ALL, R.drawable.tb_btn_clean, R.drawable.tb_btn_bg, this);
		toolbar.addImageButton(EVENT_DOWNLOADER_NEW_TASK, R.drawable.tb_btn_new_task, R.drawable.tb_btn_bg, this);
		// Slots 1 and 2 are set to state 0 here, and no other method in this class changes them.
		toolbar.changeImageButtonState(1, 0);
		toolbar.changeImageButtonState(2, 0);
		return toolbar;
	}

    /**
     * Called from the DownloadsListClientView constructor. It builds the list page, queries the
     * provider for the listed columns with no selection or sort order, caches three column
     * indexes, attaches the adapter and click handling, and returns the page.
     */
    public ViewGroup createMainContent(){
    	mDownloaderListView = new DownloadsListView(this);
    	LinearLayout content = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.browser_downloads_page, null);
 	   AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(),SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), content);
 	   mDownloaderListView = (DownloadsListView) content.findViewById(R.id.downloader_list);
        TextView empty = (TextView) content.findViewById(R.id.downloader_empty);
        mDownloaderListView.setEmptyView(empty);
        mDownloaderListView.setDownloadActivity(this);
        // managedQuery ties the cursor to this activity's lifecycle. A null result leaves the
        // adapter and the column indexes unset.
        mDownloadCursor = managedQuery(Downloads.CONTENT_URI,
                new String[] {
                    "_id", "title",
                    "status",
                    "total_bytes", "current_bytes",
                    "_data", "description", "mimetype", "lastmod",
                    "visibility", "control", "supportrange"},
                null, null, null);

        if (mDownloadCursor != null) {
            mStatusColumnId =
                    mDownloadCursor.getColumnIndexOrThrow("status");
            mIdColumnId =
                    mDownloadCursor.getColumnIndexOrThrow("_id");
            mTitleColumnId =
                    mDownloadCursor.getColumnIndexOrThrow("title");

            mDownloadAdapter = new DownloadsListAdapter(this,
                    R.layout.browser_download_item,
                    mDownloadCursor);
            mDownloaderListView.setAdapter(mDownloadAdapter);
            mDownloaderListView.setOnCreateContextMenuListener(this);
            
            mDownloaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The click position is used directly as a cursor position, so the list order
                    // must match the cursor order the adapter was built on.
                    mDownloadCursor.moveToPosition(position);
                    // hideCompletedDownload reads the row just moved to, so a completed row with
                    // visibility 1 is written back as 0 before the status check.
                    hideCompletedDownload();
                    int status = mDownloadCursor.getInt(mStatusColumnId);
                    // Successful rows are opened; any other row goes through checkStatus, which
                    // shows a dialog only for error statuses.
                    if (Downloads.isStatusSuccess(status)) {
                        openCurrentDownload();
                    } else {
                        checkStatus(id);
                    }
                }
            });

            // If the activity was started for a specific download, show
            // its error dialog and select it in the list.
            Intent intent = getIntent();
            // ContentUris.parseId takes the last path segment of the data URI as the download id,
            // so a URI ending in /7 selects the row whose _id is 7.
            if (intent != null && intent.getData() != null) {
                int position = checkStatus(ContentUris.parseId(intent.getData()));
                if (position >= 0) {
                    mDownloaderListView.setSelection(position);
                }
            }
        }
        return content;
    	
    }
    
    /**
     * Linear scan for the row with the given id that returns its position, or -1 when the id is
     * absent. The cursor is left on that row, and for an error status a dialog appears: a
     * file-error dialog offering Retry, or else a generic dialog with text from getErrorText.
     */
    int checkStatus(final long id) {
        // find the download and show an error dialog if it failed
        int position = -1;
        mDownloadCursor.moveToFirst();
        while (!mDownloadCursor.isAfterLast()) {
            if (id == mDownloadCursor.getLong(mIdColumnId)) {
                position = mDownloadCursor.getPosition();
                break;
            }
            mDownloadCursor.moveToNext();
        }
        // No match: the cursor is past the last row, and an empty cursor also lands here, so no
        // status can be read.
        if (mDownloadCursor.isAfterLast()) {
            return position;
        }
        int status = mDownloadCursor.getInt(mStatusColumnId);
        if (Downloads.isStatusError(status)) {
            if (status == Downloads.STATUS_FILE_ERROR) {
                // Get the filename
                String title = mDownloadCursor.getString(mTitleColumnId);
                // A null or empty title falls back to the unknown-filename string inside the
                // message.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.download_unknown_filename);
                }
                String msg = getString(R.string.download_file_error_dlg_msg, title);
                
                new AlertDialog.Builder(this)
                        .setTitle(R.string.download_file_error_dlg_title)
                        .setIcon(android.R.drawable.ic_popup_disk_full)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.retry,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Retry uses the id captured when the dialog was built,
                                        // not the cursor's current row, which may have moved
                                        // since.
                                        resumeDownload(id);
                                    }

                                }).show();
            } else {
                // Any other error: show a generic failure message.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.download_failed_generic_dlg_title)
                        .setIcon(R.drawable.ssl_icon)
                        .setMessage(DownloadsListAdapter.getErrorText(status))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
        return position;
    }
	
	/**
	 * Writes status 0 into the row with this id and changes no other column.
	 */
	private void resumeDownload(long id){
		ContentValues values = new ContentValues();
		values.put("status", 0);
		getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values, null, null);
	}

    /**
     * Dispatches command ids from toolbar buttons and bound views; returns false for every id.
     */
    @Override
    public boolean handleCommand(int commandid, View view) {
    	switch(commandid){
    	case EVENT_DOWNLOADER_BACK_KEY:
    		backToDownloadsList();
    		break;
    	case EVENT_DOWNLOADER_CLEAR_ALL:
    		promptCancelAll();
    		break;
    	// Opens whichever row the shared cursor currently sits on.
    	case CommandDef.EVENT_DOWNLOAD_OPEN_FILE:
    		openCurrentDownload();
    		break;
    	case EVENT_DOWNLOADER_PAUSE_OR_RESTART_ALL:
    		pauseOrRestartAll();
    		break;
    	case EVENT_DOWNLOADER_NEW_TASK:
    		showNewTaskView();
    		break;
    	case EVENT_NEW_TASK_CANCEL:
    		isInNewTaskView = false;
    		backToDownloadsList();
    		break;
    	case EVENT_NEW_TASK_CONFIRM:
    		isInNewTaskView = false;
    		addNewTask();
    		break;
    	default:
    		break;
    	}
        return false;
    }
    
    /**
     * If the active client view can go back it does; otherwise the activity finishes. Either way
     * the toolbar is put back into list mode and refreshed.
     */
    private void backToDownloadsList(){
    	if(((MxClientView)getViewManager().getActiveClientView()).canGoBack()){
    		((MxClientView)getViewManager().getActiveClientView()).goBack();
    	}
    	else{
    		finish();
    	}
    	isInNewTaskView = false;
		changeToolBarState(isInNewTaskView);
		updateUiState();
    }
    /**
     * Asks, with a checkbox checked by default, whether to delete the file too. OK deletes the
     * file when checked and then deletes the provider row of the context-menu item; Cancel does
     * nothing.
     */
    public void deleteDownloadItem(){
        final CheckBox cb = new CheckBox(this);
        cb.setText(R.string.download_delete_file);
        cb.setChecked(true);
        cb.setWidth(260);
        new AlertDialog.Builder(this)  
        .setIcon(R.drawable.icon)  
        .setTitle(R.string.downloader_dialog_title)
        .setView(cb) 
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int whichButton) {
                 if (cb.isChecked()) {
           			// deleteFile positions the cursor on mContextMenuPosition itself before
           			// reading the path.
           			deleteFile();
                 }
                    // Progress updates requery and walk the shared cursor while the dialog is
                    // open, so it is put back on the context-menu row before the id is read.
                    mDownloadCursor.moveToPosition(mContextMenuPosition);
                    getContentResolver().delete(
                            ContentUris.withAppendedId(Downloads.CONTENT_URI, mDownloadCursor
                                    .getLong(mIdColumnId)), null, null);
             }  
        })  
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int whichButton) { 
             }  
        })  
        .create().show();
    }
    
    /**
     * Removes the file named in the _data column of the context-menu row. A null path or a file
     * that does not exist is skipped, and the result of delete is ignored.
     */
    private void deleteFile() {
        mDownloadCursor.moveToPosition(mContextMenuPosition);
        String filename =
            mDownloadCursor.getString(
                    mDownloadCursor.getColumnIndex("_data"));
        if (filename != null) {
            File f = new File(filename);
            if (f.exists()) {
                f.delete();
            }
        }
    }
    
    /**
     * Builds a VIEW intent from the current row's _data path and mimetype, so the caller must
     * position the cursor first.
     */
    public void openCurrentDownload() {
        int filenameColumnId =
                mDownloadCursor.getColumnIndexOrThrow("_data");
        String filename = mDownloadCursor.getString(filenameColumnId);
        int mimetypeColumnId =
            mDownloadCursor.getColumnIndexOrThrow("mimetype");
        String mimetype = mDownloadCursor.getString(mimetypeColumnId);

        Uri path = Uri.parse(filename);
        // If there is no scheme, then it must be a file
        if (path.getScheme() == null) {
            path = Uri.fromFile(new File (filename));
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, mimetype);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        /**
         * Open HTML files in the browser itself
         */
        if(mimetype.equals("text/html")) {
	        // setClass makes the intent explicit, so HTML goes to MxBrowserActivity rather than to
	        // whatever handles the type.
	        intent.setClass(getApplicationContext(), MxBrowserActivity.class);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.download_failed_generic_dlg_title)
                    .setIcon(R.drawable.ssl_icon)
                    .setMessage(R.string.download_no_application)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
    
    /**
     * For the current row only, a completed status with visibility 1 is written back to the
     * provider as visibility 0.
     */
    public void hideCompletedDownload() {
        int status = mDownloadCursor.getInt(mStatusColumnId);
        int visibilityColumn = mDownloadCursor.getColumnIndexOrThrow("visibility");
        int visibility = mDownloadCursor.getInt(visibilityColumn);

        if (Downloads.isStatusCompleted(status) &&
                visibility == 1) {
            ContentValues values = new ContentValues();
            values.put("visibility", 0);
            getContentResolver().update(
                    ContentUris.withAppendedId(Downloads.CONTENT_URI,
                            mDownloadCursor.getLong(mIdColumnId)),
                            values, null, null);
        }
    }
    
    /**
     * deleteFile leaves the cursor on mContextMenuPosition, so the reset of current_bytes, status
     * and control below targets that same row.
     */
    void redownload(){
    	deleteFile();
         // Reset defaults
         ContentValues cv = new ContentValues();
         cv.put("current_bytes", 0 );
         cv.put("status", Downloads.STATUS_RESET);
         cv.put("control", Downloads.CONTROL_RUN);

         getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI,
                 mDownloadCursor.getInt(mIdColumnId)), cv, null, null);
    }
    
    /**
     * Each of these getters moves the shared cursor to the given position and reads one column, so
     * the cursor's earlier position is lost.
     */
    public int getCurrentItemId(int position){
        mDownloadCursor.moveToPosition(position);
        return mDownloadCursor.getInt(mIdColumnId);
    }
    public int getCurrentItemStatus(int position){
        mDownloadCursor.moveToPosition(position);
        return mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("status"));
    }
    public int getCurrentItemControl(int position){
        mDownloadCursor.moveToPosition(position);
        return mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("control"));
    }
    
    /**
     * Requeries, then scans the rows. hasRunning becomes true on the first row with STATUS_RUNNING
     * and CONTROL_RUN, and that ends the scan; hasPaused is set by any STATUS_RUNNING_PAUSED row
     * with CONTROL_PAUSED seen before that point.
     */
    private void updateUiState(){
    	hasRunning = false;
    	hasPaused = false;
    	mDownloadCursor.requery();
    	mDownloadAdapter.notifyDataSetChanged();
    	if(mDownloadCursor!=null && mDownloadCursor.moveToFirst()){
	        while(!mDownloadCursor.isAfterLast()){
	        	if(Downloads.STATUS_RUNNING == mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("status"))){
	        		if(Downloads.CONTROL_RUN == mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("control"))){
	        			hasRunning = true;
	        			break;
	        		}
	        	}
	        	if(Downloads.STATUS_RUNNING_PAUSED == mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("status"))){
	        		if(Downloads.CONTROL_PAUSED == mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("control"))){
	        			hasPaused = true;
	        			
	        		}
	        	}
	            mDownloadCursor.moveToNext();
	        }
    	}
    	
    	// In the new task view only the flags are refreshed, and the toolbar slots stay as
    	// changeToolBarState left them.
    	if(isInNewTaskView){
    		return;
    	}
    	
    	// Slot 4 gets state 0 when there are no rows and 1 otherwise.
    	if((mDownloadCursor!=null && mDownloadCursor.getCount()==0)){
    		toolbar.changeImageButtonState(4, 0);
    	}
    	else{
    		toolbar.changeImageButtonState(4, 1);
    	}

    	// Slot 3: with no running or paused rows it gets state 0, a running row wins over paused
    	// rows and shows the pause-all icon, and only paused rows show start-all. For example,
    	// with a paused row followed by a running row, hasPaused is set first and then hasRunning,
    	// so pause-all is shown.
    	if(!hasRunning && !hasPaused){
    		toolbar.changeImageButtonState(3, 0);
    	}
    	else if(hasRunning){
    		toolbar.changeImageButtonState(3, 1);
    		toolbar.setImageButton(3, EVENT_DOWNLOADER_PAUSE_OR_RESTART_ALL, 
    				R.drawable.tb_downloader_pause_all, 
    				R.drawable.tb_btn_bg, 
    				this);
    	}
    	else if(hasPaused){
    		toolbar.changeImageButtonState(3, 1);
    		toolbar.setImageButton(3, EVENT_DOWNLOADER_PAUSE_OR_RESTART_ALL, 
    				R.drawable.tb_downloader_start_all, 
    				R.drawable.tb_btn_bg, 
    				this);
    	}
    	
    }
    
    //show new task UI
    private void showNewTaskView(){
		// The buttons are bound only after activation, because findViewById searches the
		// activity's views for the new layout's buttons.
		MxClientView cv = new NewTaskClientView(this, this);
		getViewManager().activeClientView(cv);
		bindClickEvent(R.id.downloader_new_task_cancel, findViewById(R.id.downloader_new_task_cancel), EVENT_NEW_TASK_CANCEL, this);
		bindClickEvent(R.id.downloader_new_task_confirm ,findViewById(R.id.downloader_new_task_confirm), EVENT_NEW_TASK_CONFIRM, this);
		isInNewTaskView = true;
		changeToolBarState(isInNewTaskView);
    }
    
    /**
     * Entering the new task view sets slots 3, 4 and 5 to state 0. Leaving it sets only slot 5
     * back to 1, and the following updateUiState call restores 3 and 4.
     */
    private void changeToolBarState( boolean isInNewTaskView){
    	if(isInNewTaskView){
    		toolbar.changeImageButtonState(3, 0);
    		toolbar.changeImageButtonState(4, 0);
    		toolbar.changeImageButtonState(5, 0);
    	}
    	else{
    		toolbar.changeImageButtonState(5, 1);
    	}
    }
    
    /**
     * Relies on hasRunning from the last updateUiState. With a running row, every row still to
     * finish (status below 200: running or waiting its turn) gets control 1. Otherwise every row
     * whose status is neither 200 nor 192 gets control 0.
     */
    private void pauseOrRestartAll(){
    	if(hasRunning){
            if(mDownloadCursor!=null && mDownloadCursor.moveToFirst()){
                while(!mDownloadCursor.isAfterLast()){
                	if(Downloads.STATUS_SUCCESS > mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("status"))){
                		Helpers.writeControlValue(this, 
                				mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("_id")), 
                				Downloads.CONTROL_PAUSED);
                	}
                    mDownloadCursor.moveToNext();
                }
            }
    	}
    	else{
            if(mDownloadCursor!=null && mDownloadCursor.moveToFirst()){
                while(!mDownloadCursor.isAfterLast()){
                	if((Downloads.STATUS_SUCCESS != mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("status")))
                			&&	(Downloads.STATUS_RUNNING != mDownloadCursor.getInt(mDownloadCursor.getColumnIndex("status")))
                			){
                		Helpers.writeControlValue(this, 
                				mDownloadCursor.getInt(mIdColumnId), 
                				Downloads.CONTROL_RUN);
                	}
                    mDownloadCursor.moveToNext();
                }
            }
    	}
    }
    
    /**
     * Does nothing when there are no rows. Otherwise it asks, with a checkbox checked by default,
     * whether files should be deleted too and passes that choice to cancelAllDownloads.
     */
    private void promptCancelAll() {
    	if(mDownloadCursor.getCount()==0) return;
        final CheckBox cb = new CheckBox(this);
        cb.setText(R.string.download_delete_file);
        cb.setChecked(true);
        cb.setWidth(260);
        new AlertDialog.Builder(this)  
        .setIcon(R.drawable.icon)  
        .setTitle(R.string.downloader_btn_bottom_button)
        .setView(cb) 
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int whichButton) {
        		cancelAllDownloads(cb.isChecked());
             }  
        })  
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int whichButton) { 
             }  
        })  
        .create().show();
    }
    
    /**
     * Walks every row of the cursor as it stands, deleting the file when asked and then the
     * provider row by id. It then hides the downloader_clear_all view if the current layout has
     * one.
     */
    private void cancelAllDownloads(Boolean deletefiles) {
        if (mDownloadCursor.moveToFirst()) {
            while (!mDownloadCursor.isAfterLast()) {
            	if(deletefiles){
		            String filename =
		                mDownloadCursor.getString(
		                        mDownloadCursor.getColumnIndex("_data"));
		            if (filename != null) {
		                File f = new File(filename);
		                if (f!=null && f.exists()) {
		                    f.delete();
		                }
		            }
            	}
            	
                getContentResolver().delete(ContentUris.withAppendedId(Downloads.CONTENT_URI,
                        mDownloadCursor.getInt(mIdColumnId)), null, null);
                mDownloadCursor.moveToNext();
            }
        }
        if(((ImageButton)findViewById(R.id.downloader_clear_all))!=null){
        	((ImageButton)findViewById(R.id.downloader_clear_all)).setVisibility(View.GONE);
        }
    }
    /**
     * Refresh hook for content changes that is skipped while the activity is paused;
     * mActivityInPause is inherited from the base activity.
     */
    public void notifyContentChanged() {
        if(!mActivityInPause){
        	updateUiState();
        }
    }
    
    private void addNewTask(){
    	String url = ((EditText)findViewById(R.id.downloader_url_edit)).getText().toString();
    	if (url.length() > "http://".length() && URLUtil.isNetworkUrl(url)) {
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
    		imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.downloader_url_edit)).getWindowToken(), 0);
    		backToDownloadsList();
    		startDownload(url);
    	}else{
    		Toast.makeText(DownloadActivity.this, getResources().getString(R.string.downloader_bad_url) , Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Client view that holds the inflated URL entry layout on the tiled list background.
     */
    class NewTaskClientView extends MxClientView{

		public NewTaskClientView(Context context, MxActivity activity) {
			super(context, activity);
	    	LinearLayout view = (LinearLayout)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_new_task_view, null);
	    	AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(),SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), view);
			addView(view);
		} 
    	
    }
    
    /**
     * Client view for the list; constructing it runs createMainContent, which creates the cursor
     * and adapter that the rest of the activity uses.
     */
    class DownloadsListClientView extends MxClientView {
		public DownloadsListClientView(MxActivity activity) {
			super(activity);
			addView(createMainContent());
		}
    }
    
    /**
     * Fetches the URL's headers on a worker thread to collect metadata, then hands everything to
     * DownloadUtils.onDownloadStart on the UI thread. If opening or reading fails, the exception is
     * printed and the download still starts with whatever was gathered. A response code of 400 or
     * more starts nothing.
     */
    public void startDownload(String urlString){
    	new Thread() {
    	// Fields of the anonymous thread collect header values; each stays null, or 0 for
    	// contentLength, when its header is missing or the probe fails.
    	String userAgent = null;
        String contentDisposition = null;
        String mimetype = null;
        long contentLength = 0;
        String contentType = null;
        String contentEncoding = null;
        String transferEncoding = null;
    	public void run() {
		try{
			
			URL url = new URL(urlString);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			// A fixed User-Agent request header is sent with the probe.
			httpConnection.setRequestProperty("User-Agent", "Maxthon");
			
			int  responseCode = httpConnection.getResponseCode(); 
			if( responseCode>= 400 ) {
				return;
			}
			
			String sHeader;
			// Index 0 is the status line, so the scan starts at 1. It stops at the first null key.
			// Header names are matched ignoring case.
			for (int i = 1;(sHeader = httpConnection.getHeaderFieldKey(i))!= null;i++) { //parse http header

				// content-length is parsed as a long. A non-number throws and ends the header
				// scan; the generic catch then takes over.
				if( sHeader.equalsIgnoreCase("content-length") )
					contentLength = Long.parseLong(httpConnection.getHeaderField(sHeader));
				else if( sHeader.equalsIgnoreCase("content-type") )
					contentType = httpConnection.getHeaderField(sHeader);
				else if( sHeader.equalsIgnoreCase("content-disposition") )
					contentDisposition = httpConnection.getHeaderField(sHeader);
				else if( sHeader.equalsIgnoreCase("user-agent") )
					userAgent = httpConnection.getHeaderField(sHeader);
				else if( sHeader.equalsIgnoreCase("content-encoding") )
					contentEncoding = httpConnection.getHeaderField(sHeader);
				else if( sHeader.equalsIgnoreCase("transfer-encoding") )
					transferEncoding = httpConnection.getHeaderField(sHeader);
			}
		} catch (IOException e) { //catch some common exception
			e.printStackTrace();
		} catch (Exception e) {
			// some other exception
			e.printStackTrace();
		}
		// With a Content-Type, parseContentTypeHeader gives the base type. text/plain and
		// application/octet-stream are then refined from the URL, and two WAP types are mapped to
		// plain equivalents.
		if(contentType != null) {
            mimetype = DownloadUtils.parseContentTypeHeader(urlString, contentType, contentEncoding, transferEncoding);

            // generic types: try to guess a better one from the URL
            if (mimetype.equals("text/plain") || mimetype.equals("application/octet-stream")) {
                String newMimeType = null;
                String extension = null;
                if (0 == 0) {
                    // The whole URL string is handed to guessMimeTypeFromExtension as the
                    // extension source, and a null result keeps the parsed type.
                    extension = urlString;
                }
                newMimeType = DownloadUtils.guessMimeTypeFromExtension(extension);
                if (newMimeType != null) {
                    mimetype = newMimeType;
                }
            } 
            else if(mimetype.equals("text/vnd.wap.wml")){
                mimetype = "text/plain";
            }
            else if(mimetype.equals("application/vnd.wap.xhtml+xml")){
                mimetype = "application/xhtml+xml";
            }
        } else {
            // Without a Content-Type, the type is guessed from the URL alone, and the mimetype
            // passed in is still null at this point.
            mimetype = DownloadUtils.guessMimeType(urlString, mimetype);
        }
            // The posted Runnable reads the thread's fields once it runs, so values such as a
            // missing content length arrive as 0.
            getNotifyHandler().post(new Runnable() {
                public void run() {
            DownloadUtils.onDownloadStart(DownloadActivity.this, urlString, userAgent ,
                                 contentDisposition, mimetype,contentLength);
                }
            });
    	}
    	}.start();
    
    
    }
    
    
    
}
