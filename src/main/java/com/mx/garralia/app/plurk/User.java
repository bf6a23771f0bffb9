/*
 * Holds one user, either parsed from a JSON object or copied from a UserInfo, and derives avatar
 * image URLs from the id, has_profile_image and avatar fields. Each JSON key is read in its own
 * try block, so a missing or mistyped key leaves only that field at its default and parsing
 * continues. getUserName prefers the display name and falls back to the nick name. toJSONObject
 * writes the fields back under the same keys.
 */
package com.mx.garralia.app.plurk;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private long id;
	private boolean email_confirmed;
	private String nick_name;
	private double karma;
	private String display_name;
	private String timezone;
	private String location;
	private String date_of_birth;
	private int gender;
	private boolean is_premium;
	private int has_profile_image;
	private int avatar;
	private String full_name;
	private boolean following;
	private String mProfileImgUrl;
	private String mProfileBigImgUrl;
	/**
	 * Prefix for computed avatar URLs; the user id and file name are appended to it.
	 */
	private final static String IMG_BASE_RUL = "http://avatars.plurk.com/";

	public User(JSONObject jo) {
		try {
			id = jo.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			email_confirmed = jo.getBoolean("email_confirmed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			nick_name = jo.getString("nick_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			karma = jo.getDouble("karma");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			display_name = jo.getString("display_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			timezone = jo.getString("timezone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			location = jo.getString("location");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			date_of_birth = jo.getString("date_of_birth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			gender = jo.getInt("gender");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			is_premium = jo.getBoolean("is_premium");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			has_profile_image = jo.getInt("has_profile_image");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			avatar = jo.getInt("avatar");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			full_name = jo.getString("full_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Depends on the flags read above, so it must come after them. Example: id 42 with
		// has_profile_image 1 and avatar 3 gives the base plus 42-medium3.gif and 42-big3.jpg,
		// while avatar 0 drops the number. Any other combination, such as has_profile_image 1 with
		// a negative avatar, leaves both URLs null.
		if (1 == has_profile_image && 0 == avatar) {
			mProfileImgUrl = IMG_BASE_RUL + id + "-medium.gif";
			mProfileBigImgUrl = IMG_BASE_RUL + id + "-big.jpg";
		} else if (1 == has_profile_image && avatar > 0) {
			mProfileImgUrl = IMG_BASE_RUL + id + "-medium" + avatar + ".gif";
			mProfileBigImgUrl = IMG_BASE_RUL + id + "-big" + avatar + ".jpg";
		} else if (0 == has_profile_image) {
			mProfileImgUrl = "http://www.plurk.com/static/default_medium.gif";
			mProfileBigImgUrl = "http://www.plurk.com/static/default_big.gif";
		}
		try {
			// Read after the URLs are built; a missing key leaves following false.
			following = jo.getBoolean("following");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only the medium image URL, so the big URL stays null and following stays false. If
	 * the UserInfo had no karma, karma is left at 0.
	 */
	public User(UserInfo userInfo) {
		// Takes the URL that UserInfo already computed; nothing is rebuilt from avatar here.
		this.id = userInfo.getId();
		this.email_confirmed = userInfo.getEmailConfirmed();
		this.nick_name = userInfo.getNickName();
		this.karma = userInfo.getKarma() != null ? userInfo.getKarma() : 0;
		this.display_name = userInfo.getDisplayName();
		this.timezone = userInfo.getTimezone();
		this.location = userInfo.getLocation();
		this.date_of_birth = userInfo.getDateOfBirth();
		this.gender = userInfo.getGender();
		this.is_premium = userInfo.getIsPremium();
		this.has_profile_image = userInfo.getHasProfileImage();
		this.avatar = userInfo.getAvatar();
		this.full_name = userInfo.getFullName();
		this.mProfileImgUrl = userInfo.getProfileImgUrl();
	}

	public long getId() {
		return this.id;
	}

	public boolean getEmailConfirmed() {
		return this.email_confirmed;
	}

	public String getNickName() {
		return this.nick_name;
	}

	public double getKarma() {
		return this.karma;
	}

	public String getDisplayName() {
		return this.display_name;
	}

	/**
	 * Falls back to nick_name when the display name is null, empty or the literal text null.
	 */
	public String getUserName() {
		String ret = this.display_name;
		if (ret == null || ret.equals("") || ret.equals("null"))
			ret = this.nick_name;
		return ret;
	}

	public String getTimezone() {
		return this.timezone;
	}

	public String getLocation() {
		return this.location;
	}

	public String getDateOfBirth() {
		return this.date_of_birth;
	}

	public int getGender() {
		return this.gender;
	}

	public boolean getIsPremium() {
		return this.is_premium;
	}

	public int getHasProfileImage() {
		return this.has_profile_image;
	}

	public int getAvatar() {
		return this.avatar;
	}

	public String getFullName() {
		return this.full_name;
	}

	public String getProfileImgUrl() {
		return mProfileImgUrl;
	}

	public String getProfileBigImgUrl() {
		return mProfileBigImgUrl;
	}

	public boolean getFollowing() {
		return following;
	}

	/**
	 * The only mutator, so callers can update the follow state after parsing.
	 */
	public void setFollowing(boolean following) {
		this.following = following;
	}

	/**
	 * Writes neither following nor the image URLs.
	 */
	public JSONObject toJSONObject() {
		JSONObject user = new JSONObject();
		// All puts share one try block, so a failing put skips the keys after it and a partly
		// filled object is returned.
		try {
			user.put("id", this.id);
			user.put("email_confirmed", this.email_confirmed);
			user.put("nick_name", this.nick_name);
			user.put("display_name", this.display_name);
			user.put("karma", this.karma);
			user.put("timezone", this.timezone);
			user.put("location", this.location);
			user.put("date_of_birth", this.date_of_birth);
			user.put("gender", this.gender);
			user.put("is_premium", this.is_premium);
			user.put("has_profile_image", this.has_profile_image);
			user.put("avatar", this.avatar);
			user.put("full_name", this.full_name);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
}
