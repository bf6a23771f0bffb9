/*
 * XmlHandlerBase subclass built from a base URL. Its string keys name the kinds of updatable
 * content: skin, RSS, navigation, quick dial, RSS help, app list and top sites. getInstance
 * returns the sInstance field exactly as it stands.
 */
package com.mx.garralia;

import android.content.Context;

import com.mx.veldavex.XmlHandlerBase;

import org.xmlpull.v1.XmlPullParser;

public class MxResourceManager extends XmlHandlerBase {
	public static final String UPDATED_SKIN = "skin";
	public static final String UPDATED_RSS = "rss";
	public static final String UPDATED_NAVIGATION = "navigation";
	public static final String UPDATED_QUICKDIAL = "quickdial";
	public static final String UPDATED_RSS_HELP = "rsshelp";
	public static final String UPDATED_APP_LIST = "applist";
	public static final String UPDATED_TOPSITE = "topsite";
	
	
	private MxResourceManager sInstance = null;
	
	private Context mContext = null;
	 protected MxResourceManager(String baseUrl) {
		super(baseUrl);
	}

	public MxResourceManager getInstance(){
		 if(sInstance == null){
		 }
		 
		 return sInstance;
	 }
	 
	@Override
	public void doParse(XmlPullParser xmlpull, int event) {

	}

}
