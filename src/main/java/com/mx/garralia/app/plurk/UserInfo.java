/*
 * Parses a user record from JSON with the same per-key try blocks as User and keeps extra fields
 * such as uid, recruited and relationship. It computes the medium and big avatar URLs the same way
 * User does. karma is boxed, so when it is absent it stays null, which User's copy constructor
 * turns into 0. convertToUser produces a User that carries the medium URL but not the big one, and
 * toJSONObject writes the parsed fields back without the URLs.
 */
package com.mx.garralia.app.plurk;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private boolean email_confirmed;
	private long uid;
	private String location;
	private int recruited;
	private String date_of_birth;
	/**
	 * Defaults to -1, so when the avatar key is missing and has_profile_image is 1, neither image
	 * branch matches and both URLs stay null.
	 */
	private int avatar = -1;
	private long id;
	private String nick_name;
	private String relationship;
	/**
	 * Stays null when the key is absent or not numeric.
	 */
	private Double karma;
	private String display_name;
	private String timezone;
	private int gender;
	private boolean is_premium;
	private int has_profile_image;
	private String full_name;
	private String mProfileImgUrl;
	private String mProfileBigImgUrl;
	private final static String IMG_BASE_RUL = "http://avatars.plurk.com/";

	public UserInfo(JSONObject j) {
		try {
			email_confirmed = j.getBoolean("email_confirmed");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			uid = j.getLong("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			location = j.getString("location");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			recruited = j.getInt("recruited");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			date_of_birth = j.getString("date_of_birth");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			avatar = j.getInt("avatar");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			id = j.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			nick_name = j.getString("nick_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			relationship = j.getString("relationship");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			karma = j.getDouble("karma");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			display_name = j.getString("display_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			timezone = j.getString("timezone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			gender = j.getInt("gender");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			is_premium = j.getBoolean("is_premium");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			has_profile_image = j.getInt("has_profile_image");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			full_name = j.getString("full_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Example: has_profile_image 0 selects the static default images whatever avatar holds,
		// while has_profile_image 1 with avatar 0 gives id-medium.gif and id-big.jpg under the
		// base.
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
	}

	public boolean getEmailConfirmed() {
		return this.email_confirmed;
	}

	public long getUid() {
		return this.uid;
	}

	public String getLocation() {
		return this.location;
	}

	public int getRecruited() {
		return this.recruited;
	}

	public String getDateOfBirth() {
		return this.date_of_birth;
	}

	public int getAvatar() {
		return this.avatar;
	}

	public long getId() {
		return this.id;
	}

	public String getNickName() {
		return this.nick_name;
	}

	public String getRelationship() {
		return this.relationship;
	}

	public Double getKarma() {
		return this.karma;
	}

	public String getDisplayName() {
		return this.display_name;
	}

	public String getUserName() {
		String ret = this.display_name;
		// Same fallback as User.getUserName: nick_name replaces a null, empty or literal null
		// display name.
		if (null == this.display_name || this.display_name.equals("")
				|| this.display_name.equals("null"))
			ret = this.nick_name;
		return ret;
	}

	public String getTimezone() {
		return this.timezone;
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

	public String getFullName() {
		return this.full_name;
	}

	public String getProfileImgUrl() {
		return this.mProfileImgUrl;
	}

	public String getProfileBigImgUrl() {
		return this.mProfileBigImgUrl;
	}

	/**
	 * Replaces only the medium URL; the big URL keeps the value computed at parse time.
	 */
	public void setProfileImgUrl(String url) {
		mProfileImgUrl = url;
	}

	public JSONObject toJSONObject() {
		JSONObject user = new JSONObject();
		try {
			user.put("uid", this.uid);
			user.put("id", this.id);
			user.put("recruited", this.recruited);
			user.put("email_confirmed", this.email_confirmed);
			user.put("nick_name", this.nick_name);
			user.put("relationship", this.relationship);
			// A null karma makes put remove the key, so the output then has no karma entry.
			user.put("karma", this.karma);
			user.put("display_name", this.display_name);
			user.put("timezone", this.timezone);
			user.put("location", this.location);
			user.put("date_of_birth", this.date_of_birth);
			user.put("gender", this.gender);
			user.put("is_premium", this.is_premium);
			user.put("has_profile_image", this.has_profile_image);
			user.put("avatar", this.avatar);
			user.put("full_name", this.full_name);

		} catch (JSONException e) {
			// A failing put skips every key after it.
			e.printStackTrace();
		}
		return user;
	}

	public User convertToUser() {
		// Builds a new User; its UserInfo constructor decides which fields carry over.
		return new User(this);
	}

}
