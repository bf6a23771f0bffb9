/*
 * Wraps one PlurkClient and turns its JSON replies into the app's model objects, such as Plurk,
 * Plurks, Response and lists of UserRelationship. The single instance is built on the first
 * getInstance call and keeps that call's Context. Its client is set up with the language
 * Configuration held at that moment. Calls into the client catch PlurkException, and JSONException
 * where they parse, print the stack trace, and return null, false, 0, -1 or an empty list instead
 * of throwing. Most action calls report success by searching the reply text for success_text.
 * login also stores the signed-in user in Constant.OWN_INFO.
 */
package com.mx.garralia.app.plurk;

import static com.mx.utils.FileUtils.closeQuietly;

import android.content.Context;

import com.google.jplurk.CommentBy;
import com.google.jplurk.DateTime;
import com.google.jplurk.ISettings;
import com.google.jplurk.Lang;
import com.google.jplurk.PlurkClient;
import com.google.jplurk.PlurkNotifier;
import com.google.jplurk.Qualifier;
import com.google.jplurk.exception.PlurkException;
import com.mx.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlurkApi {
    private static final String LOGTAG="PlurkApi";
	/**
	 * Set once by getInstance; any Context passed on later calls is ignored.
	 */
	private static PlurkApi _instance = null;
	private PlurkClient mClient;
	private Context mContext;
	
	private PlurkApi(Context c) {
		mContext = c;
		// The language is read from Configuration only here, when the instance is built.
		ISettings settings = new ISettings.Simple("YOUR_PLURK_API_KEY", Configuration.getInstance(c).getLang());
		mClient = new PlurkClient(settings);
	}
	
	public static PlurkApi getInstance(Context c) {
		if (_instance == null) {
			_instance = new PlurkApi(c);
		}
		return _instance;
	}
	
	/**
	 * Returns null when the client throws, returns null, or the reply has no user_info object. On
	 * success the same UserInfo is also stored in Constant.OWN_INFO.
	 */
	public UserInfo login(String uname, String pwd){
		JSONObject jo;
		UserInfo ret = null;
		try {
			jo = mClient.login(uname, pwd);
			if (jo != null) {
			    Log.e(LOGTAG, "login return: " + jo.toString());
			    JSONObject user = jo.getJSONObject("user_info");
				ret = new UserInfo(user);
				Constant.OWN_INFO = ret;
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
            e.printStackTrace();
        }
		return ret;
	}
	
	/**
	 * Logs in again with the user name and password saved in Configuration. Returns that user's
	 * uid, or -1 when login returns null.
	 */
	public long loginSuccess() {
		long ret = -1;
		String n = Configuration.getInstance(mContext).getUserName();
		String p = Configuration.getInstance(mContext).getPwd();
		UserInfo user = login(n, p);
		if (user != null) {
			ret = user.getUid();	
		}
		return ret;				
	}
	
	/**
	 * Unlike getPollingPlurks, returns an empty list rather than null when the client fails or
	 * returns nothing, so callers can loop over it directly.
	 */
	public List<Plurk> getPollingPlurkList(DateTime dt, int limit) {
		JSONObject jo;
		List<Plurk> ret = new ArrayList<Plurk>();
		try {
			jo = mClient.getPollingPlurks(dt, limit);
			if (jo != null) {
				Log.i(LOGTAG, "getPlurks: " + jo.toString());
				ret = PlurkJSONParser.getPlurksFromJSON(jo);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Sends the same request as getPollingPlurkList but wraps the whole reply in Plurks; returns
	 * null on failure or a null reply.
	 */
	public Plurks getPollingPlurks(DateTime dt, int limit) {
		JSONObject jo;
		Plurks ret = null;
		try {
			jo = mClient.getPollingPlurks(dt, limit);
			if (jo != null) {
				Log.i(LOGTAG, "getPlurks: " + jo.toString());
				ret = new Plurks(jo);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Any reply is turned into a Plurk, even one without plurk keys; missing fields keep their
	 * defaults. null comes back only when the client throws.
	 */
	public Plurk plurkAdd(String plurk, Qualifier q) {
		JSONObject jo;
		Plurk ret = null;
		try {
			jo = mClient.plurkAdd(plurk, q);				
			ret = new Plurk(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	/**
	 * limited_to, commentBy and lang go straight to the client. The result follows the same rules
	 * as the two-argument form.
	 */
	public Plurk plurkAdd(String plurk, Qualifier q, String limited_to, CommentBy commentBy, Lang lang) {			
		JSONObject jo;
		Plurk ret = null;
		try {
			jo = mClient.plurkAdd(plurk, q, limited_to, commentBy, lang);			
			ret = new Plurk(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	/**
	 * A null reply, or one whose text contains error_text anywhere, gives null instead of a User.
	 */
	public User updatePicture(File file) {
		JSONObject jo;
		User ret = null;
		try {
			jo = mClient.updatePicture(file);	
			if (jo != null && !jo.toString().contains("error_text")) {
			    ret = new User(jo);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the client's raw reply without parsing it, or null if the client throws.
	 */
	public JSONObject uploadPicture(File file) {
		JSONObject ret = null;
		try {
			ret = mClient.uploadPicture(file);			
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean plurkDelete(String id) {
		JSONObject jo = null;
		boolean ret = false;
		try {
			jo = mClient.plurkDelete(id);			
			// The value is not used. getString only proves the key exists; if success_text is
			// absent it throws JSONException and the result stays false.
			jo.getString("success_text");
			ret = true;
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	public Plurk plurkEdit(String plurkId, String content) {
		Plurk ret = null;
		try {
			JSONObject jo = mClient.plurkEdit(plurkId, content);
			ret = new Plurk(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Plurks getPlurks(DateTime offset, int limit, boolean onlyUser,
			boolean onlyResponsed, boolean onlyPrivate) {
		Plurks ret = null;
		try {
			JSONObject jo = mClient.getPlurks(offset, limit, onlyUser,
					onlyResponsed, onlyPrivate);
			ret = new Plurks(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Plurks getUnreadPlurks(DateTime offset, int limit) {
		Plurks ret = null;
		try {
			JSONObject jo = mClient.getUnreadPlurks(offset, limit);
			ret = new Plurks(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public Plurks getUnreadPlurks(DateTime offset, int limit, String filter) {
		Plurks ret = null;
		try {
			JSONObject jo = mClient.getUnreadPlurks(offset, limit, filter);
			ret = new Plurks(jo);
        } catch (PlurkException e) {
            e.printStackTrace();
        }
		return ret;
	}
	
	/**
	 * Reads the all count from the polling reply. 0 can mean either nothing unread or a failed
	 * request, because both return the starting value.
	 */
	public int getUnreadCount() {
		int ret = 0;
		try {
			JSONObject jo = mClient.getPollingUnreadCount();
			if (jo != null) {
			    ret = jo.getInt("all");
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
            e.printStackTrace();
        }
		return ret;
	}
	
	/**
	 * Adds the onlyFavorite filter; the other flags reach the client unchanged.
	 */
	public Plurks getPlurks(DateTime offset, int limit, 
			boolean onlyUser,
			boolean onlyResponded, 
			boolean onlyPrivate, 
			boolean onlyFavorite) {
		Plurks ret = null;
		try {
			JSONObject jo = mClient.getPlurks(offset, limit, onlyUser, onlyResponded, onlyPrivate, onlyFavorite);
			ret = new Plurks(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Treats /sdcard/emoticons.json as a cache. If the file exists, its content is parsed and
	 * returned with no network call. If reading or parsing fails, the method falls through,
	 * fetches the emoticons from the server, and overwrites the file with the new reply before
	 * parsing it. A failed write still returns the fetched emoticons; null comes back only when
	 * the client throws.
	 */
	public PlurkEmoticons getEmoticons() {
		JSONObject jo;
		PlurkEmoticons ret = null;
		File f = new File("/sdcard/emoticons.json");
		if (f.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				// The buffer is sized by available() so the file is read in one call. It is
				// decoded with the platform default charset.
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				String str = new String(buffer);
				JSONObject j = new JSONObject(str);
				ret = new PlurkEmoticons(j);
				// The return happens inside try, and the finally block still closes the stream.
				return ret;
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			} finally {
				closeQuietly(in);
			}
		}
		try {
			jo = mClient.getEmoticons();
			File file = new File("/sdcard/emoticons.json");
			FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(file);
				// getBytes uses the default charset, matching the new String(buffer) decode used
				// when reading the file back.
				fo.write(jo.toString().getBytes());
				fo.flush();
				fo.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the stream when write or flush throws before the explicit close above is
				// reached.
				closeQuietly(fo);
			}
			ret = new PlurkEmoticons(jo);			
		} catch (PlurkException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	/**
	 * The reply is wrapped in Responses as it is; null comes back only when the client throws.
	 */
	public Responses getResponse(String pid) {
		JSONObject jo;
		Responses ret = null;
		try {
			jo = mClient.responseGet(pid);
			ret = new Responses(jo);
		} catch (PlurkException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	public Response responseAdd(String pid, String content, Qualifier qualifier) {
		JSONObject jo;
		Response ret = null;
		try {
			jo = mClient.responseAdd(pid, content, qualifier);
			// A reply is kept unless it both contains error_text and is at most 40 characters
			// long. For example, a 30-character reply with error_text gives null, while a
			// 60-character one is parsed even though it contains error_text.
			if (!jo.toString().contains("error_text") || jo.toString().length() > 40) {
			    ret = new Response(jo);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	public UserProfile getPublicProfile(String uid) {
	    JSONObject jo;
        UserProfile ret = null;
        try {
            jo = mClient.getPublicProfile(uid);
            // Before parsing, the raw reply text is saved under the key response in the private
            // preferences file test, replacing the previous value.
            mContext.getSharedPreferences("test", Context.MODE_PRIVATE).edit().putString("response", jo.toString()).commit();
            ret = new UserProfile(jo);
        } catch (PlurkException e) {
            e.printStackTrace();
        }
		return ret;
	}
	
	/**
	 * Returns true only if the reply text contains success_text.
	 */
	public boolean setFollowing(int uid, boolean following) {
		JSONObject jo;
		boolean ret = false;
		try {
			jo = mClient.setFollowing(uid, following);
			if (jo.toString().contains("success_text")) {
				ret = true;
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Each element becomes a UserRelationship tagged FANS. If an element is not an object, the
	 * JSONException leaves ret as the partly filled list; ret is null only when the client throws.
	 */
	public List<UserRelationship> getFansByOffset(String uid, int offset) {
		JSONArray ja;
		List<UserRelationship> ret = null;
		try {
			ja = mClient.getFansByOffset(uid, offset);
			ret = new ArrayList<UserRelationship>();
			for (int i = 0; i < ja.length(); i++) {
				UserRelationship user = new UserRelationship(ja.getJSONObject(i), UserRelationship.UserType.FANS);
				ret.add(user);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Works like getFansByOffset, but tags each entry FRIENDS.
	 */
	public List<UserRelationship> getFriendsByOffset(String uid, int offset) {
		JSONArray ja;
		List<UserRelationship> ret = null;
		try {
			ja = mClient.getFriendsByOffset(uid, offset);
			ret = new ArrayList<UserRelationship>();
			for (int i = 0; i < ja.length(); i++) {
				UserRelationship user = new UserRelationship(ja.getJSONObject(i), UserRelationship.UserType.FRIENDS);
				ret.add(user);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Takes no user id and tags entries FOLLOWINGS; the same partial-list rule applies.
	 */
	public List<UserRelationship> getFollowingByOffset(int offset) {
		JSONArray ja;
		List<UserRelationship> ret = null;
		try {
			ja = mClient.getFollowingByOffset(offset);
			ret = new ArrayList<UserRelationship>();
			for (int i = 0; i < ja.length(); i++) {
				UserRelationship user = new UserRelationship(ja.getJSONObject(i), UserRelationship.UserType.FOLLOWINGS);
				ret.add(user);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the client's notifier, or null if getUserChannel throws.
	 */
	public PlurkNotifier getUserChannel() {
		PlurkNotifier ret;
		try {
			ret = mClient.getUserChannel();			
		} catch (PlurkException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	/**
	 * becomeFriend, removeAsFriend and becomeFan each judge success by searching the reply text
	 * for success_text.
	 */
	public boolean becomeFriend(int friendId) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.becomeFriend(friendId);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean removeAsFriend(int friendId) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.removeAsFriend(friendId);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean becomeFan(int fanId) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.becomeFan(fanId);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * All ids go to the client in one request, and success is reported for the whole batch, not
	 * for each id. unmutePlurks, favoritePlurks, unfavoritePlurks and markAsRead follow the same
	 * pattern.
	 */
	public boolean mutePlurks(String...ids) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.mutePlurks(ids);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean unmutePlurks(String...ids) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.unmutePlurks(ids);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean favoritePlurks(String... ids) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.favoritePlurks(ids);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean unfavoritePlurks(String... ids) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.unfavoritePlurks(ids);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean markAsRead(String... ids) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.markAsRead(ids);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Names are read by index. If reading one throws JSONException, the array is returned with the
	 * later slots still null.
	 */
	public String[] getCliques() {
		String[] ret = null;
		try {
			JSONArray jo = mClient.getCliques();
			ret = new String[jo.length()];
			for (int i = 0; i < jo.length(); i++) {
				ret[i] = jo.getString(i);
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * An empty clique gives an empty list. null comes back only when the client throws before the
	 * list is created.
	 */
	public List<UserInfo> getClique(String clique) {
		List<UserInfo> ret = null;
		try {
			JSONArray jo = mClient.getClique(clique);
			ret = new ArrayList<UserInfo>();
			for (int i = 0; i < jo.length(); i++) {
				ret.add(new UserInfo(jo.getJSONObject(i)));
			}
		} catch (PlurkException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Needs both the plurk id and the response id; success is again judged by success_text in the
	 * reply.
	 */
	public boolean responseDelete(String plurkId, String responseId) {
		boolean ret = false;
		try {
			JSONObject jo = mClient.responseDelete(plurkId, responseId);
			ret = jo.toString().contains("success_text");
		} catch (PlurkException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public PlurkSearchResult searchPlurk(String query) {
	    PlurkSearchResult ret = null;
	    try {
            JSONObject jo = mClient.searchPlurk(query);
            ret = new PlurkSearchResult(jo);
        } catch (PlurkException e) {
            e.printStackTrace();
        }
        return ret;
    }
	
	/**
	 * Passes an offset so later pages of the same query can be fetched; the result is null only
	 * when the client throws.
	 */
	public PlurkSearchResult searchPlurk(String query, int offset) {
	    PlurkSearchResult ret = null;
        try {
            JSONObject jo = mClient.searchPlurk(query, offset);
            ret = new PlurkSearchResult(jo);
        } catch (PlurkException e) {
            e.printStackTrace();
        }
        return ret;
    }
	
	public PlurkSearchUserResult searchUser(String query) {
	    PlurkSearchUserResult ret = null;
	    try {
            JSONObject jo = mClient.searchUser(query);
            ret = new PlurkSearchUserResult(jo);
        } catch (PlurkException e) {
            e.printStackTrace();
        }
        return ret;
    }
	
	/**
	 * Paged form of searchUser, with the same null-on-failure rule.
	 */
	public PlurkSearchUserResult searchUser(String query, int offset) {
        PlurkSearchUserResult ret = null;
        try {
            JSONObject jo = mClient.searchUser(query, offset);
            ret = new PlurkSearchUserResult(jo);
        } catch (PlurkException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
