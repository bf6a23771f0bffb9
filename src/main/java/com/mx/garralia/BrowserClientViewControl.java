/*
 * Keeps client view registrations and builds a view for the first one whose matcher is a prefix of
 * a command string. A registration names either a class, loaded through its context's class
 * loader, or a layout resource in its context's package. External view classes and layouts are
 * wrapped in BrowserClientViewWrapper with the activity as listener. setup must run before any
 * registration, because it creates the list.
 */
package com.mx.garralia;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mx.braretro.MxActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class BrowserClientViewControl {
	
	public static final int LOCAL_CLIENT_VIEW = 0;
	public static final int EXTERNAL_VIEW = 1;
	public static final int EXTERNAL_LAYOUT = 2;

	static private BrowserClientViewControl sInstance = null;	
	private MxBrowserActivity mActivity;
	ArrayList<AppData> mAllClientViews = null;
	
	public BrowserClientViewControl getInstance() {
		if ( sInstance == null ) {
			
		}
		return sInstance;
	}


	/**
	 * One registration: the context to load from, a class or layout name, the prefix to match and
	 * one of the three type constants.
	 */
	class AppData {
		Context context = null;
	    String id = null;
	    String matcher = null;
	    int type;
	    
	    AppData() {
	    	context = null;
	    	id = null;
	    	matcher = null;
	    	type = 0;
	    }
	};
	
	public void setup(MxBrowserActivity activity){
		mActivity = activity;
		
		mAllClientViews = new ArrayList<AppData>();
	}

	public void registerBrowserClientView(Context context, String id, String matcher, int type) {
		AppData appData = new AppData();
		appData.context = context;
		appData.id = id;
		appData.matcher = matcher;
		appData.type = type;
		mAllClientViews.add(appData);
	}
	
	/**
	 * Entries are tried in registration order, and a match with an unknown type is passed over.
	 * Returns null for a null or empty command, or when no prefix matches.
	 */
	public BrowserClientView createNewClientView(String cmd) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		BrowserClientView clientView = null;
		if (true) {
			int i;
			
			if (!TextUtils.isEmpty(cmd)) {
				for (i = 0; i < mAllClientViews.size(); i++) {
					AppData appData = mAllClientViews.get(i);
			        if (cmd.startsWith(appData.matcher)) {
			        	
			        	if (appData.type == LOCAL_CLIENT_VIEW) {
							Class<?> cls = appData.context.getClassLoader().loadClass(appData.id);							
							Constructor<?> con = cls.getConstructor(new Class[]{MxActivity.class, BrowserClientViewListener.class});
							// The activity fills both constructor arguments, as MxActivity and as
							// the listener.
							clientView = (BrowserClientView) con.newInstance(new Object[]{mActivity, mActivity});					
					        return clientView;
			        	} else if (appData.type == EXTERNAL_VIEW) {
	
							Class<?> cls = appData.context.getClassLoader().loadClass(appData.id);
							Constructor<?> con = cls.getConstructor(new Class[]{Context.class});
							View view = (View) con.newInstance(appData.context);
					        clientView = new BrowserClientViewWrapper(mActivity, view, mActivity);
					        return clientView;
			        	} else if (appData.type == EXTERNAL_LAYOUT) {
                            // getIdentifier returns 0 when no layout with that name exists.
                            int clientViewId = appData.context.getResources().getIdentifier(appData.id, "layout", appData.context.getPackageName());
                            View view = View.inflate(appData.context, clientViewId, null);
							BrowserClientViewWrapper clientViewWrapper = new BrowserClientViewWrapper(mActivity, view, mActivity);
					        
					        clientView = clientViewWrapper;
					        return clientView;
			        	}
			                    
			        }
			    }
			}
		
		}
		return clientView;
	}
}
