/*
 * Defines the SQLite schema as strings: table names, column-name interfaces, projection arrays for
 * queries, and CREATE TABLE and CREATE INDEX statements built by concatenating those names. The
 * column interfaces extend BaseColumns, which supplies _ID ("_id") and _COUNT ("_count").
 * BrowserColumns adds the shared title and url columns. A projection's order sets the cursor
 * column indices, and these can differ from the column order in the matching CREATE statement. The
 * CREATE TABLE statements lack IF NOT EXISTS, so each must run only on a database that does not
 * yet hold that table, while the index statements can be re-run.
 */
package com.mx.garralia;

import android.provider.BaseColumns;

public class MxTableDefine {
	public static final String BOOKMARK = "bookmark";
	public static final String HISTORY = "history";
	public static final String RSS_CHANNEL = "channel";
	public static final String RSS_CHANNEL_ITEM = "channel_item";
	public static final String QUICK_DIAL = "quickdial";
	public static final String SYNC_BOOKMARK_MAPPINGS = "_sync_mapping_bookmark";
	public static final String HAHA_TABLE = "haha";
	public static final String GFAN_TABLE = "gfan";
	public static final String MXLIFE_TABLE ="mxlife";
	public static final String STATISTICS_TABLE = "statistics";

	
	/**
	 * Cursor indices follow this order: _id 0, title 1, url 2, visits 3, status 4, last_visit 5,
	 * favicon 6.
	 */
	public static final String[] HISTORY_PROJECTION = new String[] { 
		HistoryColumns._ID, HistoryColumns.TITLE,
			HistoryColumns.URL, HistoryColumns.VISITS, HistoryColumns.STATUS,
			HistoryColumns.LAST_VISIT, HistoryColumns.FAVICON };

	/**
	 * Here src (index 7) comes before visits (index 8), the reverse of their order in
	 * SQL_CREATE_TABLE_BOOKMARK, so read columns by these indices rather than by the table's
	 * column order.
	 */
	public static final String[] BOOKMARK_PROJECTION = new String[] {
			BookmarkColumns._ID, BookmarkColumns.PARENT,
			BookmarkColumns.GUID, BookmarkColumns.TITLE, BookmarkColumns.URL,
			BookmarkColumns.POSITION, BookmarkColumns.LEVEL,
			BookmarkColumns.SRC, BookmarkColumns.VISITS,
			BookmarkColumns.TYPE, BookmarkColumns.LAST_MODIFY,
			BookmarkColumns.FAVICON };

	public static final String[] RSS_CHANNEL_PROJECTION = new String[]{
		RssChannelColumns._ID,
		RssChannelColumns.TITLE,
		RssChannelColumns.URL,
		RssChannelColumns.ADD_WIDGET,
		RssChannelColumns.SOURCE,
	};
	
	public static final String[] RSS_CHANNEL_ITEM_PROJECTION = new String[]{
		RssChannelItemColumns._ID,
		RssChannelItemColumns.CHANNEL_ID,
		RssChannelItemColumns.TITLE,
		RssChannelItemColumns.URL,
		RssChannelItemColumns.PUB_DATE,
		RssChannelItemColumns.DESCRIPTION,
		RssChannelItemColumns.READ,
	};
	
	public static final String[] QUICK_DIAL_PROJECTION = new String[]{
		QuickDialColumns._ID,
		QuickDialColumns.TITLE,
		QuickDialColumns.URL,
		QuickDialColumns.VISITS,
		QuickDialColumns.SOURCE,
		QuickDialColumns.TYPE,
		QuickDialColumns.POSITION,
		QuickDialColumns.ICON_URL,
		QuickDialColumns.ICON,
	};

	public static final String[] STATISTICS_PROJECTION = new String[] {
			StatisticsColumns._ID, StatisticsColumns.TIME,
			StatisticsColumns.LOGIN_STATE, StatisticsColumns.TYPE_NAME,
			StatisticsColumns.TYPE_ACTION, StatisticsColumns.DATA };
	
	public static final String[] HAHA_PROJECTION = new String[] {
		HahaColumns._ID, 
		HahaColumns.HID,
		HahaColumns.DATE, 
		HahaColumns.CONTENT, 
		HahaColumns.PUBLISHER,
		HahaColumns.ICONURL,
		HahaColumns.IS_SHOW_MORE,
	};
	
	/**
	 * Includes _count, which SQL_CREATE_TABLE_GFAN declares as an ordinary INTEGER column.
	 */
	public static final String[] GFAN_PROJECTION = new String[] {
		GfanColumns._ID,
		GfanColumns.G_ID,
		GfanColumns.TITLE,
		GfanColumns.DES,
		GfanColumns.VERSION,
		GfanColumns.SIZE,
		GfanColumns.SCROE,
		GfanColumns.DOWNLOADS,
		GfanColumns.IMG_URL,
		GfanColumns.IMG_LOCAL_URI,
		GfanColumns._COUNT
	};
	
	/**
	 * Puts pdate before uploadstate, although the table declares them in the other order.
	 */
	public static final String[] MXLIFE_PROJECTION = new String[]{
		MxLifeColumns._ID,
		MxLifeColumns.PID,
		MxLifeColumns.TITLE,
		MxLifeColumns.SIZE,
		MxLifeColumns.PIC_PATH,
		MxLifeColumns.PIC_DATE,
		MxLifeColumns.UPLOADSTATE,
		MxLifeColumns._COUNT
		
	};
	/**
	 * Status values are bit flags for the history status column, which defaults to 0 (NORMAL); a
	 * row that is both opening and last opened holds 0x01|0x02 = 3.
	 */
	public static final int HISTORY_STATUS_NORMAL = 0;
	public static final int HISTORY_STATUS_MASK_OPENING = 0x01;
	public static final int HISTORY_STSTUS_MASK_LAST_OPENED = 0x02;
	public static final long ROOT_ID = 0;
	/**
	 * Values for the bookmark src column, whose default of 0 equals BOOKMARK_SRC_MOBILE.
	 */
	public static final int BOOKMARK_SRC_MOBILE = 0;
	public static final int BOOKMARK_SRC_PC = 1;
	/**
	 * Values for the bookmark type column, whose default of 0 equals BOOKMARK_ITEM.
	 */
	public static final int BOOKMARK_ITEM = 0;
	public static final int BOOKMARK_FOLDER = 1;
	public static final int MAX_RSS_CHANNEL_ITEM =50;
	
	public interface StatisticsColumns extends BaseColumns {
		/** column name of visits time */
		String TIME = "time";
		/** column name of login state */
		String LOGIN_STATE = "login_state";
		/** column name of statistics type name */
		String TYPE_NAME = "type_name";
		/** column name of event type */
		String TYPE_ACTION = "type_action";
		/** description of detail data */
		String DATA = "data";
	}
	
	/**
	 * Shared base that gives the history, bookmark, RSS and quick dial columns the same title and
	 * url names.
	 */
	public interface BrowserColumns extends BaseColumns {
		/** column name of title */
		String TITLE = "title";
		/** column name of url */
		String URL = "url";
	}

	public interface BookmarkColumns extends BrowserColumns {
		/** column value of bookmark's parent */
		String PARENT = "parent";
		/** column value of bookmark's guid */
		String GUID = "guid";
		/** column value of bookmark's position */
		String POSITION = "position";
		/** column value of bookmark's level */
		String LEVEL = "level";
		/** column value of bookmark from where */
		String SRC = "src";
		/** column value of bookmark item visits */
		String VISITS = "visits";
		/** column value of bookmark type */
		String TYPE = "type";
		/** column value of bookmark last modify */
		String LAST_MODIFY = "last_modify";
		String FAVICON = "favicon";
	}

	public interface HistoryColumns extends BrowserColumns {

		/** column value of history visits */
		String VISITS = "visits";

		/** column value of last visit time */
		String LAST_VISIT = "last_visit";

		/** column value of history item's status */
		String STATUS = "status";

		/** column value of history item's favicon */
		String FAVICON = "favicon";
	}
	
	/**
	 * A final class rather than an interface, yet implementing BrowserColumns still exposes _ID,
	 * TITLE and URL through it.
	 */
	public static final class RssChannelColumns implements BrowserColumns {
		
		public static final String ADD_WIDGET = "add_widget";
		
		public static final String SOURCE = "source";
		
	}

	public interface RssChannelItemColumns extends BrowserColumns {
		/* channel id */
		String CHANNEL_ID = "channel_id";
		
		/**
		 * SQLite compares column names without regard to case, so pub_Date also matches pub_date
		 * in queries.
		 */
		String PUB_DATE = "pub_Date";
		
		String DESCRIPTION = "description";
		
		String READ = "read";
	}

	public interface QuickDialColumns extends BrowserColumns {
		String VISITS = "visits";
		
		String SOURCE = "source";
		
		String TYPE = "type";
		
		String POSITION = "position";
		
		String ICON_URL = "icon_url";
		
		String ICON = "icon";
		
	}
	
	public interface HahaColumns extends BaseColumns{
		
		String HID = "hid";

		String DATE = "hdate";

		String CONTENT = "content";

		String PUBLISHER = "publisher";
		
		String ICONURL = "IconUrl";
		
		String IS_SHOW_MORE = "isShowMore";
	}
	
	public interface GfanColumns extends BaseColumns{
		
		String G_ID = "g_id";
		
		String TITLE = "title";

		String DES = "des";

		String VERSION = "version";
		
		String SIZE = "size";
		
		String SCROE = "score";
		
		String DOWNLOADS ="downloads";
		
		String IMG_URL = "img_url";
		
		String IMG_LOCAL_URI = "img_local_uri";
	}
	
	public interface MxLifeColumns extends BaseColumns{
		
		String PID = "pid";
		
		String TITLE = "title";
		
		String SIZE = "size";
		
		String PIC_PATH = "picpath";
		
		String PIC_DATE = "pdate";
		
		String UPLOADSTATE = "uploadstate";
	}
	
	/**
	 * LONG contains no type keyword that SQLite recognizes, so these columns get NUMERIC affinity.
	 */
	public static final String SQL_CREATE_TABLE_HISTORY = "CREATE TABLE "
		+ HISTORY + " (" + HistoryColumns._ID
		+ " INTEGER PRIMARY KEY," + HistoryColumns.TITLE
		+ " TEXT," + HistoryColumns.URL + " TEXT,"
		+ HistoryColumns.VISITS + " INTEGER,"
		+ HistoryColumns.LAST_VISIT + " LONG,"
		+ HistoryColumns.STATUS + " INTEGER DEFAULT 0, "
		+ HistoryColumns.FAVICON + " BLOB DEFAULT NULL );";
	
	/**
	 * The guid type name contains CHAR, so SQLite gives that column TEXT affinity; SQL keywords
	 * such as DEFAulT are case-insensitive.
	 */
	public static final String SQL_CREATE_TABLE_BOOKMARK = "CREATE TABLE "
		+ BOOKMARK + " (" + BookmarkColumns._ID
		+ " INTEGER PRIMARY KEY, " + BookmarkColumns.PARENT
		+ " INTEGER, " + BookmarkColumns.GUID + " VARCHAR[40], "
		+ BookmarkColumns.TITLE + " TEXT, " + BookmarkColumns.URL
		+ " TEXT, " + BookmarkColumns.POSITION
		+ " INTEGER DEFAULT 0, " + BookmarkColumns.LEVEL
		+ " INTEGER DEFAULT 0, " + BookmarkColumns.VISITS
		+ " INTEGER DEFAULT 0, " + BookmarkColumns.SRC
		+ " INTEGER DEFAULT 0, " + BookmarkColumns.TYPE
		+ " INTEGER DEFAulT 0, "
		+ BookmarkColumns.LAST_MODIFY + " LONG, " 
		+ BookmarkColumns.FAVICON + " BLOB DEFAULT NULL"
		+ ");";

	
	public static final String SQL_CREATE_TABLE_STATISTICS = "CREATE TABLE "
			+ STATISTICS_TABLE + " (" + StatisticsColumns._ID
			+ " INTEGER PRIMARY KEY," + StatisticsColumns.TIME + " LONG,"
			+ StatisticsColumns.LOGIN_STATE + " INTEGER,"
			+ StatisticsColumns.TYPE_NAME + " TEXT,"
			+ StatisticsColumns.TYPE_ACTION + " TEXT,"
			+ StatisticsColumns.DATA + " TEXT" + ");";
	
	/**
	 * New quick dial rows default source and type to 1, whereas bookmark src and type default to
	 * 0.
	 */
	public static final String SQL_CREATE_TABLE_QUICK_DIAL = "CREATE TABLE "
			+ QUICK_DIAL + " (" + QuickDialColumns._ID + " INTEGER PRIMARY KEY,"
			+ QuickDialColumns.TITLE + " TEXT," + QuickDialColumns.URL + " TEXT,"
			+ QuickDialColumns.VISITS + " INTEGER DEFAULT 0," + QuickDialColumns.SOURCE
			+ " INTEGER DEFAULT 1," + QuickDialColumns.TYPE + " INTEGER DEFAULT 1,"
			+ QuickDialColumns.POSITION + " INTEGER,"
			+ QuickDialColumns.ICON_URL + " TEXT,"
			+ QuickDialColumns.ICON + " BLOB DEFAULT NULL" + ");";

	public static final String SQL_CREATE_TABLE_RSS_CHANNEL = "CREATE TABLE "
		+ RSS_CHANNEL + " (" + RssChannelColumns._ID + " INTEGER PRIMARY KEY,"
		+ RssChannelColumns.TITLE + " TEXT," 
		+ RssChannelColumns.URL + " TEXT,"
		+ RssChannelColumns.ADD_WIDGET + " INTEGER DEFAULT 0," 
		+ RssChannelColumns.SOURCE + " INTEGER DEFAULT 1"
		+");";

	public static final String SQL_CREATE_TABLE_RSS_CHANNEL_ITEM = "CREATE TABLE "
		+ RSS_CHANNEL_ITEM + " (" + RssChannelItemColumns._ID + " INTEGER PRIMARY KEY,"
		+ RssChannelItemColumns.CHANNEL_ID + " INTEGER," 
		+ RssChannelItemColumns.TITLE + " TEXT,"
		+ RssChannelItemColumns.URL + " TEXT,"
		+ RssChannelItemColumns.PUB_DATE + " LONG," 
		+ RssChannelItemColumns.DESCRIPTION + " TEXT,"
		+ RssChannelItemColumns.READ + " INTEGER DEFAULT 0"
		+");";
	
	/**
	 * Declares a _count column, which HAHA_PROJECTION does not select.
	 */
	public static final String SQL_CREATE_TABLE_HAHA = "CREATE TABLE "
		+ HAHA_TABLE + " (" 
		+ HahaColumns._ID + " INTEGER PRIMARY KEY,"
		+ HahaColumns.HID + " TEXT,"
		+ HahaColumns.DATE + " TEXT,"
		+ HahaColumns.CONTENT + " TEXT," 
		+ HahaColumns.PUBLISHER +" TEXT," 
		+ HahaColumns.ICONURL + " TEXT,"
		+ HahaColumns.IS_SHOW_MORE + " INTEGER DEFAULT 0,"
		+ HahaColumns._COUNT + " INTEGER"
		+");";

	public static final String SQL_CREATE_TABLE_GFAN = "CREATE TABLE "
		+ GFAN_TABLE + " (" 
		+ GfanColumns._ID + " INTEGER PRIMARY KEY,"
		+ GfanColumns.G_ID +" INTEGER,"
		+ GfanColumns.TITLE + " TEXT,"
		+ GfanColumns.DES + " TEXT," 
		+ GfanColumns.VERSION + " TEXT," 
		+ GfanColumns.SIZE +" TEXT," 
		+ GfanColumns.SCROE + " TEXT," 
		+ GfanColumns.DOWNLOADS + " INTEGER DEFAULT 0," 
		+ GfanColumns.IMG_URL + " TEXT,"
		+ GfanColumns.IMG_LOCAL_URI + " TEXT,"
		+ GfanColumns._COUNT + " INTEGER"
		+ ");";
	
	/**
	 * Here uploadstate precedes pdate, the reverse of MXLIFE_PROJECTION, so cursor indices must
	 * come from the projection.
	 */
	public static final String SQL_CREATE_TABLE_MXLIFE = "CREATE TABLE "
		+ MXLIFE_TABLE + " (" 
		+ MxLifeColumns._ID + " INTEGER PRIMARY KEY,"
		+ MxLifeColumns.PID + " TEXT,"
		+ MxLifeColumns.TITLE +" TEXT,"
		+ MxLifeColumns.SIZE + " TEXT,"
		+ MxLifeColumns.PIC_PATH + " TEXT," 
		+ MxLifeColumns.UPLOADSTATE +" INTEGER DEFAULT 0," 
		+ MxLifeColumns.PIC_DATE + " LONG," 
		+ MxLifeColumns._COUNT + " INTEGER"
		+ ");";
	
	/**
	 * IF NOT EXISTS lets the three bookmark index statements run again on an existing database
	 * without error; they index the parent, guid and url columns.
	 */
	public static final String SQL_CREATE_INDEX_BOOKMARK_PID = "CREATE INDEX " 
		+ " IF NOT EXISTS bmIdxPid ON " 
		+ BOOKMARK + "(" + BookmarkColumns.PARENT + ")";
	
	public static final String SQL_CREATE_INDEX_BOOKMARK_GUID = "CREATE INDEX "
		+ " IF NOT EXISTS bmIdxGuid ON "
		+ BOOKMARK + "(" + BookmarkColumns.GUID + ")";
	
	public static final String SQL_CREATE_INDEX_BOOKMARK_URL = "CREATE INDEX IF NOT EXISTS bmIdxUrl ON "
		+ BOOKMARK + " (" + BookmarkColumns.URL + ")";
	

	

}
