/*
 * Parses an emoticon table from JSON into one recruit-based list and five karma-tier lists, then
 * answers which emoticons a user may use. The constructor fills every list once, and
 * getEmoticonByKarma reads them, joining the tier reached with all lower tiers and adding the
 * recruit list when enough users were recruited.
 */
package com.mx.garralia.app.plurk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlurkEmoticons {
	/**
	 * Filled from the "10" array under "recuited", and offered only when recruited_count exceeds
	 * 10.
	 */
	private List<Emoticon> recruited = new ArrayList<Emoticon>();
	private List<Emoticon> karma0 = new ArrayList<Emoticon>();
	private List<Emoticon> karma25 = new ArrayList<Emoticon>();
	private List<Emoticon> karma50 = new ArrayList<Emoticon>();
	private List<Emoticon> karma81 = new ArrayList<Emoticon>();
	private List<Emoticon> karma100 = new ArrayList<Emoticon>();

	public PlurkEmoticons(JSONObject jo) {
		// One try covers all six lists, so a JSONException stops parsing there: lists filled
		// before it keep their entries, and the rest stay empty but never null.
		try {
			JSONArray ja = null;
			JSONArray recuitedja = jo.getJSONObject("recuited")
					.getJSONArray("10");
			for (int i = 0; i < recuitedja.length(); i++) {
				// Each entry is an array whose first two strings become the Emoticon's two fields.
				ja = (JSONArray) recuitedja.get(i);
				recruited.add(new Emoticon(ja.getString(0), ja.getString(1)));
			}
			JSONObject karma = jo.getJSONObject("karma");

			JSONArray karmaja0 = karma.getJSONArray("0");
			for (int i = 0; i < karmaja0.length(); i++) {
				ja = (JSONArray) karmaja0.get(i);
				karma0.add(new Emoticon(ja.getString(0), ja.getString(1)));
			}

			JSONArray karmaja25 = karma.getJSONArray("25");
			for (int i = 0; i < karmaja25.length(); i++) {
				ja = (JSONArray) karmaja25.get(i);
				karma25.add(new Emoticon(ja.getString(0), ja.getString(1)));
			}

			JSONArray karmaja50 = karma.getJSONArray("50");
			for (int i = 0; i < karmaja50.length(); i++) {
				ja = (JSONArray) karmaja50.get(i);
				karma50.add(new Emoticon(ja.getString(0), ja.getString(1)));
			}

			JSONArray karmaja81 = karma.getJSONArray("81");
			for (int i = 0; i < karmaja81.length(); i++) {
				ja = (JSONArray) karmaja81.get(i);
				karma81.add(new Emoticon(ja.getString(0), ja.getString(1)));
			}

			JSONArray karmaja100 = karma.getJSONArray("100");
			for (int i = 0; i < karmaja100.length(); i++) {
				ja = (JSONArray) karmaja100.get(i);
				karma100.add(new Emoticon(ja.getString(0), ja.getString(1)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Emoticon> getEmoticonByKarma(double karma, int recruited_count) {
		List<Emoticon> ret = new ArrayList<Emoticon>();
		// Karma below 0 matches no branch and keeps level 0, so the base tier is still returned;
		// for example, 60 gives level 50.
		int level = 0;
		if (karma >= 100f) {
			level = 100;
		} else if (karma >= 81f) {
			level = 81;
		} else if (karma >= 50f) {
			level = 50;
		} else if (karma >= 25f) {
			level = 25;
		} else if (karma >= 0f) {
			level = 0;
		}

		// Higher levels fall through to include all lower-level emoticons
		switch (level) {
		// The result runs from the highest tier down, so level 50 yields the karma50, then
		// karma25, then karma0 entries.
		case 100:
			for (Emoticon e : karma100) {
				ret.add(e);
			}
		case 81:
			for (Emoticon e : karma81) {
				ret.add(e);
			}
		case 50:
			for (Emoticon e : karma50) {
				ret.add(e);
			}
		case 25:
			for (Emoticon e : karma25) {
				ret.add(e);
			}
		case 0:
			for (Emoticon e : karma0) {
				ret.add(e);
			}
		default:
			break;
		}

		// The test is strictly greater, so exactly 10 recruits does not unlock this list.
		if (recruited_count > 10) {
			for (Emoticon e : recruited) {
				ret.add(e);
			}
		}
		return ret;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes alter this object.
	 */
	public List<Emoticon> getRecuited() {
		return recruited;
	}
}
