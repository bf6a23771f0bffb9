/*
 * Holds one plurk read from a JSON object and can write it back out as JSON. The constructor reads
 * each key in its own try block. A missing or mistyped key only prints a stack trace and leaves
 * that field at its default (null, false or 0), while the other keys are still read. Afterwards
 * only the favorite flag, the unread state and the response count can be changed one by one, or
 * every field at once through setPlurkData. toJSONObject writes the same keys back, except
 * qualifier_translated.
 */
package com.mx.garralia.app.plurk;

import org.json.JSONException;
import org.json.JSONObject;

public class Plurk {
	private String qualifier;
	private String qualifier_translated;
	private boolean favorite;
	private String posted;
	private String lang;
	private String content;
	private int plurk_type;
	private String limited_to;
	private int response_count;
	private long owner_id;
	private String content_raw;
	private long user_id;
	private int favorite_count;
	/**
	 * Unread state kept as a plain int. The value 2 is what getIsMuted reports as muted, and
	 * setIsUnread overwrites it with any number.
	 */
	private int is_unread;
	private long plurk_id;
	private int responses_seen;
	private int no_comments;
	
	/**
	 * jo must not be null. A null jo makes the first getString throw NullPointerException, which
	 * the JSONException handlers do not catch.
	 */
	public Plurk(JSONObject jo) {
		try {
			qualifier = jo.getString("qualifier");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			qualifier_translated = jo.getString("qualifier_translated");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			favorite = jo.getBoolean("favorite");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			posted = jo.getString("posted");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			lang = jo.getString("lang");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			content = jo.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			plurk_type = jo.getInt("plurk_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			limited_to = jo.getString("limited_to");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When the key holds JSON null, getString yields the text "null". That text is replaced
		// with "[0]", so getLimitedTo and toJSONObject return "[0]" in that case, never "null".
		// A missing key is treated the same way.
		if (limited_to == null || limited_to.equals("null")) {
		    limited_to = "[0]";
		}
		try {
			response_count = jo.getInt("response_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// getLong also coerces a numeric string, so an id sent as text is still read. Ids are
			// long while the counters are int.
			owner_id = jo.getLong("owner_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			content_raw = jo.getString("content_raw");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			user_id = jo.getLong("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			favorite_count = jo.getInt("favorite_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			is_unread = jo.getInt("is_unread");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			plurk_id = jo.getLong("plurk_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			responses_seen = jo.getInt("responses_seen");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			no_comments = jo.getInt("no_comments");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getQualifier() {
		return qualifier;
	}

	public String getQualifierTranslated() {
		return qualifier_translated;
	}

	public boolean getFavorite() {
		return favorite;
	}
	
	public String getPosted() {
		return posted;
	}

	public String getLang() {
		return lang;
	}

	public String getContent() {
		return content;
	}

	public int getPlurkType() {
		return plurk_type;
	}

	public String getLimitedTo() {
		return limited_to;
	}

	public int getResponseCount() {
		return response_count;
	}

	public long getOwnerId() {
		return owner_id;
	}

	public String getContentRaw() {
		return content_raw;
	}

	public long getUserId() {
		return user_id;
	}

	public int getFavoriteCount() {
		return favorite_count;
	}

	public int getIsUnread() {
		return is_unread;
	}
	
	public void setIsUnread(int type) {
	    is_unread = type;
	}

	/**
	 * Muted is not stored as its own field; it is is_unread equal to 2. Setting any other value
	 * through setIsUnread also clears the muted state.
	 */
	public boolean getIsMuted() {
		return is_unread == 2;
	}

	public long getPlurkId() {
		return plurk_id;
	}

	public int getResponsesSeen() {
		return responses_seen;
	}

	public int getNoComments() {
		return no_comments;
	}
	
	/**
	 * Only the flag changes; favorite_count keeps its old value.
	 */
	public void setFavorite(boolean favorite) {
	    this.favorite = favorite;
    }
	
	/**
	 * Uses the same key names the constructor reads, so new Plurk(p.toJSONObject()) restores every
	 * field except qualifier_translated, which comes back null. org.json's put removes a key whose
	 * value is null, so null string fields are left out instead of being written as JSON null.
	 * limited_to is never null here, because the constructor replaces null and "null" with "[0]".
	 */
	public JSONObject toJSONObject() {
	    JSONObject plurk = new JSONObject();
        try {
            plurk.put("qualifier", qualifier);
            plurk.put("favorite", favorite);
            plurk.put("posted", posted);
            plurk.put("lang", lang);
            plurk.put("content", content);
            plurk.put("plurk_type", plurk_type);
            plurk.put("limited_to", limited_to);
            plurk.put("response_count", response_count);
            plurk.put("owner_id", owner_id);
            plurk.put("content_raw", content_raw);
            plurk.put("user_id", this.user_id);
            plurk.put("favorite_count", this.favorite_count);
            plurk.put("is_unread", this.is_unread);
            plurk.put("plurk_id", plurk_id);
            plurk.put("responses_seen", responses_seen);
            plurk.put("no_comments", no_comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plurk;
	}
	
	/**
	 * Copies every field from p through its getters and overwrites this object in place, so
	 * existing references to it see the new data. p must not be null.
	 */
	public void setPlurkData(Plurk p) {
	    qualifier = p.getQualifier();
	    qualifier_translated = p.getQualifierTranslated();
	    favorite = p.getFavorite();
	    posted = p.getPosted();
	    lang = p.getLang();
	    content = p.getContent();
	    plurk_type = p.getPlurkType();
	    limited_to = p.getLimitedTo();
	    response_count = p.getResponseCount();
	    owner_id = p.getOwnerId();
	    content_raw = p.getContentRaw();
	    user_id = p.getUserId();
	    favorite_count = p.getFavoriteCount();
	    is_unread = p.getIsUnread();
	    plurk_id = p.getPlurkId();
	    responses_seen = p.getResponsesSeen();
	    no_comments = p.getNoComments();
	}
	
	/**
	 * Only the total changes; responses_seen keeps its value, so the two counts can differ
	 * afterwards.
	 */
	public void setResponseCount(int count) {
	    response_count = count;
	}
}
