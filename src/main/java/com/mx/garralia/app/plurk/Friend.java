/*
 * Holds one user's profile, built either by copying every field of a UserInfo or by parsing a JSON
 * object. The JSON constructor also derives the profile image URL from has_profile_image, avatar
 * and id, while the copy constructor takes the URL UserInfo already holds. There are no setters;
 * getters return the fields as stored.
 */
package com.mx.garralia.app.plurk;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
	private static final String IMG_BASE_RUL = "http://avatars.plurk.com/";

	private boolean email_confirmed;
	private long uid;
	private int recruited;
	private String date_of_birth;
	private int avatar;
	private long id;
	private String nick_name;
	private double karma;
	private String display_name;
	private int gender;
	private boolean is_premium;
	private int has_profile_image;
	
	/**
	 * Null when has_profile_image is neither 0 nor 1, or when parsing stopped before reaching the
	 * URL step.
	 */
	private String mProfileImgUrl;

	public Friend(UserInfo userInfo) {
		this.email_confirmed = userInfo.getEmailConfirmed();
		this.id = userInfo.getId();
		this.nick_name = userInfo.getNickName();
		this.uid = userInfo.getUid();
		this.karma = userInfo.getKarma();
		this.display_name = userInfo.getDisplayName();
		this.recruited = userInfo.getRecruited();
		this.date_of_birth = userInfo.getDateOfBirth();
		this.gender = userInfo.getGender();
		this.is_premium = userInfo.getIsPremium();
		this.has_profile_image = userInfo.getHasProfileImage();
		this.avatar = userInfo.getAvatar();
		this.mProfileImgUrl = userInfo.getProfileImgUrl();
	}

	public Friend(JSONObject jo) {
		try {
			this.id = jo.getLong("id");
			this.uid = jo.getLong("uid");
			this.email_confirmed = jo.getBoolean("email_confirmed");
			this.nick_name = jo.getString("nick_name");
			this.karma = jo.getDouble("karma");
			this.display_name = jo.getString("display_name");
			// recruited and avatar have their own catch, so a missing key leaves them 0 and
			// parsing continues; any other missing key ends the outer try, keeping fields already
			// set and leaving later ones at defaults.
			try {
				this.recruited = jo.getInt("recruited");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.date_of_birth = jo.getString("date_of_birth");
			this.gender = jo.getInt("gender");
			this.is_premium = jo.getBoolean("is_premium");
			this.has_profile_image = jo.getInt("has_profile_image");
			try {
				this.avatar = jo.getInt("avatar");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Example: id 42 with avatar 0 yields the base plus "42-medium.gif", and with avatar 3
			// yields "42-medium3.gif"; a missing avatar key counts as 0 here.
			if(1 == has_profile_image && avatar == 0) {
				this.mProfileImgUrl = IMG_BASE_RUL + this.id + "-medium.gif";
			}
			else if(1 == has_profile_image && avatar != 0) {
				this.mProfileImgUrl = IMG_BASE_RUL + this.id + "-medium" 
					+ avatar + ".gif";
			}
			else if(0 == has_profile_image) {
				// Users without an uploaded image get the shared default image.
				this.mProfileImgUrl = "http://www.plurk.com/static/default_medium.gif";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean getEmailConfirmed() {
		return this.email_confirmed;
	}

	public long getUid() {
		return this.uid;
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
	
	public double getKarma() {
		return this.karma;
	}
	
	public String getDisplayName() {
		return this.display_name;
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
	
	public String getProfileImgUrl() {
		return this.mProfileImgUrl;
	}
}
