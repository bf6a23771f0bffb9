/*
 * Holds shared string constants used as intent actions, a plugin category, intent extra keys and
 * source identifiers. The class contains only static final strings.
 */
package com.mx.garralia;

public final class MxActionDefine {
    /**
     * Any code that compares against a literal copy of one of these values, rather than the
     * constant, stops matching if the value is changed here.
     */
    public static final String CATEGORY_BROWSER_PLUGIN = "com.mx.intent.category.PLUGIN";

    public static final String QUICKDIAL_EDIT_ACTION = "com.mx.quickdial.EDIT_QUICKDIAL";

    public static final String OPEN_URL_IN_NEW_ACTION = "com.mx.garralia.OPEN_IN_NEW";
    public static final String OPEN_URL_IN_CURRENT_ACTION = "com.mx.garralia.OPEN_CURRENT";
    public static final String OPEN_BG_URL_IN_NEW_ACTION = "com.mx.garralia.OPEN_BG_IN_NEW";
    /**
     * These two EXTRA_ values are keys for intent extras rather than action strings.
     */
    public static final String EXTRA_APPLICATION_ID = "com.mx.garralia.application_id";
    public static final String EXTRA_USER_DB_NAME = "com.mx.garralia.user_db_name";
    public static final String USER_ACOUNT_CHANGE_ACTION = "com.mx.garralia.ACOUNT_CHANGE";
    public static final String RETURN_RSS_CHANNEL_ITEM_ACTION = "com.mx.rsswidget.RETURN_RSS_CHANNEL_ITEM";
    public static final String OPEN_RSS_CHANNEL_LIST_ACTION = "com.mx.rsswidget.OPEN_RSS_CHANNEL_LIST";
    /**
     * The SOURCE_ values are identifiers, not actions, and SOURCE_APP_UNKNOWN is the one named for
     * other sources.
     */
    public static final String SOURCE_LOCAL_APPID = "com.mx.garralia.local";
    public static final String SOURCE_APP_RSS_READER = "com.mx.rssreader";
    public static final String SOURCE_APP_WEATHER = "com.mx.garralia.weather";
    public static final String SOURCE_APP_UNKNOWN = "com.mx.garralia.others";
    /**
     * The next three values share the com.mx.service prefix, unlike the com.mx.garralia and
     * com.mx.rsswidget groups.
     */
    public static final String SYNC_MXFAV_ACTION = "com.mx.service.SYNC_MXFAV";
    public static final String CHECK_RSS_UPDATE_ACTION = "com.mx.service.CHECK_RSS_UPDATE";
    public static final String CHECK_DATA_ACTION = "com.mx.service.CHECK_DATA";
    public static final String RSS_WIDGET_UPDATE_ACTION = "com.mx.rsswidget.RSS_WIDGET_UPDATE";
    public static final String READ_RSS_ACTION = "com.mx.rsswidget.READ_RSS";
    
    //network
    public static final String NET_WORK_WIFI_ACTIVITY_ACTION = "com.mx.garralia.CONN_WIFI_ACTIVITY";
    /**
     * Together with the Wi-Fi constant above, these cover no connection and mobile connections.
     */
    public static final String NET_WORK_NO_ACTIVITY_ACTION = "com.mx.garralia.CONN_NO_ACTIVITY";
    public static final String NET_WORK_MOBILE_ACTIVITY_ACTION = "com.mx.garralia.CONN_MOBILE_ACTIVITY";
}
