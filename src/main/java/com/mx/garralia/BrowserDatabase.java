/*
 * Holds the schema and version numbers of the browser's SQLite databases and tracks which per-user
 * database is current. setupDataBase must run first. It stores the context, subscribes to the
 * account-change broadcast and registers two databases with SqliteDbManager: the last user's
 * database and the common one. For both it passes this object as the DbInitCallBack whose onCreate
 * builds tables according to the database name. When an account-change broadcast carries a new
 * database name, onReceiveAction registers that database and makes it current, so later getUserDb
 * calls open it. The instance is a lazily created singleton.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.mx.garralia.account.AccountManager;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.SqliteDbManager;
import com.mx.utils.Log;

/**
 * <p>
 * <b>数据库</b>
 *
 */
public final class BrowserDatabase implements SqliteDbManager.DbInitCallBack,BroadcastDispatcher.BroadcastListener {
	/**
	 * onCreate matches on this prefix, so the default name "mxbrowser_default.db" also receives
	 * the full set of user tables.
	 */
	public static final String USER_DB_PREFIX = "mxbrowser_";
	public static final String DEFAULT_BROWSER_DATABASE = "mxbrowser_default.db";
	public static final String COMMON_DATABASE = "mxcommon.db";
	/**
	 * Passed to SqliteDbManager when each database is registered; onUpgrade below has an empty
	 * body.
	 */
	public static final int USER_DATABASE_VERSION = 100;
	public static final int COMMON_DATABASE_VERSION = 100;

	/**
	 * Name that getUserDb opens; it starts as the default and is replaced by setupDataBase and by
	 * each account-change broadcast with a non-empty name.
	 */
	private String mCurrentDbName = DEFAULT_BROWSER_DATABASE;

	private static BrowserDatabase mDataBase;
	/**
	 * Set only in setupDataBase. getDatabase, getUserDb and the v1.x importer in onCreate all use
	 * it, so they expect setupDataBase to have run first.
	 */
	private Context mContext = null;

	public static BrowserDatabase getInstance() {
		if (mDataBase == null) {
			mDataBase = new BrowserDatabase();
		}
		return mDataBase;
	}

	@Override
	public void onCreate(String dbName, SQLiteDatabase db)
	{
		// Any name with the user prefix gets the full set of per-user tables. The common database
		// gets the statistics and jokes tables, and any other name gets no tables at all.
		if(dbName.startsWith(USER_DB_PREFIX))
		{
			//create user data table
			//书签表
			db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY, "
	                + "parent INTEGER, "
	                + "guid VARCHAR[40], "
	                + "title TEXT, "
	                + "url TEXT, "
	                + "position INTEGER DEFAULT 0, "
	                + "level INTEGER DEFAULT 0, "
	                + "visits INTEGER DEFAULT 0, "
	                + "src INTEGER DEFAULT 0, "
	                + "type INTEGER DEFAulT 0, "
	                + "last_modify LONG, "
	                + "favicon BLOB DEFAULT NULL"
	                + ");");
	        // IF NOT EXISTS lets these index statements run even where an index of the same name
	        // is already present.
	        db.execSQL("CREATE INDEX  IF NOT EXISTS bmIdxPid ON bookmark(parent)");
	        db.execSQL("CREATE INDEX  IF NOT EXISTS bmIdxGuid ON bookmark(guid)");
	        db.execSQL("CREATE INDEX IF NOT EXISTS bmIdxUrl ON bookmark (url)");
	        
	        //人生图志表
	        db.execSQL("CREATE TABLE mxlife (_id INTEGER PRIMARY KEY,"
	        		+ "pid TEXT,"
	        		+ "title TEXT,"
	        		+ "size TEXT,"
	        		+ "picpath TEXT,"
	        		+ "uploadstate INTEGER DEFAULT 0,"
	        		+ "pdate LONG,_count INTEGER" + ");");
	        
	        Log.i("sql", "CREATE TABLE mxlife (_id INTEGER PRIMARY KEY,"
	        		+ "pid TEXT,"
	        		+ "title TEXT,"
	        		+ "size TEXT,"
	        		+ "picpath TEXT,"
	        		+ "uploadstate INTEGER DEFAULT 0,"
	        		+ "pdate LONG,_count INTEGER" + ");");
	        //历史记录表
	        db.execSQL("CREATE TABLE history ("
	        		+ "_id INTEGER PRIMARY KEY,"
	        		+ "title TEXT," 
	        		+ "url TEXT,"
	                + "visits INTEGER,"
	                + "last_visit LONG,"
	                + "status INTEGER DEFAULT 0, "
	                + "favicon BLOB DEFAULT NULL"
	                + " );"
	        );
	        
	        db.execSQL("CREATE TABLE channel ("
	    			+ "_id INTEGER PRIMARY KEY,"
	    			+ "title TEXT," 
	    			+ "url TEXT," 
	    			+ "add_widget INTEGER DEFAULT 0,"
	    			+ "source INTEGER DEFAULT 1);"
	    		);
	    	
	    	db.execSQL("CREATE TABLE channel_item ("
	    			+ "_id INTEGER PRIMARY KEY,"
	    			+ "channel_id INTEGER,"
	    			+ "title TEXT,"
	    			+ "url TEXT,"
	    			+ "pub_Date LONG,"	
	    			+ "description TEXT,"
	    			+ "read INTEGER DEFAULT 0);"
	    		);
	    	
    		db.execSQL("CREATE TABLE quickdial ("
    			+ "_id INTEGER PRIMARY KEY,"
    			+ "title TEXT,"
    			+ "url TEXT," 
    			+ "visits INTEGER DEFAULT 0,"
    			+ "source INTEGER DEFAULT 1,"
    			+ "type INTEGER DEFAULT 1,"
    			+ "position INTEGER,"
    			+ "icon_url TEXT,"
    			+ "icon BLOB DEFAULT NULL" + 
    			");"
    		); 
    	//import user's data after update from v1.x
    		DataImportFromV1x v1xImport = new DataImportFromV1x(mContext,db);
    		// Runs only after every user table above exists, so the importer writes into a
    		// complete schema; it receives mContext from setupDataBase.
    		v1xImport.importUserData();
    	
		}else if(dbName.equals(COMMON_DATABASE)){
			db.execSQL("CREATE TABLE statistics ("
	    			+ "_id INTEGER PRIMARY KEY,"
	    			+ "time LONG,"
	    			+ "login_state INTEGER,"
	    			+ "type_name TEXT,"
	    			+ "type_action TEXT,"
	    			+ "data TEXT);"
	    		);
			// The common database's second table takes its CREATE statement from MxTableDefine
			// rather than an inline string.
			db.execSQL(MxTableDefine.SQL_CREATE_TABLE_HAHA);
		}

	}
	

	@Override
	public void onUpgrade(String dbName, SQLiteDatabase db, int oldVersion,
			int newVersion) {
		
	}
	/**
	 * Reads the last user's database name from AccountManager, so the database from the previous
	 * session becomes current again at startup.
	 */
	public void setupDataBase(Context context) {
		mContext = context;
		BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.ACOUNT_CHANGE", this);
		mCurrentDbName = AccountManager.instance().getLastUserDbName();
		SqliteDbManager.getInstance().registerAppDataBase(mCurrentDbName,
				USER_DATABASE_VERSION, this);
		SqliteDbManager.getInstance().registerAppDataBase(COMMON_DATABASE,
				COMMON_DATABASE_VERSION, this);
	}

	/**
	 * Opens any database by name through the manager, for example COMMON_DATABASE for the
	 * statistics table.
	 */
	public SQLiteDatabase getDatabase(String dbName) {
		return SqliteDbManager.getInstance().getDataBase(mContext, dbName);
	}

	public void closeDatabase() {
		SqliteDbManager.getInstance().closeAll();
	}
	/**
	 * Registers the new database before switching mCurrentDbName, so the first getUserDb after the
	 * switch finds it registered. A null or empty name extra leaves the current database unchanged
	 * and only logs a warning.
	 */
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if(intent.getAction().equals("com.mx.garralia.ACOUNT_CHANGE")){
			String dbName = intent.getStringExtra("com.mx.garralia.user_db_name");
			if (null != dbName && !dbName.equals("")) {
                SqliteDbManager.getInstance().registerAppDataBase(dbName,
                        USER_DATABASE_VERSION, BrowserDatabase.getInstance());
				String oldDb = mCurrentDbName;
				mCurrentDbName = dbName;
				notifyUserDbChange(oldDb, mCurrentDbName);

		        Log.i("UserDb", "switch user db to " + dbName);
			} else {
                Log.w("UserDb", "lost user db name ");
			}
		}
		
	}



	public String getUserDbName() {
		return mCurrentDbName;
	}
	public SQLiteDatabase getUserDb() {
		return SqliteDbManager.getInstance().getDataBase(mContext, this.mCurrentDbName);
	}
	/**
	 * Receives the previous and the new names after each switch; its body is empty.
	 */
	public void notifyUserDbChange(String oldDbName, String newDbName)
	{
		
	}
	
}
