package com.mx.garralia.bookmark;

import android.content.Intent;
import android.os.Bundle;

import com.mx.braretro.MxActivity;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxMenu;

/**
 * Hosts the bookmark list. Started with extra new=true (and url, title) it opens the edit view to
 * add that page.
 */
public class BookmarkActivity extends MxActivity<MxClientView> {
	private BookmarkEditView mEditView;

	@Override
	protected void initMainMenu(MxMenu menu) {
		// nothing
	}

	@Override
	protected void onCreateMxActivity(Bundle savedInstanceState) {
		// nothing
	}

	@Override
	protected void setupUI() {
		activeClientView(new BookmarkClientView(this, getBundle()));

		Intent intent = getIntent();
		if (intent.getBooleanExtra(BookmarkEditView.BUNDLE_KEY_ACTION_NEW, false)) {
			// the history list passes CharSequences, the navigation page Strings
			CharSequence url = intent.getCharSequenceExtra(BookmarkEditView.BUNDLE_KEY_URL);
			CharSequence title = intent.getCharSequenceExtra(BookmarkEditView.BUNDLE_KEY_TITLE);
			Bundle args = new Bundle();
			args.putBoolean(BookmarkEditView.BUNDLE_KEY_ACTION_NEW, true);
			args.putString(BookmarkEditView.BUNDLE_KEY_URL, url == null ? null : url.toString());
			args.putString(BookmarkEditView.BUNDLE_KEY_TITLE, title == null ? null : title.toString());
			activeClientView(getBookmarkEditView(args));
		}
	}

	/**
	 * One edit view serves every add and edit; each call gives it the new arguments.
	 */
	public BookmarkEditView getBookmarkEditView(Bundle args) {
		if (mEditView == null) {
			mEditView = new BookmarkEditView(this, args);
		} else {
			mEditView.setBundle(args);
		}
		return mEditView;
	}
}
