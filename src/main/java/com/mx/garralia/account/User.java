/*
 * Plain holder for one account record: eleven public string fields that start empty, so unset
 * fields read as empty strings. Both constructors are package-private, so only this package can
 * create one.
 */
package com.mx.garralia.account;

public class User {

	public String _uid = "";
	public String _account = "";
	public String _password = "";
	public String _dbname = "";
	public String _maxauth = "";
	public String _nickname = "";
	public String _avatarurl = "";
	public String _updatetime = "";
	public String _point = "";
	public String _grade = "";
	public String _onlinetime = "";

	User() {

	}

	/**
	 * Arguments fill fields in order, so passportpoint goes into _point, point into _grade and
	 * iconpath into _avatarurl.
	 */
	User(String uid, String username, String password, String dbname,
			String maxauth, String nickname, String iconpath,
			String updatetime, String passportpoint, String point,
			String onlinetime) {
		_uid = uid;
		_account = username;
		_password = password;
		_dbname = dbname;
		_maxauth = maxauth;
		_nickname = nickname;
		_avatarurl = iconpath;
		_updatetime = updatetime;
		_point = passportpoint;
		_grade = point;
		_onlinetime = onlinetime;
	}
}
