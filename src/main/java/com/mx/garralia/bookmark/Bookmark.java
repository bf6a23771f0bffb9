package com.mx.garralia.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebIconDatabase;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.MxTableDefine.BookmarkColumns;
import com.mx.utils.Utils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The bookmark table of the current user's database. Every write that the sync carries sets
 * last_modify, and every new row gets a guid, so BookmarkSyncTask can find what changed.
 */
public class Bookmark {
	private static final String[] LIST_PROJECTION = new String[] {
		BookmarkColumns._ID, BookmarkColumns.PARENT, BookmarkColumns.TITLE,
		BookmarkColumns.URL, BookmarkColumns.TYPE, BookmarkColumns.FAVICON };

	private static final String[] FOLDER_PROJECTION = new String[] {
		BookmarkColumns._ID, BookmarkColumns.PARENT, BookmarkColumns.TITLE };

	// folders first, then in their stored order
	private static final String LIST_ORDER = BookmarkColumns.TYPE + " DESC, "
		+ BookmarkColumns.POSITION + ", " + BookmarkColumns._ID;

	private static SQLiteDatabase getDb() {
		return BrowserDatabase.getInstance().getUserDb();
	}

	public static Cursor getChildren(long parentId) {
		return getDb().query(MxTableDefine.BOOKMARK, LIST_PROJECTION, BookmarkColumns.PARENT + "=?",
				new String[] { Long.toString(parentId) }, null, null, LIST_ORDER);
	}

	public static Cursor getBookmark(long id) {
		return getDb().query(MxTableDefine.BOOKMARK, LIST_PROJECTION, BookmarkColumns._ID + "=?",
				new String[] { Long.toString(id) }, null, null, null);
	}

	public static Cursor getChildFolders(long parentId) {
		return getDb().query(MxTableDefine.BOOKMARK, FOLDER_PROJECTION,
				BookmarkColumns.PARENT + "=? AND " + BookmarkColumns.TYPE + "=?",
				new String[] { Long.toString(parentId), Integer.toString(MxTableDefine.BOOKMARK_FOLDER) },
				null, null, LIST_ORDER);
	}

	/**
	 * Rows of any folder whose title or URL contains the text.
	 */
	public static Cursor searchBookmark(CharSequence text) {
		String like = "%" + text.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		return getDb().query(MxTableDefine.BOOKMARK, LIST_PROJECTION,
				BookmarkColumns.TITLE + " LIKE ? ESCAPE '\\' OR " + BookmarkColumns.URL + " LIKE ? ESCAPE '\\'",
				new String[] { like, like }, null, null, LIST_ORDER);
	}

	public static long addBookmark(String title, String url, long parentId) {
		return insert(title, url, parentId, MxTableDefine.BOOKMARK_ITEM);
	}

	public static long addBookmarkFolder(String title, long parentId) {
		return insert(title, null, parentId, MxTableDefine.BOOKMARK_FOLDER);
	}

	private static long insert(String title, String url, long parentId, int type) {
		ContentValues values = new ContentValues();
		values.put(BookmarkColumns.GUID, UUID.randomUUID().toString());
		values.put(BookmarkColumns.TITLE, title);
		values.put(BookmarkColumns.URL, url);
		values.put(BookmarkColumns.PARENT, parentId);
		values.put(BookmarkColumns.TYPE, type);
		values.put(BookmarkColumns.SRC, MxTableDefine.BOOKMARK_SRC_MOBILE);
		values.put(BookmarkColumns.LAST_MODIFY, System.currentTimeMillis());
		return getDb().insert(MxTableDefine.BOOKMARK, null, values);
	}

	/**
	 * A null parent leaves the row in its folder, a null url or favicon leaves that column as it is.
	 */
	public static void updateBookmark(long id, Long parent, String title, String url, Bitmap favicon) {
		ContentValues values = new ContentValues();
		values.put(BookmarkColumns.TITLE, title);
		if (parent != null) {
			values.put(BookmarkColumns.PARENT, parent);
		}
		if (url != null) {
			values.put(BookmarkColumns.URL, url);
		}
		if (favicon != null) {
			values.put(BookmarkColumns.FAVICON, Utils.bitmap2byte(favicon));
		}
		values.put(BookmarkColumns.LAST_MODIFY, System.currentTimeMillis());
		getDb().update(MxTableDefine.BOOKMARK, values, BookmarkColumns._ID + "=?",
				new String[] { Long.toString(id) });
	}

	public static void deleteBookmark(long id) {
		getDb().delete(MxTableDefine.BOOKMARK, BookmarkColumns._ID + "=?", new String[] { Long.toString(id) });
	}

	/**
	 * Deletes the folder and everything below it.
	 */
	public static void deleteFolder(long id) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(id);
		// ids grows while it is walked, so each folder's children are collected in turn
		for (int i = 0; i < ids.size(); i++) {
			Cursor c = getDb().query(MxTableDefine.BOOKMARK, new String[] { BookmarkColumns._ID },
					BookmarkColumns.PARENT + "=?", new String[] { Long.toString(ids.get(i)) }, null, null, null);
			try {
				while (c.moveToNext()) {
					ids.add(c.getLong(0));
				}
			} finally {
				c.close();
			}
		}
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (Long rowId : ids) {
				db.delete(MxTableDefine.BOOKMARK, BookmarkColumns._ID + "=?", new String[] { rowId.toString() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The icon is not synced, so last_modify stays as it is.
	 */
	public static void updateFavicon(String url, Bitmap icon) {
		if (icon == null || TextUtils.isEmpty(url)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(BookmarkColumns.FAVICON, Utils.bitmap2byte(icon));
		getDb().update(MxTableDefine.BOOKMARK, values, BookmarkColumns.URL + "=?", new String[] { url });
	}

	/**
	 * Keeps the WebView's icons of every bookmarked page, so updateFavicon receives them.
	 */
	public static void retainIconsOnStartup() {
		WebIconDatabase iconDb = WebIconDatabase.getInstance();
		Cursor c = getDb().query(MxTableDefine.BOOKMARK, new String[] { BookmarkColumns.URL },
				BookmarkColumns.TYPE + "=?", new String[] { Integer.toString(MxTableDefine.BOOKMARK_ITEM) },
				null, null, null);
		try {
			while (c.moveToNext()) {
				String url = c.getString(0);
				if (!TextUtils.isEmpty(url)) {
					iconDb.retainIconForPageUrl(url);
				}
			}
		} finally {
			c.close();
		}
	}
}
