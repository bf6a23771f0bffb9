/*
 * Parses one entry of a friends, fans or followings list: the settings and following flags, a
 * UserInfo from the same JSON object, and, for FRIENDS only, the following_tl and following_im
 * integers, which stay 0 for the other types.
 */
package com.mx.garralia.app.plurk;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRelationship {
	private UserInfo userInfo;
	private boolean following;
	private boolean settings;
	private int following_tl;
	private int following_im;

	public enum UserType {
		FRIENDS, FANS, FOLLOWINGS
	}

	public UserRelationship(JSONObject jo, UserType type) {
		try {
			settings = jo.getBoolean("settings");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			following = jo.getBoolean("following");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			userInfo = new UserInfo(jo);
			switch (type) {
			case FRIENDS:
				// Shares a try block with the UserInfo creation, so a missing following_tl also
				// skips following_im.
				following_tl = jo.getInt("following_tl");
				following_im = jo.getInt("following_im");
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public boolean getFollowing() {
		return following;
	}

	public boolean getSettings() {
		return settings;
	}

	public int getFollowingTl() {
		return following_tl;
	}

	public int getFollowingIm() {
		return following_im;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}
}
