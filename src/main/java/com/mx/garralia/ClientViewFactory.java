package com.mx.garralia;

import android.net.Uri;
import android.text.TextUtils;

import com.mx.garralia.app.gfan.MxGfanHomeClientView;
import com.mx.garralia.app.plurk.Configuration;
import com.mx.garralia.app.plurk.MxPlurkHomeClientView;
import com.mx.garralia.app.plurk.MxPlurkLoginClientView;
import com.mx.garralia.app.plurk.MxPlurkUserClientView;
import com.mx.garralia.app.plurk.MxPlurkUserPlurksClientView;
import com.mx.garralia.app.plurk.MxPlurkUserRelationshipClientView;
import com.mx.garralia.app.plurk.MxPlurkViewClientView;
import com.mx.garralia.app.plurk.MxPlurkWriteClientView;
import com.mx.garralia.app.taskmanager.MxTaskManagerClientView;
import com.mx.garralia.clientviews.BrowserClientViewIndex;
import com.mx.garralia.clientviews.MxActivityClientView;
import com.mx.garralia.clientviews.MxHahaClientView;
import com.mx.garralia.clientviews.MxHistoryClientView;
import com.mx.garralia.clientviews.MxNavigationClientView;
import com.mx.garralia.clientviews.MxSkinSettingsClientView;
import com.mx.garralia.clientviews.MxSlidableScreenClientView;
import com.mx.garralia.clientviews.MxWebClientView;
import com.mx.garralia.quickdial.MxMoreAppClientView;
import com.mx.garralia.quickdial.MxQuickDialClientView;
import com.mx.braretro.MxActivity;
import com.mx.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * <p>
 * <b>ClientViewFactory</b>
 *
 */
public class ClientViewFactory {

	/**
	 * Passed as both host activity and listener, so the reflective constructor lookup below
	 * depends on MxBrowserActivity being both an MxActivity and a BrowserClientViewListener.
	 */
	MxBrowserActivity mBrowserActivity;

	public ClientViewFactory(MxBrowserActivity activity) {
		mBrowserActivity = activity;
	}
	
	public MxBrowserClientView createClientView(String url) {
		MxBrowserClientView clientView = null;
		if (!TextUtils.isEmpty(url))
		{
			Uri parseUri = Uri.parse(url);
			Log.d("ClientViewFactory", "\nschema:[" + parseUri.getScheme() + "]\nhost:[" + parseUri.getHost() + "]\npath:[" + parseUri.getPath() + "]\nquery:[" + parseUri.getQuery() + "]");

			String schema = parseUri.getScheme();
			String host = parseUri.getHost(); // The host of the URI, or null if the URI does not have a hierarchical part.
			String path = parseUri.getPath();
			if (!TextUtils.isEmpty(schema) && !TextUtils.isEmpty(host)) {
				String vUri = schema 
						+ "://" + host;
				if (vUri.equals("mx://his")) {
					clientView = new MxHistoryClientView(mBrowserActivity,
							mBrowserActivity);
				} else if (vUri.equals("mx://haha")) {
					clientView = new MxHahaClientView(mBrowserActivity,
							mBrowserActivity);
				} else if(vUri.equals("mx://home")
						|| vUri.equals("mx://nav")) {
					clientView = new MxNavigationClientView(mBrowserActivity,
							mBrowserActivity);
				} else if (vUri.equals("mx://plurk")) {
					// These checks search the whole URL text, so order matters. "type=user_plurks"
					// is tested before "type=user", which it contains, and a login action wins
					// over write or view.
					if (url.contains("action=login")) {
						clientView = new MxPlurkLoginClientView(mBrowserActivity,
								mBrowserActivity);
					} else if (url.contains("action=write")) {
						clientView = new MxPlurkWriteClientView(mBrowserActivity,
								mBrowserActivity);
					} else if (url.contains("action=view")) {
						if (url.contains("type=plurk")) {
							clientView = new MxPlurkViewClientView(mBrowserActivity,
									mBrowserActivity);
						} else if (url.contains("type=user_plurks")){
							clientView = new MxPlurkUserPlurksClientView(mBrowserActivity,
									mBrowserActivity);
						} else if (url.contains("type=user")) {
							clientView = new MxPlurkUserClientView(mBrowserActivity,
									mBrowserActivity);
						} else if (url.contains("type=relationship")) {
							clientView = new MxPlurkUserRelationshipClientView(mBrowserActivity,
									mBrowserActivity);
						}
						
					} else {
						// With no recognised action, the login state kept in Configuration decides
						// between the home view and the login view.
						if (Configuration.getInstance(mBrowserActivity).hasLogined()) {
							clientView = new MxPlurkHomeClientView(mBrowserActivity,
									mBrowserActivity);
						} else {
							clientView = new MxPlurkLoginClientView(mBrowserActivity,
									mBrowserActivity);
						}
					}
				} else if (vUri.equals("mx://skin")) {
					clientView = new MxSkinSettingsClientView(mBrowserActivity,
							mBrowserActivity);
				} else if (vUri.equals("mx://blank")) {
					clientView = new MxQuickDialClientView(mBrowserActivity,
							mBrowserActivity);
				} else if(vUri.equals("mx://home")
						|| vUri.equals("mx://nav")) {
					clientView = new MxSlidableScreenClientView(mBrowserActivity,
							mBrowserActivity);
					((MxSlidableScreenClientView)clientView).SetAppId("mx://home");
				} else if (vUri.equals("mx://board")) {
					clientView = new MxActivityClientView(mBrowserActivity,
							mBrowserActivity);
				} else if (vUri.equals("mx://skin")) {
					clientView = new MxSkinSettingsClientView(mBrowserActivity,
							mBrowserActivity);
				}
				else if (vUri.equals("mx://blank")) {
					clientView = new MxSlidableScreenClientView(mBrowserActivity,
							mBrowserActivity);
					((MxSlidableScreenClientView)clientView).SetAppId("mx://blank");
				} else if(vUri.equals("mx://more")){
					clientView = new MxMoreAppClientView(mBrowserActivity,
							mBrowserActivity);
				}else if (vUri.equals("mx://market")) {
					clientView = new MxGfanHomeClientView(mBrowserActivity,
							mBrowserActivity, -1);
				} else if (vUri.equals("mx://task")) {
					clientView = new MxTaskManagerClientView(mBrowserActivity,
							mBrowserActivity);
				} 
				else if (vUri.equals("mx://views")) {
					// the path names the client view class to instantiate
					String className = TextUtils.isEmpty(path) ? null : path.substring(1);
					if (TextUtils.isEmpty(className)) {
						clientView = new BrowserClientViewIndex(mBrowserActivity,
								mBrowserActivity);
					} else {
						// Every reflective failure is printed and swallowed. The view then stays
						// null and is replaced by the web view below.
						try {
							// Loads the class without initialising it and checks its type before
							// constructing. A class that is not an MxBrowserClientView is
							// therefore never instantiated, and the web view is used instead.
							Class<?> c = Class.forName(className, false,
									ClientViewFactory.class.getClassLoader());
							if (MxBrowserClientView.class.isAssignableFrom(c)) {
								// getConstructor finds only a public constructor taking
								// (MxActivity, BrowserClientViewListener); any other shape throws
								// NoSuchMethodException.
								Constructor<?> cons = c.getConstructor(MxActivity.class, BrowserClientViewListener.class);
								clientView = (MxBrowserClientView)cons.newInstance(mBrowserActivity,
										mBrowserActivity);
							}
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (clientView == null) {
			clientView = new MxWebClientView(mBrowserActivity,
					mBrowserActivity);
		}

		return clientView;
	}
}
