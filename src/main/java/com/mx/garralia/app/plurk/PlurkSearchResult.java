/*
 * Parses one search response into plurks, their distinct owners, a more-results flag, an error
 * string and the last offset. Each field is read in its own try, so a missing key leaves only that
 * field at its default (false, null or 0) while the rest still parse.
 */
package com.mx.garralia.app.plurk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlurkSearchResult {
	private boolean has_more;
	private List<Plurk> plurks;
	private List<User> users;
	private String error;
	private long last_offset;
	public PlurkSearchResult(JSONObject jo) {
		try {
			has_more = jo.getBoolean("has_more");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		users = new ArrayList<User>();
		plurks = new ArrayList<Plurk>();
		JSONObject jo_users = null;
		try {
			JSONArray ja = jo.getJSONArray("plurks");
			// If "users" is missing, the loop never runs, which leaves plurks empty as well.
			jo_users = jo.getJSONObject("users");
			for (int i = 0; i < ja.length(); i++) {
				// The plurk is kept even when its owner lookup below fails, because that failure
				// is caught per entry.
				Plurk p = new Plurk(ja.getJSONObject(i));
				plurks.add(p);
				try {
					JSONObject user_jo = jo_users.getJSONObject(""
							+ p.getOwnerId());
					User user = new User(user_jo);
					// Owners are deduplicated by id, so three plurks by one user add a single
					// User.
					boolean hasit = false;
					for (User u : users) {
						if (u.getId() == user.getId()) {
							hasit = true;
							break;
						}
					}
					if (!hasit) {
						users.add(user);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			error = jo.getString("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			last_offset = jo.getLong("last_offset");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Plurk> getPlurks() {
		return plurks;
	}

	public List<User> getUser() {
		return users;
	}

	public boolean getHasMore() {
		return has_more;
	}

	public String getError() {
		return error;
	}

	public long getLastOffset() {
		return last_offset;
	}

	public Plurks convertToPlruks() {
		return new Plurks(plurks, users);
	}
}
