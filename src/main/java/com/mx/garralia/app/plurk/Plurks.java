/*
 * Holds a timeline: an ordered list of plurks plus the users who own them, read from or written
 * back to JSON under the "plurks" and "plurk_users" keys. The merge methods add another set's
 * plurks at the end or the start, and add only users whose id is not yet present. Lookups scan the
 * lists linearly by plurk id or user id. The adapter and the mark-as-read task read and change the
 * same Plurk objects held here.
 */
package com.mx.garralia.app.plurk;

import com.mx.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plurks {
	private static final String LOGTAG = "Plurks";
	private List<Plurk> plurks;
	private List<User> plurk_users;

	public Plurks(List<Plurk> plurks, List<User> plurk_users) {
		this.plurks = plurks;
		this.plurk_users = plurk_users;
	}

	/**
	 * Users are taken only for owners of parsed plurks and are looked up in "plurk_users" by the
	 * owner id as a string; a missing entry is skipped for that plurk alone.
	 */
	public Plurks(JSONObject jo) {
		plurks = new ArrayList<Plurk>();
		plurk_users = new ArrayList<User>();

		try {
			JSONArray ja = jo.getJSONArray("plurks");
			// A bad entry stops this loop, and the plurks parsed before it are kept.
			for (int i = 0; i < ja.length(); i++) {
				Log.i(LOGTAG, "plurk " + i + ": "
						+ ja.getJSONObject(i).toString());
				plurks.add(new Plurk(ja.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject users = jo.getJSONObject("plurk_users");
			if (plurks != null) {
				for (Plurk p : plurks) {
					boolean hasit = false;
					if (plurk_users != null) {
						for (User u : plurk_users) {
							if (p.getOwnerId() == u.getId()) {
								hasit = true;
							}
						}
						if (!hasit) {
							try {
								JSONObject j = users.getJSONObject(""
										+ p.getOwnerId());
								plurk_users.add(new User(j));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Plurk> getPlurks() {
		return plurks;
	}

	public List<User> getPlurkUsers() {
		return plurk_users;
	}

	/**
	 * When several users match, the last one wins, because the loop does not stop early.
	 */
	public String getUserNickName(long uid) {
		String ret = null;
		for (User u : plurk_users) {
			if (u.getId() == uid) {
				ret = u.getNickName();
			}
		}
		return ret;
	}

	public String getDisplayName(long uid) {
		String ret = null;
		for (User u : plurk_users) {
			if (u.getId() == uid) {
				ret = u.getDisplayName();
			}
		}
		return ret;
	}

	public String getUserName(long uid) {
		String ret = null;
		for (User u : plurk_users) {
			if (u.getId() == uid) {
				ret = u.getDisplayName();
				// Fall back to the nick name when no display name is set
				if( ret == null || ret.equals("")||ret.equals("null")){
					ret = u.getNickName();
				}
					
			}
		}
		return ret;
	}

	public String getProfileImgUrl(long uid) {
		String ret = null;
		for (User u : plurk_users) {
			if (u.getId() == uid) {
				ret = u.getProfileImgUrl();
			}
		}
		return ret;
	}

	/**
	 * Plurks already present by id are skipped. When this list is empty, everything is copied
	 * without checks, so duplicates inside p are kept.
	 */
	public void addPlurks(Plurks p) {
		if (plurks.size() == 0) {
			for (Plurk pl : p.getPlurks()) {
				plurks.add(pl);
			}
		} else {
			for (Plurk pl : p.getPlurks()) {
				boolean hasit = false;
				for (Plurk pk : plurks) {
					if (pk.getPlurkId() == pl.getPlurkId()) {
						hasit = true;
						break;
					}
				}
				if (!hasit) {
					plurks.add(pl);
				}
			}
		}

		if (plurk_users.size() == 0) {
			for (User user : p.getPlurkUsers()) {
				plurk_users.add(user);
			}
		} else {
			for (User user : p.getPlurkUsers()) {
				boolean hasit = false;
				for (User u : plurk_users) {
					if (u.getId() == user.getId()) {
						hasit = true;
						break;
					}
				}
				if (!hasit) {
					plurk_users.add(user);
				}
			}
		}
	}

	/**
	 * Walking p backwards while inserting at index 0 keeps p's order: existing [C] plus [A,B]
	 * becomes [B,C] and then [A,B,C]. Unlike addPlurks, no id check is made here.
	 */
	public void addNewPlurksOnStrat(Plurks p) {
		for (int i = p.getPlurks().size() - 1; i >= 0; i--) {
			plurks.add(0, p.getPlurks().get(i));
		}
		if (plurk_users.size() == 0) {
			for (User user : p.getPlurkUsers()) {
				plurk_users.add(user);
			}
		} else {
			for (User user : p.getPlurkUsers()) {
				boolean hasit = false;
				for (User u : plurk_users) {
					if (u.getId() == user.getId()) {
						hasit = true;
						break;
					}
				}
				if (!hasit) {
					plurk_users.add(user);
				}
			}
		}
	}

	/**
	 * Appends plurks in p's order without checking plurk ids; users are merged by id as in the
	 * other merge methods.
	 */
	public void addNewPlurksAtEnd(Plurks p) {
		for (int i = 0; i < p.getPlurks().size(); i++) {
			plurks.add(p.getPlurks().get(i));
		}
		if (plurk_users.size() == 0) {
			for (User user : p.getPlurkUsers()) {
				plurk_users.add(user);
			}
		} else {
			for (User user : p.getPlurkUsers()) {
				boolean hasit = false;
				for (User u : plurk_users) {
					if (u.getId() == user.getId()) {
						hasit = true;
						break;
					}
				}
				if (!hasit) {
					plurk_users.add(user);
				}
			}
		}
	}

	public void clear() {
		plurks.clear();
		plurks = null;
		plurk_users.clear();
		plurks = null;
	}

	public void setIsUnreadById(long id, int type) {
		for (Plurk p : plurks) {
			if (p.getPlurkId() == id) {
				p.setIsUnread(type);
				break;
			}
		}
	}

	/**
	 * Returns -1 when no plurk has the id; the adapter treats 1 as unread and 2 as muted.
	 */
	public int getIsUnreadById(long id) {
		for (Plurk p : plurks) {
			if (p.getPlurkId() == id) {
				return p.getIsUnread();
			}
		}
		return -1;
	}

	public void setFavoriteById(long id, boolean favorite) {
		for (Plurk p : plurks) {
			if (p.getPlurkId() == id) {
				p.setFavorite(favorite);
				break;
			}
		}
	}

	public void deletePlurkById(long id) {
		for (int i = 0; i < plurks.size(); i++) {
			if (plurks.get(i).getPlurkId() == id) {
				plurks.remove(i);
				break;
			}
		}
	}

	public Plurk getPlurkById(long id) {
		Plurk ret = null;
		for (Plurk p : plurks) {
			if (p.getPlurkId() == id) {
				ret = p;
				break;
			}
		}
		return ret;
	}

	/**
	 * Writes users as an object keyed by id string and plurks as an array, the same shape the JSON
	 * constructor reads, though that constructor keeps only users who own a plurk.
	 */
	@Override
	public String toString() {
		String ret = null;
		JSONObject jo_plurks = new JSONObject();
		try {
			JSONObject jo_users = new JSONObject();
			for (User p_user : plurk_users) {
				jo_users.put("" + p_user.getId(), p_user.toJSONObject());
			}
			jo_plurks.put("plurk_users", jo_users);

			JSONArray ja_plurks = new JSONArray();
			for (Plurk p : plurks) {
				ja_plurks.put(p.toJSONObject());
			}
			jo_plurks.put("plurks", ja_plurks);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jo_plurks != null)
			ret = jo_plurks.toString();
		return ret;
	}

	public User getUserById(long uid) {
		User ret = null;
		for (User u : plurk_users) {
			if (uid == u.getId()) {
				ret = u;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns an empty array, not null, when nothing is unread; each id is the plurk id as a
	 * decimal string, the form markAsRead compares against.
	 */
	public String[] getUnreadPlurkIds() {

		List<String> unread = new ArrayList<String>();
		for (int i = 0; i < plurks.size(); i++) {
			if (plurks.get(i).getIsUnread() == 1) {
				unread.add("" + plurks.get(i).getPlurkId());
			}
		}
		String[] ret = new String[unread.size()];
		for (int i = 0; i < unread.size(); i++) {
			ret[i] = unread.get(i);
		}
		return ret;

	}

	/**
	 * Prepends without checking for an existing plurk with the same id.
	 */
	public void addNewPlurkOnStart(Plurk p) {
		plurks.add(0, p);
	}

	/**
	 * Keeps the first User stored for an id and ignores any later one with the same id.
	 */
	public void addUser(User user) {
		boolean hasit = false;
		for (User u : plurk_users) {
			if (u.getId() == user.getId()) {
				hasit = true;
				break;
			}
		}
		if (!hasit)
			plurk_users.add(user);
	}
}
