package com.mx.garralia.app.plurk;

import org.json.JSONObject;

/**
 * One response to a plurk, parsed from a JSON object. A missing key leaves its field at the
 * Java default.
 */
public class Response {
	private long id;
	private long user_id;
	private long plurk_id;
	private String content;
	private String qualifier;
	private String posted;

	public Response(JSONObject jo) {
		id = jo.optLong("id");
		user_id = jo.optLong("user_id");
		plurk_id = jo.optLong("plurk_id");
		content = jo.optString("content", null);
		qualifier = jo.optString("qualifier", null);
		posted = jo.optString("posted", null);
	}

	public long getId() {
		return id;
	}

	public long getUserId() {
		return user_id;
	}

	public long getPlurkId() {
		return plurk_id;
	}

	public String getContent() {
		return content;
	}

	public String getQualifier() {
		return qualifier;
	}

	public String getPosted() {
		return posted;
	}
}
