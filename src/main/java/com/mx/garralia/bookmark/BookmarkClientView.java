/*
 * Shows a browsable, searchable list of bookmarks and folders read from the Bookmark store.
 * Tapping a folder swaps the adapter's cursor to that folder's children and records it as the
 * current parent. Tapping a bookmark opens its URL in the browser activity. goBack climbs one
 * level by reading the current folder's own row, and finishes the activity at the root. Text typed
 * into the top-bar search field runs through the adapter's filter, and every bound row carries a
 * BookmarkModel tag that the click and context-menu handlers read instead of the cursor.
 */
package com.mx.garralia.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.app.plurk.R;
import com.mx.garralia.quickdial.QuickDialDbWrapper;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxEditText;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.SkinResource;
import com.mx.utils.Log;
import com.mx.utils.StringUtils;

public class BookmarkClientView extends MxClientView {
	/**
	 * Id of the folder whose children are listed; 0 means the root, where goBack finishes the
	 * activity instead of moving up.
	 */
	private long mCurrentParentId = 0;
	private CursorAdapter mAdapter;
	private MxListView mList;
	private View mTopBar;
	private TextView mSearchEditor;
	private BookmarkBottomBar mBottomBar;
	
	public BookmarkClientView(MxActivity<?> context, Bundle savedInstanceState) {
		super(context);
		mList = new MxListView(getContext());
		setContentView(mList);
		
		mAdapter = new BookmarkCursorAdapter(getContext(), Bookmark.getChildren(mCurrentParentId));
		// Every later cursor swap stops managing the old cursor before changeCursor and then
		// manages the new one, so the activity's lifecycle handling follows whichever cursor the
		// adapter currently holds.
		getActivity().startManagingCursor(mAdapter.getCursor());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is written in bindView, so the model matches the row as displayed,
				// including while search results are shown.
				BookmarkModel model = (BookmarkModel) view.getTag();
				if (model != null) {
					if (model.isFolder) {
						getActivity().stopManagingCursor(mAdapter.getCursor());
						// For a cursor adapter, id is the row's _id column, which for a folder row
						// is the folder id that getChildren expects.
						mAdapter.changeCursor(Bookmark.getChildren(id));
						getActivity().startManagingCursor(mAdapter.getCursor());
						mCurrentParentId = id;
					} else {
						loadUrl(model.url);
					}
				} else {
					Log.e("BookmarkClientView", "onItemClick(), bookmark model is null");
				}
			}
		});
		
		mList.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {
			@Override
			public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				BookmarkModel model = (BookmarkModel) amenuInfo.targetView.getTag();
				if (model == null) {
					Log.e("BookmarkClientView", "onMxMenuItemClick(); bookmark model is null");
					return;
				}

				switch (item.getCommandId()) {
				case R.id.open_new_tab_in_url: 
					loadUrl(model.url); 
					break;

				case R.id.bm_edit:
					// edit
					Bundle args = new Bundle();
					args.putBoolean("edit", true);
					args.putString("title", model.title);
					args.putLong("parent", model.parent);
					args.putLong("_id", model.id);
					if (model.isFolder)
						args.putBoolean("isFolder", true);
					else
						args.putString("url", model.url);
					
					// This cast holds only while the hosting activity is a BookmarkActivity.
					BookmarkActivity ba = (BookmarkActivity)getActivity();
					ba.getViewManager().activeClientView(ba.getBookmarkEditView(args));
					break;
							
				case R.id.bm_delete:
					// delete
					if (model.isFolder)
						Bookmark.deleteFolder(model.id);
					else
						Bookmark.deleteBookmark(model.id);
					// Requery re-runs the adapter's current query, so the deleted row, or the
					// whole deleted folder, drops out of the list.
					mAdapter.getCursor().requery();
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.add_quick_open:
					QuickDialDbWrapper.addQuickDial(getContext(), model.title, model.url);
					break;
				}
			}

			@Override
			public boolean onCreateMxContextMenu(MxContextMenu menu,
					View sourceView, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				BookmarkModel bookmark = (BookmarkModel) amenuInfo.targetView.getTag();
				if (bookmark == null) {
					Log.e("BookmarkClientView", 
							"onCreateMxContextMenu(), bookmark model is null");
					// Returning true without inflating anything leaves the menu empty for a row
					// that has no model.
					return true;
				}
				
				MxMenuInflater inflater = new MxMenuInflater(getContext());
				if (bookmark.isFolder)
					inflater.inflate(R.xml.bookmark_contextmenu_folder, menu);
				else
					inflater.inflate(R.xml.bookmark_contextmenu_item, menu);
				return true;
			}
		});
		
		createTopPanel();
		
		// createTopPanel, called just above, is what assigns mSearchEditor.
		if (mSearchEditor != null) {
			mSearchEditor.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every edit re-filters. Clearing the field brings back the current folder's
					// children, because runQuery treats an empty constraint that way.
					performFilter(s);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
				
			});
		}
		
		// setBundle only returns this, so savedInstanceState currently changes nothing.
		setBundle(savedInstanceState);
	}
	
	protected void performFilter(CharSequence s) {
		Filter filter = mAdapter.getFilter();
		if (filter != null) {
			filter.filter(s);
		}
	}

	@Override
	public void afterActive() {
		// Requerying on each activation picks up changes made while another client view, such as
		// the edit view, was active. The bottom bar is created once and then reused.
		mAdapter.getCursor().requery();
		mAdapter.notifyDataSetChanged();
		if (mBottomBar == null) {
			mBottomBar = new BookmarkBottomBar(this);
		}
		getActivity().setBottomContentView(mBottomBar);
		mBottomBar.onActivised();
		getActivity().setTopContentView(mTopBar);
	}
	
	public BookmarkClientView setBundle(Bundle savedInstanceState) {
		return this;
	}
	
	private void createTopPanel() {
		// The inflated panel shows a fixed title, and a skinned search box is appended to it; its
		// inner EditText is what the filter listens to.
		LinearLayout top = (LinearLayout) View.inflate(getContext(), R.layout.top_panel, null);
		((TextView)top.findViewById(R.id.title))
			.setText(R.string.bm_default_name);;
		MxEditText searchEdit = new MxEditText(getContext());
		searchEdit.setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.search_view_bg));
		mSearchEditor = searchEdit.getEditText();
		mSearchEditor.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_view_icon, 0, 0, 0);;
		top.addView(searchEdit, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, 
				(int)(getContext().getResources().getDimension(R.dimen.search_listview_lyt1_height)),1));
		mTopBar = top;
	}

	private void loadUrl(String url) {
		Activity activity = getActivity();
		// After starting the browser on the URL, this activity finishes, so leaving by a bookmark
		// closes the bookmark screen.
		Intent intent = new Intent(activity, MxBrowserActivity.class).setData(Uri.parse(url));
		activity.startActivity(intent);
		activity.finish();
	}
	
	public void refresh() {
		mAdapter.getCursor().requery();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void goBack() {
		if (mCurrentParentId != 0) {
			long lastParent = mCurrentParentId;
			// Resetting to 0 first means a null cursor or a missing folder row falls back to the
			// root listing.
			mCurrentParentId = 0;
			Cursor c = Bookmark.getBookmark(lastParent);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						// Example: viewing folder 7, whose row has parent 3, the list switches to
						// folder 3's children. From a top-level folder the parent read is 0, so
						// the next goBack finishes the activity.
						mCurrentParentId = c.getLong(c.getColumnIndexOrThrow("parent"));
					}
				} finally {
					c.close();
				}
			}
			c = Bookmark.getChildren(mCurrentParentId);
			getActivity().stopManagingCursor(mAdapter.getCursor());
			mAdapter.changeCursor(c);
			getActivity().startManagingCursor(c);
		} else {
			getActivity().finish();
		}
	}
	
	/**
	 * Snapshot of one bound row, stored as the row view's tag for the click and context-menu
	 * handlers.
	 */
	private static class BookmarkModel{
		public long id;
		public long parent;
		public String title;
		public String url;
		public boolean isFolder;
	}
	
	/**
	 * The empty from/to arrays leave all binding to bindView, which reads columns through indices
	 * cached by findColumns.
	 */
	private class BookmarkCursorAdapter extends SimpleCursorAdapter {
		private int 	mColIdxTitle;
		private int 	mColIdxUrl;
		private int 	mColIdxParent;
		private int		mColIdxType;
		private int		mColIdxFavIcon;
		private int		mColIdxId;
		
		/**
		 * Constant states are cached so each row can get its own drawable from newDrawable instead
		 * of sharing one instance between views.
		 */
		private Drawable.ConstantState	mFolderBgCache;
		private Drawable.ConstantState	mItemBgCache;
		
		/**
		 * Written by runQuery on each filter call. While non-empty, bindView highlights it in
		 * titles and URLs.
		 */
		private CharSequence	mSearchText;

		public BookmarkCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.bm_item, c, new String[] {}, new int[] {});
			findColumns();
			mFolderBgCache = SkinResource.getInstance().getDrawable(R.drawable.bm_folder_bg)
					.getConstantState();
			mItemBgCache = SkinResource.getInstance().getDrawable(R.drawable.bm_bookmark_bg)
					.getConstantState();
			
			setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {
					mSearchText = constraint;
					// A null or empty constraint returns the current folder's children, so
					// clearing the search restores the folder view rather than an empty list.
					return constraint != null && constraint.length() > 0 ?
							Bookmark.searchBookmark(constraint) :
							Bookmark.getChildren(mCurrentParentId);
				}
				
			});
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView title = (TextView)view.findViewById(R.id.bm_title);
			TextView url = (TextView)view.findViewById(R.id.bm_url);
			View openDir = view.findViewById(R.id.bm_open_folder);
			ImageView favicon = (ImageView)view.findViewById(R.id.bm_favicon);
			TextView bookmarkCount = (TextView)view.findViewById(R.id.bm_folder_bookmark_count);

			CharSequence titleText = cursor.getString(mColIdxTitle);
			CharSequence urlText = cursor.getString(mColIdxUrl);
			// type 1 marks a folder
			boolean isFolder = cursor.getInt(mColIdxType) == 1;
			long id = cursor.getLong(mColIdxId);
			long parentId = cursor.getLong(mColIdxParent);
			
			// Highlighting wraps matches of the search text in the bookmark_search_highlight
			// style. It applies to search rows only, and the folder branch below hides the URL
			// anyway.
			if (!TextUtils.isEmpty(mSearchText)) {
				titleText = StringUtils.highlight(BookmarkClientView.this.getContext(), titleText, mSearchText, 
						R.style.bookmark_search_highlight);
				urlText = StringUtils.highlight(BookmarkClientView.this.getContext(), urlText, mSearchText, 
						R.style.bookmark_search_highlight);
			}
			title.setText(titleText);

			if (cursor.getInt(mColIdxType) == 1) {
				view.setBackgroundDrawable(mFolderBgCache.newDrawable());
				url.setVisibility(View.GONE);
				openDir.setVisibility(View.VISIBLE);
				bookmarkCount.setVisibility(View.VISIBLE);
				// This runs one extra query per folder row each time the row is bound.
				bookmarkCount.setText("(" + getChildCount(id) + ")");
				favicon.setImageResource(R.drawable.list_fav_folder);
			} else {
				view.setBackgroundDrawable(mItemBgCache.newDrawable());
				url.setVisibility(View.VISIBLE);
				url.setText(urlText);
				openDir.setVisibility(View.GONE);
				bookmarkCount.setVisibility(View.GONE);
				
				// Favicons are stored as encoded image bytes; a null blob falls back to the
				// default icon.
				byte[] iconData = cursor.getBlob(mColIdxFavIcon);
				if (iconData != null) {
					favicon.setImageBitmap(
							BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
				} else {
					favicon.setImageResource(R.drawable.default_icon);
				}
			}

			BookmarkModel model = new BookmarkModel();
			model.id = id;
			model.parent = parentId;
			// toString drops any highlight spans, so the model always holds plain text.
			model.title = titleText == null ? null : titleText.toString();
			model.url = urlText == null ? null : urlText.toString();
			model.isFolder = isFolder;
			view.setTag(model);
		}
		
		/**
		 * Counts only direct children of the folder, and returns 0 when the query yields no
		 * cursor.
		 */
		private int getChildCount(long id) {
			int count = 0;
			Cursor c = Bookmark.getChildren(id);
			if (c != null) {
				try {
					count = c.getCount();
				} finally {
					c.close();
				}
			}
			return count;
		}

		@Override
		public void changeCursor(Cursor c) {
			Cursor oldCursor = getCursor();
			super.changeCursor(c);
			// Column indices are recomputed only for a new cursor object. Filter results also
			// arrive through changeCursor, so search cursors get fresh indices too.
			if (c != oldCursor)
				findColumns();
		}
		
		/**
		 * Any missing column makes getColumnIndexOrThrow throw IllegalArgumentException. A null
		 * cursor keeps the previous indices.
		 */
		private void findColumns() {
			Cursor c = getCursor();
			if (c != null) {
				mColIdxTitle = c.getColumnIndexOrThrow("title");
				mColIdxUrl = c.getColumnIndexOrThrow("url");
				mColIdxParent = c.getColumnIndexOrThrow("parent");
				mColIdxType = c.getColumnIndexOrThrow("type");
				mColIdxFavIcon = c.getColumnIndexOrThrow("favicon");
				mColIdxId = c.getColumnIndexOrThrow("_id");
			}
		}
		
	}

}
