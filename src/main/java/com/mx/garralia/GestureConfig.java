/*
 * Holds gesture configuration in static state shared across the app. loadConfig clears the
 * GestureItem list and refills it from the gestureconfig XML resource through GestureInflater, and
 * the lookups then search that list by name.
 */
package com.mx.garralia;

import android.content.Context;

import com.mx.garralia.app.plurk.R;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * handle gesture related data
 * 
 */

public class GestureConfig {

	public static final float GESTURE_RECOGINZE_SCORE_THRESHOLD = 2.0f;
	public static final int SIMPLE_GESTURE_LENGTH_THRESHOLD = 2;

	/**
	 * Resolved once, when the class loads, under the data directory from MxBrowserProperties.
	 */
	public static final File GESTURE_FILE = new File(MxBrowserProperties
			.getInstance().MX_DATA_DIR, "MxGestures");

	/**
	 * mapping the gesture name, stokes, id, and title together
	 * 
	 */
	public static class GestureItem {
		public String mName;
		public Gesture mGesture;
		public String mStokes;
		public String mTitle;
		public int mId;

		/**
		 * 
		 * @return the id of the gesture. 0 if no gesture
		 *         stored
		 */
		long getGestureID() {
			return mGesture != null ? mGesture.getID() : 0;
		}
	}

	private static List<GestureItem> mItems = new ArrayList<GestureItem>();

	private static GestureLibrary sGestureLib = null;

	public static void loadConfig(Context ctx) {
		synchronized (mItems) {
			GestureInflater inflater = new GestureInflater(ctx);
			// Clearing first makes a reload replace the list rather than append, so repeated calls
			// do not duplicate entries.
			mItems.clear();
			inflater.inflate(R.xml.gestureconfig, mItems);
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see later reloads and share any changes
	 * they make.
	 */
	public static List<GestureItem> getGestureItems() {
		return mItems;
	}

	public static GestureItem getGestureItem(String name) {
		// Linear scan that returns the first item whose name matches; a null name matches nothing
		// and yields null.
		for (GestureItem i : mItems) {
			if (i.mName.equals(name)) {
				return i;
			}
		}

		return null;
	}

	public static GestureLibrary getGestureStore() {
		return sGestureLib;
	}

}
