/*
 * Screen for creating or editing a bookmark or a bookmark folder, with a title field, a URL field
 * that is hidden for folders, and a folder picker. setBundle stores the request bundle and fills
 * the fields through initView. It then builds the picker's list, which starts with a root entry
 * and walks the child folders depth-first. Picking a folder stores its id in mParentId. OK checks
 * the input, rejects duplicates when creating, writes through Bookmark and then leaves through
 * goBack, while Cancel and the bottom bar's return button leave without saving.
 */
package com.mx.garralia.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.garralia.app.plurk.R;
import com.mx.braretro.ClientViewManager;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.SkinResource;
import com.mx.utils.AppUtils;

public class BookmarkEditView extends MxClientView {
	/**
	 * Mode flags: OK creates an item when "new" is true, and otherwise updates one when "edit" is
	 * true. With neither flag set, OK only checks the title.
	 */
	public static final String BUNDLE_KEY_ACTION_NEW = "new";
	public static final String BUNDLE_KEY_ACTION_EDIT = "edit";
	public static final String BUNDLE_KEY_FOLDER = "isFolder";
	public static final String BUNDLE_KEY_TITLE = "title";
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_ID = "_id";
	public static final String BUNDLE_KEY_PARENT = "parent";

	private EditText mTitleEd;
	private EditText mUrlEd;
	private MxSpinner mFolderList;
	private View mOK;
	private View mCancel;
	/**
	 * Target parent folder id, where 0 is the root entry that getFolderListAdapter puts first in
	 * the picker. It is taken from the bundle and changed by picker clicks.
	 */
	private long mParentId = 0;
	/**
	 * Never null once setBundle has run, because a missing bundle is replaced by an empty one.
	 */
	private Bundle mBundle;
	/**
	 * Both bars are inflated on the first onActive and reused on later ones.
	 */
	private View mTopBar;
	private View mBottomBar;

	public BookmarkEditView(MxActivity<?> activity, Bundle bundle) {
		super(activity);
		View contentView = View.inflate(getContext(), R.layout.bm_item_edit_view, this);
	    AppUtils.setTileBackground(SkinResource.getInstance().getSkinResources(), SkinResource.getInstance().getSkinResourceId(R.drawable.list_bg), contentView);
		mTitleEd = (EditText) findViewById(R.id.bm_title_edit);
		mUrlEd = (EditText) findViewById(R.id.bm_url_edit);
		mFolderList = (MxSpinner) findViewById(R.id.list_fav_folder);
		mFolderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookmarkFolderAdapter adapter = (BookmarkFolderAdapter) parent.getAdapter();
				BookmarkFolder model = adapter.getItem(position);
				mFolderList.setSpinnerContent(model.mTitle);
				// id comes from the adapter's getItemId, which BookmarkFolderAdapter overrides to
				// return the folder's mId. So this stores a real folder id, not a row position.
				mParentId = id;
			}
		});
		mOK = findViewById(R.id.bm_ok);
		mCancel = findViewById(R.id.bm_cancel);
		mOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mTitleEd.getText().toString();
				String url = mUrlEd.getText().toString();
				// An empty title is rejected in every mode before anything else is checked.
				if (TextUtils.isEmpty(title)) {
					mTitleEd.setError(getContext().getString(R.string.bm_error_title_empty));
					mTitleEd.requestFocus();
				} else if (mBundle.getBoolean(BUNDLE_KEY_ACTION_NEW, false)) {
					if (mBundle.getBoolean(BUNDLE_KEY_FOLDER)) {
						// The duplicate check compares titles exactly, and only among the direct
						// child folders of the chosen parent.
						if (hasFolder(mParentId, title)) {
							getActivity().showToastMessage(getContext().getString(R.string.bm_folder_exists));
						} else {
							// A result of -1 from the add call is shown as a failed save. The
							// screen closes in either case.
							if (Bookmark.addBookmarkFolder(title, mParentId) != -1) {
								getActivity().showToastMessage(getResources().getText(R.string.bm_saved).toString());
							} else {
								getActivity().showToastMessage(getResources().getText(R.string.bm_save_error).toString());
							}
							v.post(mBtnAction);
						}
					} else {
						if (TextUtils.isEmpty(url)) {
							mUrlEd.setError(getContext().getString(R.string.bm_error_url_empty));
							mUrlEd.requestFocus();
						} else if (hasBookmark(mParentId, title, url)) {
							getActivity().showToastMessage(getContext().getString(R.string.bm_fav_exists));
						} else {
							if (Bookmark.addBookmark(title, url, mParentId) != -1) {
								getActivity().showToastMessage(getResources().getText(R.string.bm_saved).toString());
							} else {
								getActivity().showToastMessage(getResources().getText(R.string.bm_save_error).toString());
							}
							v.post(mBtnAction);
						}
					}
				} else if (mBundle.getBoolean(BUNDLE_KEY_ACTION_EDIT, false)) {
					long curId = mBundle.getLong(BUNDLE_KEY_ID);
					// parent stays null when the picked folder equals the bundle's parent, and
					// holds the new id otherwise. For example, with a bundle parent of 5, picking
					// 5 gives null and picking 7 gives 7. Both sides read 0 when the key is
					// absent.
					Long parent = mBundle.getLong(BUNDLE_KEY_PARENT) == mParentId ? null : mParentId;
					// Edits are saved without a duplicate check and without a toast.
					if (mBundle.getBoolean(BUNDLE_KEY_FOLDER)) {
						Bookmark.updateBookmark(curId, parent, title,
								null, null);
						v.post(mBtnAction);
					} else {
						if (TextUtils.isEmpty(url)) {
							mUrlEd.setError(getContext().getString(R.string.bm_error_url_empty));
							mUrlEd.requestFocus();
						} else {
							Bookmark.updateBookmark(curId, parent, title,
									url, null);
							v.post(mBtnAction);
						}
					}
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.post(mBtnAction);
			}
		});

		setBundle(bundle);
	}

	/**
	 * Posted rather than called directly, so goBack runs on a later pass of the UI thread's queue,
	 * after the click handler has returned.
	 */
	private Runnable mBtnAction = new Runnable() {
		@Override
		public void run() {
			goBack();
		}
	};

	@Override
	public void onActive() {
		getActivity().showTopContent();
		if (mBottomBar == null) {
			View bottombar = View.inflate(this.getContext(), R.layout.bm_edit_bottom, null);
			bottombar.findViewById(R.id.tb_btn_return).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			bottombar.setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.tb_bg));
			bottombar.findViewById(R.id.tb_btn_return).setBackgroundDrawable(SkinResource.getInstance().getDrawable(R.drawable.tb_btn_bg));
			mBottomBar = bottombar;
		}
		getActivity().setBottomContentView(mBottomBar);
		if (mTopBar == null) {
			View topbar = View.inflate(this.getContext(), R.layout.top_panel, null);
			TextView topbartitle = (TextView)topbar.findViewById(R.id.title);
			topbartitle.setText(R.string.bm_editview_title);
			mTopBar = topbar;
		}
		getActivity().setTopContentView(mTopBar);
	}

	public BookmarkEditView setBundle(Bundle bundle) {
		if (bundle == null) {
			bundle = new Bundle();
		}

		// Order matters here. mBundle must be set before the adapter is built, because
		// addChildFolder reads the edited item's id from it. initView must also set mParentId
		// first, because building the adapter labels the spinner with the title of the matching
		// folder.
		mBundle = bundle;
		initView(bundle);
		mFolderList.setAdapter(getFolderListAdapter());
		return this;
	}

	private void initView(Bundle bundle) {
		if (bundle != null) {
			// Folders have no URL, so the URL field is hidden and never filled for them.
			boolean isFolder = bundle.getBoolean(BUNDLE_KEY_FOLDER, false);
			if (isFolder) {
				mUrlEd.setVisibility(View.GONE);
			} else {
			    mUrlEd.setVisibility(View.VISIBLE);
			}
			String title = bundle.getString(BUNDLE_KEY_TITLE);
			mTitleEd.setText(title);
			String url = bundle.getString(BUNDLE_KEY_URL);
			if (!isFolder) {
				mUrlEd.setText(url);
			}
			mParentId = bundle.getLong(BUNDLE_KEY_PARENT, 0);
		}
	}
	
	private boolean hasFolder(long parent, String title) {
		Cursor c = Bookmark.getChildFolders(parent);
		if (c != null) {
			try {
				// The cursor is closed in the finally block on both the early return and the end
				// of the scan. A null cursor counts as no match.
				boolean keepLooking = c.moveToFirst();
				final int TITLE_INDEX = c.getColumnIndexOrThrow("title");

				while (keepLooking) {
					String tmpTitle = c.getString(TITLE_INDEX);
					if ((title != null) && title.equals(tmpTitle)) {
						return true;
					}
					
					keepLooking = c.moveToNext();
				}
			} finally {
				c.close();
			}
		}
		
		return false;
	}
	
	private boolean hasBookmark(long parent, String title, String url) {
		Cursor c = Bookmark.getChildren(parent);
		if (c != null) {
			try {
				boolean keepLooking = c.moveToFirst();
				final int TITLE_INDEX = c.getColumnIndexOrThrow("title");
			    final int URL_INDEX = c.getColumnIndexOrThrow("url");

				while (keepLooking) {
				    String tmpTitle = c.getString(TITLE_INDEX);
				    String tmpUrl = c.getString(URL_INDEX);
					if (((title != null) && title.equals(tmpTitle)) && ((url != null) && url.equals(tmpUrl))) {
						return true;
					}
					
					keepLooking = c.moveToNext();
				}
			} finally {
				c.close();
			}
		}
		
		return false;
	}

	private BookmarkFolderAdapter getFolderListAdapter() {
		BookmarkFolderAdapter adapter = new BookmarkFolderAdapter(
				getContext());
		
		// Synthetic root entry with id 0 and level 0. It is added before the walk so it always
		// heads the list, and its children start at level 1.
		BookmarkFolder robj = new BookmarkFolder();
		robj.mId = 0;
		robj.mLevel = 0;
		robj.mTitle = getContext().getString(R.string.bm_default_folder);
		if (robj.mId == mParentId) {
			mFolderList.setSpinnerContent(robj.mTitle);
		}
		adapter.add(robj);
		addChildFolder(adapter, robj.mId, robj.mLevel);
		return adapter;
	}

	private void addChildFolder(BookmarkFolderAdapter adapter, long parent,
			int level) {
		Cursor c = Bookmark.getChildFolders(parent);
		if (c != null) {
			try {
				final int ID_INDEX = c
						.getColumnIndexOrThrow("_id");
				final int PARENT_INDEX = c
						.getColumnIndexOrThrow("parent");
				final int TITLE_INDEX = c
						.getColumnIndexOrThrow("title");
				boolean keepLooking = c.moveToFirst();
				// Incremented once per call, so every row from this cursor shares one depth:
				// children of the root are 1 and their children are 2.
				level += 1;
				while (keepLooking) {
					BookmarkFolder obj = new BookmarkFolder();
					obj.mId = c.getLong(ID_INDEX);
					obj.mParent = c.getLong(PARENT_INDEX);
					obj.mTitle = c.getString(TITLE_INDEX);
					obj.mLevel = level;
					// Stays 0 when the bundle has no id, as for a new item.
					long tmpId = 0;
					if (mBundle != null) {
						tmpId = mBundle.getLong(BUNDLE_KEY_ID);
					}
					// the item being edited is not offered as a target folder
					if (obj.mId != tmpId) {
						adapter.add(obj);
					}

					if (obj.mId == mParentId) {
						mFolderList.setSpinnerContent(obj.mTitle);
					}

					// Recurses depth-first, so each folder is followed directly by its subfolders.
					// That gives the tree order the level dots rely on. The edited folder's own
					// subfolders are left out too, since moving it into one would make a cycle.
					if (obj.mId != tmpId)
						addChildFolder(adapter, obj.mId, level);
					keepLooking = c.moveToNext();
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Adapter for the picker popup. Its item ids are folder ids rather than positions, which is
	 * what the click listener relies on.
	 */
	class BookmarkFolderAdapter extends ArrayAdapter<BookmarkFolder> {
		
		public BookmarkFolderAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public long getItemId(int position) {
			BookmarkFolder f = (BookmarkFolder) getItem(position);
			return f.mId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(getContext(), R.layout.bm_edit_item, null);
			} 
			BookmarkFolder obj = (BookmarkFolder) this.getItem(position);
			((TextView) convertView.findViewById(R.id.bookmark_edit_title))
					.setText(obj.mTitle);
			final TextView levelTv = ((TextView) convertView
					.findViewById(R.id.bookmark_edit_level));
			// Level 0, the root entry, shows no dots.
			if (obj.mLevel == 0) {
				levelTv.setVisibility(View.GONE);
			} else {
				levelTv.setVisibility(View.VISIBLE);
				levelTv.setText(getLevelFlagText(obj.mLevel));
			}

			// The row of the currently chosen parent gets the pressed background, and every other
			// row gets the normal one.
			if (obj.mId == mParentId) {
				convertView.setBackgroundResource(R.drawable.bm_folder_list_pressed);
			} else {
				convertView.setBackgroundResource(R.drawable.bm_folder_list_bg);
			}

			return convertView;
		}

		private String getLevelFlagText(int level) {
			// Appends one " ." per level, so level 3 gives " . . .".
			String flagText = " .";
		    StringBuilder ret = new StringBuilder();
			for (int i = 0; i < level; i++) {
				ret.append(flagText);
			}
			
			return ret.toString();
		}
	}

	/**
	 * mLevel is the depth used for the row's dots, and is 0 only for the root entry.
	 */
	static class BookmarkFolder {
		long mId;
		long mParent;
		String mTitle;
		int mLevel;
	}
	
	@Override
    public void goBack() {
        // Steps back within the active view group when that group has history. Otherwise the whole
        // activity finishes.
        ClientViewManager.ClientViewGroup cvg = getActivity().getViewManager().getActiveGroup();
        if (cvg.canGoBack()) {
            this.clearFocus();
            cvg.goBack();
        }
        else {
            getActivity().finish();
        }
    }
}
