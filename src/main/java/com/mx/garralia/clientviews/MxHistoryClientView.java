/*
 * Shows the browser history as a list: doLoadUrl queries the "history" table of the user database
 * sorted so rows whose status has bit 2 set come first, then newest last_visit, and hands the
 * cursor to HistoryAdapter. The adapter counts those leading "last opened" rows in changeCursor
 * and, when there are any, inserts one group-title row before them and another before the
 * remaining rows, so getCount, getItemId and bindView all shift positions by the same rule. Item
 * clicks and the context menu open, bookmark, quick-dial or delete a row, and the toolbar
 * clear-all button deletes every row after confirmation. Deletions call reload, which re-queries
 * and refreshes the toolbar button state, and a skin broadcast replaces the cached row
 * backgrounds.
 */
package com.mx.garralia.clientviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.bookmark.BookmarkActivity;
import com.mx.garralia.quickdial.QuickDialDbWrapper;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxToolBar;
import com.mx.braretro.SkinResource;
import com.mx.utils.AppUtils;

import java.lang.ref.WeakReference;

public class MxHistoryClientView extends MxBrowserClientView implements BroadcastDispatcher.BroadcastListener
{

    /**
     * Command id given to toolbar slot 4 in afterActive and matched in handleCommand to open the
     * clear-all dialog.
     */
    private static final int EVENT_HISTORY_CLEAR_ALL_KEY = 0x8001;
	private MxListView mListView;
	
	private HistoryAdapter mAdapter = null;
	/**
	 * Weakly held ConstantStates of the row and group-title backgrounds. The getters rebuild them
	 * from SkinResource when they have been collected and hand each row its own drawable through
	 * newDrawable.
	 */
	private WeakReference<Drawable.ConstantState> mItemViewBgCacheRef;
	private WeakReference<Drawable.ConstantState> mGroupBgCacheRef;
	
	public MxHistoryClientView(MxActivity<?> context, BrowserClientViewListener listener) 
	{
		super(context, listener);
		
		// Registering here lets onReceiveAction swap in the new skin's backgrounds when
		// "skin_broadcast" arrives.
		BroadcastDispatcher.getInstance().registerBroadcastListener("skin_broadcast", this);
		View.inflate(context, R.layout.history_list, this);
		AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(),
		    	                   SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), this);
		mListView = (MxListView)findViewById(R.id.history_list);
		// The empty view appears while the adapter count is 0, which also holds before any cursor
		// is set.
		mListView.setEmptyView(findViewById(R.id.history_empty));
		mListView.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {

            @Override
            public void onMxMenuItemClick(MxMenuItem item,
                    ContextMenu.ContextMenuInfo menuInfo) 
            {
                // info.id comes from HistoryAdapter.getItemId, so it is the row's _id, and
                // info.targetView is the row view built by getView.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                switch (item.getCommandId())
                {
                    case R.id.open_new_tab_in_url:
                        CharSequence url = ((TextView)info.targetView.findViewById(R.id.history_url)).getText();
                        if (!TextUtils.isEmpty(url))
                        {
                            openNewUrl(url.toString(), true);
                        }
                        break;
                    case R.id.add_quick_open:
                        // The cast holds because getView creates every row as a HistoryItem.
                        HistoryItem historyItem = (HistoryItem)info.targetView;
                        QuickDialDbWrapper.addQuickDial(getContext(), historyItem.mTitle.getText().toString(), historyItem.mUrl.getText().toString());
                        break;
                    case R.id.history_delete:
                        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
                        String whereClause = "_id=?";
                        String[] whereArgs = new String[] { Long.toString(info.id) };
                        // Deletes by _id. Group-title rows never reach this, because
                        // onCreateMxContextMenu inflates no menu for id -1.
                        int result = db.delete("history", whereClause, whereArgs);
                        if (result >= 0)
                        {
                            // reload re-queries, so the adapter's last-opened count and its
                            // shifted positions match the table again.
                            reload();
                            showToastMessage("delete success");
                        }
                        break;
                    case R.id.add_to_bookmark:
                        CharSequence bmurl = ((TextView)info.targetView.findViewById(R.id.history_url)).getText();
                        CharSequence title = ((TextView)info.targetView.findViewById(R.id.history_title)).getText();
                        
                        // BookmarkActivity gets the "new" flag plus the url and title read from
                        // the row's text views.
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), BookmarkActivity.class);
                        intent.putExtra("new", true);
                        intent.putExtra("url", bmurl);
                        intent.putExtra("title", title);
                        getActivity().startActivity(intent);
                        break;
                }
            }


            @Override
            public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) 
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                // Group-title rows report id -1, so they get no menu items.
                if (info.id != -1)
                {
                    new MxMenuInflater(getContext()).inflate(R.xml.history_contextmenu, menu);
                }
                return true;
            } });
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) 
            {
                CharSequence url = ((TextView)view.findViewById(R.id.history_url)).getText();
                // The id check skips group-title rows. bindGroupTitleView hides their url view
                // without clearing it, so a recycled title row can still hold a url from an
                // earlier item.
                if (!TextUtils.isEmpty(url) && id != -1)
                {
                    openNewUrl(url.toString(), true);
                }
            } });
		mItemViewBgCacheRef = new WeakReference<Drawable.ConstantState>(SkinResource.getInstance().getDrawable(R.drawable.bm_bookmark_bg).getConstantState());
		mGroupBgCacheRef = new WeakReference<Drawable.ConstantState>(SkinResource.getInstance().getDrawable(R.drawable.history_folder_bg).getConstantState());
		mAdapter = new HistoryAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public boolean canScrollDown() 
	{
		// True once the list has scrolled past its first position.
		return mListView.getFirstVisiblePosition() > 0;
	}

	@Override
    public String getTitle() 
    {
	    return getActivity().getResources().getString(R.string.view_title_history);
    }

	@Override
    protected void doLoadUrl(String url) 
    {
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		// Sorting by (status&2) DESC puts every last-opened row first, which changeCursor's
		// counting loop depends on, since it stops at the first row without that bit.
		Cursor c = db.query("history", 
		        MxTableDefine.HISTORY_PROJECTION, 
		        null, null, null, null, "(status&2) DESC, last_visit DESC");
		
		// The old cursor is closed only after the swap, so the adapter never holds a closed
		// cursor.
		Cursor oldCursor = mAdapter.getCursor();
		mAdapter.changeCursor(c);
		
		if (oldCursor != null)
		{
			oldCursor.close(); 
		}
    }
	
	@Override
	public void afterActive()
	{
		super.afterActive();
		MxToolBar toolBar = (MxToolBar)getActivity().findViewById(R.id.mx_tool_bar);
        // Puts the clear-all button in toolbar slot 4, with this view as the handler that receives
        // EVENT_HISTORY_CLEAR_ALL_KEY.
        toolBar.setImageButton(4, EVENT_HISTORY_CLEAR_ALL_KEY, R.drawable.tb_btn_clean, R.drawable.tb_btn_bg, this);
    	reload();
	}
	
	@Override
	public void reload()
	{
	    // A fresh query, so changeCursor recomputes the leading last-opened count.
	    if (mAdapter.getCursor() != null)
	    {
	        doLoadUrl(getUrl());
	    }
	    // Runs even when no query was made, so the button state follows the current count.
	    updateClearAllView();
	}
	
	private void updateClearAllView()
	{
	    MxToolBar toolbar = (MxToolBar)getActivity().getMainFrame().findViewById(R.id.mx_tool_bar);
	    if (toolbar != null)
	    {
	        // getCount includes group-title rows, so the count is 0 only when the cursor is
	        // missing or empty.
	        if (mAdapter.getCount() == 0)
            {
                toolbar.changeImageButtonState(4, 2);
            }
            else
            {
                toolbar.changeImageButtonState(4, 3);
            }
	    }
	}

	@Override
    public void destory() 
    {
		// The adapter keeps the cursor open until this point, and doLoadUrl closes only cursors it
		// replaces.
		Cursor c = mAdapter.getCursor();
		if (c != null)
		{
			c.close();
		}
    }

	/**
	 * Maps list positions to cursor rows around the group titles. For example, with 5 rows of
	 * which 2 are last opened, getCount gives 7: position 0 is a title, positions 1–2 are rows
	 * 0–1, position 3 is a title, and positions 4–6 are rows 2–4.
	 */
	private class HistoryAdapter extends BaseAdapter
	{
		private Cursor mCursor;
		/**
		 * Number of leading cursor rows with the last-opened bit, recomputed only in changeCursor.
		 */
		private int mLastOpenedNum = 0;
		private int mColIdxId;
		private int mColIdxTitle;
		private int mColIdxUrl;
		private int mColIdxTime;
		private int mColIdxIcon;
		private int mColIdxStatus;
		private TextAppearanceSpan mTitleTextSpan = new TextAppearanceSpan(MxHistoryClientView.this.getContext(), 
		        R.style.history_group_title);
		
		public HistoryAdapter changeCursor(Cursor cursor)
		{
			// Passing the same cursor again does nothing, so reload's fresh query is what triggers
			// a recount.
			if (mCursor != cursor)
			{
				mCursor = cursor;
				
				// Column indexes must be bound before the loop, which reads mColIdxStatus.
				bindColumns();
				Cursor c = cursor;
				
				// count the leading "last opened" rows, which the sort order puts first
				int num = 0;
				// An empty or null cursor leaves num at 0, so no group titles are shown.
				if (c != null && c.moveToFirst())
				{
					do
					{
						int type = c.getInt(mColIdxStatus);
						if (isLastOpenedStatus(type))
						{
							num++;
						}
						else
						{
							break;
						}
					}
					while(c.moveToNext());
				}
				mLastOpenedNum = num;
				// Makes the list call getCount and getView again with the new mapping.
				notifyDataSetChanged();
			}
			return this;
			
		}
		
		private void bindColumns()
		{
			Cursor c = mCursor;
			if (c != null)
			{
				mColIdxId = c.getColumnIndex("_id");
				mColIdxStatus = c.getColumnIndex("status");
				mColIdxTitle = c.getColumnIndex("title");
				mColIdxUrl = c.getColumnIndex("url");
				mColIdxTime = c.getColumnIndex("last_visit");
				mColIdxIcon = c.getColumnIndex("favicon");
			}
		}
		
		public Cursor getCursor()
		{
			return mCursor;
		}

		private boolean isLastOpenedStatus(int status)
		{
			// Tests only bit 2. For example, status 3 gives 3&2 = 2, which is true, and status 1
			// gives 0, which is false.
			return (status & HISTORY_STATS_LAST_OPENED) == HISTORY_STATS_LAST_OPENED;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null)
			{
				convertView = new HistoryItem(getContext());				
			}
			
			if (mCursor != null)
			{				
				bindView(position, convertView, mCursor);
			}
			else
			{
				// getCount returns 0 for a null cursor, so the list does not normally ask for
				// views in that state.
				convertView = null;
			}
			
			return convertView;
		}

		private void bindViewData(HistoryItem v, Cursor c)
		{
			// Makes visible again and re-enables everything that bindGroupTitleView hides or
			// disables, because convertView may be a recycled title row.
			v.mFavicon.setVisibility(View.VISIBLE);
			v.mTime.setVisibility(View.VISIBLE);
			v.mUrl.setVisibility(View.VISIBLE);
			v.setEnabled(true);
			v.setBackgroundDrawable(getItemBgDrawable());
			v.mTitle.setText(c.getString(mColIdxTitle));
			CharSequence url = c.getString(mColIdxUrl);
			v.mUrl.setText(url);
			
			CharSequence createTime = getHistoryTime(c.getLong(mColIdxTime));
			v.mTime.setText(createTime);
			
			Bitmap icon = null;
			try
            {
                byte[] b = c.getBlob(mColIdxIcon);
                // A null blob, or a decode that fails or throws (the exception is swallowed), ends
                // with the default icon.
                if (b != null)
                {
                    icon = BitmapFactory.decodeByteArray(b,
                            0, b.length);
                }
            }
            catch (Exception e)
            {
            }
            if (icon != null)
            {
                v.mFavicon.setImageBitmap(icon);
            }
            else
            {                
                v.mFavicon.setImageResource(R.drawable.default_icon);
            }
		}
		
		private void bindGroupTitleView(HistoryItem v, String title)
		{
		    v.setBackgroundDrawable(getGroupBgDrawable());
		    SpannableStringBuilder style = new SpannableStringBuilder(title);
		    // The span covers the whole title, styling it with R.style.history_group_title.
		    style.setSpan(mTitleTextSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    v.mTitle.setText(style);
		    v.mTitle.setGravity(Gravity.LEFT);
		    v.mFavicon.setVisibility(View.GONE);
            v.mTime.setVisibility(View.GONE);
            v.mUrl.setVisibility(View.GONE);
            // Disabled rows are not pressable, because HistoryItem.setPressed checks isEnabled.
            v.setEnabled(false);
		}
		
		private void bindView(int position, View view, Cursor cursor)
		{
			int lastOpenNum = mLastOpenedNum;
			
			final HistoryItem hisItem = (HistoryItem)view;
			// With last-opened rows present, position 0 and position lastOpenNum+1 are titles. For
			// example, with lastOpenNum 2, positions 0 and 3 are titles.
			if (lastOpenNum > 0)
			{
				if (position == 0) // last opened title
				{
				    bindGroupTitleView(hisItem, getContext().getString(R.string.history_last_opened));
				}
				else if (position == (lastOpenNum + 1)) //all visited history title
				{
				    bindGroupTitleView(hisItem, getContext().getString(R.string.history_default_name));
				}
				else
				{
				    // Positions before the second title skip one title, so row = position-1.
				    // Positions after it skip two, so row = position-2 (position 4 reads row 2).
				    if (position <= lastOpenNum)
				    {
				        cursor.moveToPosition(position -1);
				    }
				    else if (position > (lastOpenNum+1))
				    {
				        cursor.moveToPosition(position -2);
				    }
					bindViewData(hisItem, cursor);
				}
			}
			else
			{
				// With no last-opened rows there are no titles, so positions equal cursor rows.
				cursor.moveToPosition(position);
				bindViewData(hisItem, cursor);
			}
		}
		
		private String getHistoryTime(long createTime)
		{
			String time = "";
			// Visits from today show as 24-hour time ("kk:mm"), and older visits show as
			// month-day.
			if (DateUtils.isToday(createTime))
			{
				time = DateFormat.format("kk:mm", createTime).toString();
			}
			else
			{
				time = DateFormat.format("MM-dd", createTime).toString();
			}
			return time;
		}

		@Override
        public long getItemId(int position) 
        {
			final Cursor c = mCursor;
			int lastOpened = mLastOpenedNum;
			int realPos = -1;
			if (lastOpened > 0)
			{
				// Same shift as bindView. Title positions get realPos -1.
				if (position == 0 || position == (lastOpened+1)) //last opend title and all visited title
				{
					realPos = -1;
				}
				else if (position <= lastOpened)
				{
					realPos = position -1;
				}
				else if (position > (lastOpened+1))
				{
					realPos = position -2;
				}
				
			}
			else
			{
				realPos = position;
			}
			
			// Titles, and positions that moveToPosition cannot reach, return -1, which the click
			// and menu handlers use to ignore a row.
			if (realPos >= 0 && c.moveToPosition(realPos))
			{
				return c.getLong(mColIdxId);
			}
			else
			{
				return -1;
			}
        }

		@Override
        public Object getItem(int position) 
        {
	        return null;
        }
		

		@Override
        public int getCount() 
        {
			final Cursor c = mCursor;
			int lastOpened = mLastOpenedNum;
			int count = 0;
		    if (c != null) 
		    {
		        count = c.getCount();
		        if (lastOpened > 0)
		        {
		        	// If every row is last opened, only the first title is added. For example, 3
		        	// rows that are all last opened give a count of 4, so position 4 (the second
		        	// title) is never reached.
		        	if (lastOpened < count)
		        	{
		        		//last opened and all visited group titles
		        		count = count + 2;
		        	}
		        	else
		        	{
		        		count += 1;
		        	}
		        }
		    } 
		    else 
		    {
		        count = 0;
		    }
		    return count;
        }
		
	}
	
	/**
	 * One list row holding the favicon, time, title and url views inflated from
	 * R.layout.history_item.
	 */
	private class HistoryItem extends RelativeLayout
	{
		
		public ImageView mFavicon;
		public TextView mTime;
		public TextView mTitle;
		public TextView mUrl;
		
		
		public HistoryItem(Context context)
		{
			super(context);
			setupUI();
		}
		
		private void setupUI()
		{
			View.inflate(getContext(), R.layout.history_item, this);
			int hight = (int)getResources().getDimension(R.dimen.view_item_height);
			// AbsListView params give every row full width and the fixed view_item_height.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, hight));
			int paddingLeft = (int)getResources().getDimension(R.dimen.paddingLeft);
			int paddingWright = (int)getResources().getDimension(R.dimen.paddingRight);
			setPadding(paddingLeft, 0, paddingWright, 0);
			setGravity(Gravity.CENTER_VERTICAL);
			mFavicon = (ImageView)findViewById(R.id.favicon);
			mTime = (TextView)findViewById(R.id.history_time);
			mTitle = (TextView)findViewById(R.id.history_title);
			mUrl = (TextView)findViewById(R.id.history_url);
		}
		
		@Override
        public void setPressed(boolean pressed) {
            // Keeps disabled group-title rows from showing a pressed state.
            if (isEnabled())
            {
                super.setPressed(pressed);
            }
        }
		
	}
	
	@Override
    public boolean handleCommand(int commandid, View view) 
    {
        if (commandid == EVENT_HISTORY_CLEAR_ALL_KEY)
        {
        	// Asks for confirmation first. Only the positive button deletes anything, and the
        	// method returns false in every case.
        	new AlertDialog.Builder(getContext())
        		.setTitle(R.string.history_delete_dialog_title)
                .setIcon(R.drawable.icon)
                .setMessage(R.string.history_delete_dialog_content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
                        // A null where clause deletes every row of the history table.
                        int result = db.delete("history", null, null);
                        if (result >= 0)
                        {
                            reload();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
        }
        return false;
    }

	@Override
    public void onResume() {
		// Re-queries on resume so changes made elsewhere appear.
		this.reload();
	}

    @Override
    public void onReceiveAction(Context context, Intent intent) {
        if (intent.getAction().equals("skin_broadcast"))
        {
            // Replaces both cached ConstantStates with the new skin's drawables, so rows bound
            // after this use the new backgrounds.
            mItemViewBgCacheRef = new WeakReference<Drawable.ConstantState>(SkinResource.getInstance().getDrawable(R.drawable.bm_bookmark_bg).getConstantState());
            mGroupBgCacheRef = new WeakReference<Drawable.ConstantState>(SkinResource.getInstance().getDrawable(R.drawable.history_folder_bg).getConstantState());
        }
    }
    
    /**
     * Status bit that marks a last-opened history row. The sort in doLoadUrl uses the same value
     * 2.
     */
    private static final int HISTORY_STATS_LAST_OPENED = 2;
    /**
     * Rebuilds the group-title background from SkinResource when the weak reference is missing or
     * cleared.
     */
    private Drawable getGroupBgDrawable()
    {
        Drawable.ConstantState bg = null;
        if (mGroupBgCacheRef != null)
            bg = mGroupBgCacheRef.get();
        
        if (bg == null)
        {
            bg = SkinResource.getInstance().getDrawable(R.drawable.history_folder_bg).getConstantState();
            mGroupBgCacheRef = new WeakReference<Drawable.ConstantState>(bg);
        }
        // newDrawable gives each row its own Drawable backed by the shared constant state.
        return bg.newDrawable();
    }
    
    /**
     * Same caching as getGroupBgDrawable, for ordinary history rows.
     */
    private Drawable getItemBgDrawable()
    {
        Drawable.ConstantState bg = null;
        if (mItemViewBgCacheRef != null)
            bg = mItemViewBgCacheRef.get();
        
        if (bg == null)
        {
            bg = SkinResource.getInstance().getDrawable(R.drawable.bm_bookmark_bg).getConstantState();
            mItemViewBgCacheRef = new WeakReference<Drawable.ConstantState>(bg);
        }
        return bg.newDrawable();
    }
}
