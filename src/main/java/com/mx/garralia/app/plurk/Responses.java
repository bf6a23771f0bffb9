package com.mx.garralia.app.plurk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The responses of one plurk and their authors ("responses" array and "friends" object keyed by
 * user id string); authors are looked up by user id.
 */
public class Responses {
	private List<Response> responses = new ArrayList<Response>();
	private List<User> users = new ArrayList<User>();

	public Responses(JSONObject jo) {
		JSONArray ja = jo.optJSONArray("responses");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject r = ja.optJSONObject(i);
			if (r != null) {
				responses.add(new Response(r));
			}
		}
		JSONObject friends = jo.optJSONObject("friends");
		if (friends != null) {
			for (Iterator<String> keys = friends.keys(); keys.hasNext();) {
				JSONObject u = friends.optJSONObject(keys.next());
				if (u != null) {
					users.add(new User(u));
				}
			}
		}
	}

	public List<Response> getResponses() {
		return responses;
	}

	public int getResponseCount() {
		return responses.size();
	}

	public void removeResponseById(long id) {
		for (Iterator<Response> it = responses.iterator(); it.hasNext();) {
			if (it.next().getId() == id) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Appends a response just written and makes its author known for the name and avatar.
	 */
	public void addResponse(Response response, UserInfo author) {
		responses.add(response);
		if (getUser(author.getId()) == null) {
			users.add(author.convertToUser());
		}
	}

	private User getUser(long uid) {
		for (User u : users) {
			if (u.getId() == uid) {
				return u;
			}
		}
		return null;
	}

	public String getUserNickName(long uid) {
		User u = getUser(uid);
		return u == null ? null : u.getNickName();
	}

	/** Display name, or the nick name when there is none. */
	public String getUserName(long uid) {
		User u = getUser(uid);
		return u == null ? null : u.getUserName();
	}

	public String getProfileImgUrl(long uid) {
		User u = getUser(uid);
		return u == null ? null : u.getProfileImgUrl();
	}
}
