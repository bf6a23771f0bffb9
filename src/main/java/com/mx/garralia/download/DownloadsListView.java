/*
 * Lists downloads and builds each row's long-press menu from that row's status and control values,
 * sending the chosen action back to the owning DownloadActivity. onCreateMxContextMenu moves the
 * activity's shared cursor to the pressed row and stores that position. onMxMenuItemClick returns
 * to the stored position before acting, so a menu must be built before its clicks are handled.
 * mDownloadActivity must be set, by the activity constructor or setDownloadActivity, before either
 * menu callback runs, since both dereference it.
 */
package com.mx.garralia.download;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxMenuItemImpl;

public class DownloadsListView extends MxListView {
	
	/**
	 * Command ids given to the menu items built in onCreateMxContextMenu and matched again in
	 * onMxMenuItemClick.
	 */
	private static final int MENU_ITEM_ID_OPEN = 32773;
	private static final int MENU_ITEM_ID_REDOWNLOAD = 32774;
	private static final int MENU_ITEM_ID_DELETE = 32775;
	private static final int MENU_ITEM_ID_RESUME = 32776;
	private static final int MENU_ITEM_ID_SUSPEND = 32777;
	
	/**
	 * Compared with getCurrentItemStatus only when a status is neither success nor error, together
	 * with the row's control value.
	 */
	private static final int STATUS_RUNNING = 192;
	private static final int STATUS_PAUSED_BY_APP = 193;
	
	/**
	 * Stays null after the XML constructor until setDownloadActivity is called.
	 */
	private DownloadActivity mDownloadActivity;

	public DownloadsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setupUi();
	}
	
	public DownloadsListView(DownloadActivity activity) {
		super(activity);
		
		mDownloadActivity = activity;
		
		setupUi();
	}

	public void setDownloadActivity(DownloadActivity activity) {
		mDownloadActivity = activity;
	}
	
	private void setupUi() {
		setCacheColorHint(Color.TRANSPARENT);
		setDividerHeight(0);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		// Weight 1 lets the list take the leftover height when its parent is a LinearLayout.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
	}

	@Override
	public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
		int idColumn;
		// Progress updates requery and walk the shared cursor while the menu is open, so every
		// item below first goes back to the row the menu was built for.
		mDownloadActivity.mDownloadCursor.moveToPosition(mDownloadActivity.mContextMenuPosition);
		
		switch(item.getCommandId()) {
		case MENU_ITEM_ID_OPEN: 
			mDownloadActivity.hideCompletedDownload();
			mDownloadActivity.openCurrentDownload();
			break;
			
		case MENU_ITEM_ID_REDOWNLOAD: 
			mDownloadActivity.redownload();
			break;
			
		case MENU_ITEM_ID_DELETE: 
			mDownloadActivity.deleteDownloadItem();
			break;
			
		case MENU_ITEM_ID_RESUME: 
			// Resume writes control 0, suspend writes 1.
			idColumn = mDownloadActivity.mDownloadCursor.getColumnIndexOrThrow("_id");
			// The row's _id selects which download gets the new control value.
			Helpers.writeControlValue(mDownloadActivity.getBaseContext(), mDownloadActivity.mDownloadCursor.getInt(idColumn), 0);
			break;
			
		case MENU_ITEM_ID_SUSPEND: 
			idColumn = mDownloadActivity.mDownloadCursor.getColumnIndexOrThrow("_id");
			Helpers.writeControlValue(mDownloadActivity.getBaseContext(), mDownloadActivity.mDownloadCursor.getInt(idColumn), 1);
			break;
		}
	}

	@Override
	public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mDownloadActivity.mDownloadCursor.moveToPosition(info.position);
        mDownloadActivity.mContextMenuPosition = info.position;
        
        // Each row is {icon, command id, label}; the loop below passes them to initlize as label,
        // icon, id.
        int[][] menuIds = null;
        int status = mDownloadActivity.getCurrentItemStatus(info.position);
        if (Downloads.isStatusSuccess(status)) {
        	menuIds = new int [][] {
        			{R.drawable.c_menu_download_start, MENU_ITEM_ID_OPEN, R.string.download_menu_open},
        			{R.drawable.c_menu_redownload, MENU_ITEM_ID_REDOWNLOAD, R.string.download_menu_redownload},
        			{R.drawable.c_menu_delete, MENU_ITEM_ID_DELETE, R.string.download_menu_clear},
        	};
        } else if (Downloads.isStatusError(status)) {
         	menuIds = new int [][] {
         			{R.drawable.c_menu_redownload, MENU_ITEM_ID_REDOWNLOAD, R.string.download_menu_redownload},
        			{R.drawable.c_menu_delete, MENU_ITEM_ID_DELETE, R.string.download_menu_clear},
         	};
        } else {
        	// Example: status 192 with control 0 gives suspend and delete, and status 193 with
        	// control 1 gives resume and cancel. Any other pairing leaves menuIds null, so no
        	// items are added.
        	int control = mDownloadActivity.getCurrentItemControl(info.position);
        	if (STATUS_RUNNING == status && control == 0)  {
        		menuIds = new int [][] {
        				{R.drawable.c_menu_download_pause, MENU_ITEM_ID_SUSPEND, R.string.download_menu_suspend},
        				{R.drawable.c_menu_delete, MENU_ITEM_ID_DELETE, R.string.download_menu_clear},
        		};
        	} else if (STATUS_PAUSED_BY_APP == status && 1 == control) {
        		menuIds = new int [][] {
        				{R.drawable.c_menu_download_start, MENU_ITEM_ID_RESUME, R.string.download_menu_resume},
        				{R.drawable.c_menu_delete, MENU_ITEM_ID_DELETE, R.string.download_menu_cancel},
        		};
        	}
        }
        
		if (menuIds != null) {
			for (int i = 0; i < menuIds.length; i++) {
				menu.add(((MxMenuItemImpl)menu.createMenuItemImpl()).initlize(menuIds[i][2], menuIds[i][0], menuIds[i][1]));
			}
		}
		// Returns true even when no items were added.
		return true;
	}
}
