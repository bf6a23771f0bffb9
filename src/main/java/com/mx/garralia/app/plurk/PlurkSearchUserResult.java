package com.mx.garralia.app.plurk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of user search results ("users" array). The list is the one the search view keeps
 * appending to.
 */
public class PlurkSearchUserResult {
	private List<User> users = new ArrayList<User>();

	public PlurkSearchUserResult(JSONObject jo) {
		JSONArray ja = jo.optJSONArray("users");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject u = ja.optJSONObject(i);
			if (u != null) {
				users.add(new User(u));
			}
		}
	}

	public List<User> getUser() {
		return users;
	}
}
