/*
 * Turns the "plurks" array of a response into Plurk objects and logs each raw entry. It returns
 * null rather than an empty list when the array is empty, absent or unparsable, and returns the
 * plurks read so far if a later entry fails.
 */
package com.mx.garralia.app.plurk;

import com.mx.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlurkJSONParser {
	private static final String LOGTAG = "PlurkJSONParser";
	public static List<Plurk> getPlurksFromJSON(JSONObject jo) {
		List<Plurk> ret = null;
		try {
			JSONArray ja = jo.getJSONArray("plurks");
			if (ja.length() > 0)
				ret = new ArrayList<Plurk>();
			for (int i = 0; i < ja.length(); i++) {
				Log.i(LOGTAG, "plurk " + i + ": "
						+ ja.getJSONObject(i).toString());
				ret.add(new Plurk(ja.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
