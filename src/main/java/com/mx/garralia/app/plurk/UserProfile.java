/*
 * Parses a profile response: the nested user_info object becomes a UserInfo, the relationship
 * counters and flags are read, and the plurks array becomes Plurk objects. Each part is read in
 * its own try block, so a missing part keeps its default and the rest is still read. toUserPlurks
 * packages the plurks with a one-element user list built from the parsed UserInfo.
 */
package com.mx.garralia.app.plurk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	private UserInfo mUserInfo;
	private List<Plurk> mPlurks;
	private int friends_count;
	private int fans_count;
	private boolean are_friends;
	private String privacy;
	private boolean is_following;
	private boolean is_fan;
	private boolean has_read_permission;

	public UserProfile(JSONObject jo) {
		// Created first, so getPlurks returns a list that is empty when the plurks array is
		// absent.
		mPlurks = new ArrayList<Plurk>();
		try {
			JSONObject j = jo.getJSONObject("user_info");
			mUserInfo = new UserInfo(j);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			friends_count = jo.getInt("friends_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			fans_count = jo.getInt("fans_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			are_friends = jo.getBoolean("are_friends");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			has_read_permission = jo.getBoolean("has_read_permission");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			is_following = jo.getBoolean("is_following");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			is_fan = jo.getBoolean("is_fan");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			privacy = jo.getString("privacy");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONArray ja = jo.getJSONArray("plurks");
			Plurk plurk = null;
			// An exception partway through the array stops the loop but keeps the plurks already
			// added.
			for (int i = 0; i < ja.length(); i++) {
				plurk = new Plurk(ja.getJSONObject(i));
				mPlurks.add(plurk);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public UserProfile(UserInfo user) {

	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	public List<Plurk> getPlurks() {
		return mPlurks;
	}

	public int getFriendsCount() {
		return friends_count;
	}

	public int getFansCount() {
		return fans_count;
	}

	public boolean getAreFriends() {
		return are_friends;
	}

	public String getPrivacy() {
		return privacy;
	}

	public boolean isFollowing() {
		return is_following;
	}

	public boolean isFan() {
		return is_fan;
	}

	public boolean hasReadPermission() {
		return has_read_permission;
	}

	/**
	 * Needs user_info to have parsed, since the single User is built from mUserInfo.
	 */
	public Plurks toUserPlurks() {
		Plurks ret;
		List<User> userlist = new ArrayList<User>();
		userlist.add(new User(mUserInfo));
		ret = new Plurks(mPlurks, userlist);
		return ret;
	}
}
