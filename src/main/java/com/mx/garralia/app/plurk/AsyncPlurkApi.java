/*
 * Runs the blocking PlurkApi calls away from the caller's thread and hands each result back
 * through an Android Handler. Most public methods build an anonymous MxAsyncTaskRequest from the
 * caller's Handler and callbackMsgType, pass it to the shared MxTaskManager, and make their
 * backend call, or a loop of paged calls, inside doTaskInBackground. The reply code is usually a
 * fixed Constant.MSG value chosen per method rather than callbackMsgType, and some codes are
 * shared between methods, so a receiver may need to check the payload type. Payloads are plain
 * results, Bundles that echo the request's ids, or "<boolean>,<id>" strings. Every task reaches
 * PlurkApi through the Context held by the one AsyncPlurkApi instance.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.jplurk.CommentBy;
import com.google.jplurk.DateTime;
import com.google.jplurk.Lang;
import com.google.jplurk.PlurkNotifier;
import com.google.jplurk.Qualifier;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor leaves getInstance as the only way to obtain an instance.
 */
public class AsyncPlurkApi {

	/**
	 * Context handed to every PlurkApi.getInstance call and to PlurkUtils.login; it is the one
	 * given to the first getInstance call.
	 */
	private Context mContext;

	private AsyncPlurkApi(Context context) {
		mContext = context;
	}

	private static AsyncPlurkApi _instance = null;

	/**
	 * Creates the instance lazily on the first call; later calls return that instance and ignore
	 * their context argument, so the first caller's Context is the one all tasks use.
	 */
	public static AsyncPlurkApi getInstance(Context context) {
		if (_instance == null)
			_instance = new AsyncPlurkApi(context);
		return _instance;
	}

	/**
	 * Replies with code Constant.MSG.LOGIN and a String, while the credential login below uses the same code
	 * with a UserInfo.
	 */
	public void login(Handler cbHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(cbHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// The String returned by PlurkUtils.login is sent as the payload.
						String url = PlurkUtils.login(mContext);
						sendMessage(Constant.MSG.LOGIN, url);
					}
				});
	}
	
	public void getResponsesById(final String pid, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					
					@Override
					protected void doTaskInBackground() {
						// Sends the Responses for plurk pid under GET_RESPONSES, whatever
						// callbackMsgType was given.
						Responses resp = PlurkApi.getInstance(mContext).getResponse(pid);
						sendMessage(Constant.MSG.GET_RESPONSES, resp);
					}
				});
	}

	/**
	 * Credential variant; a receiver handling Constant.MSG.LOGIN has to check whether obj is a
	 * String or a UserInfo to tell the two login calls apart.
	 */
	public void login(final String uname, final String pwd,
			Handler cbHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(cbHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						UserInfo ret = PlurkApi.getInstance(mContext).login(uname,
								pwd);
						sendMessage(Constant.MSG.LOGIN, ret);
					}
				});
	}

	/**
	 * The thumbnail is read only when the response text contains "http:". Otherwise, or when the
	 * key is missing, null is sent under Constant.MSG.UPLOAD_PICTURE.
	 */
	public void uploadPicture(final File file, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						JSONObject ret = PlurkApi.getInstance(mContext).uploadPicture(file);
						String respText = ret.toString();
						String thumbnail = null;
						if(respText.contains("http:")) {
							try {
								// A JSONException here is only printed, so thumbnail stays null
								// and a reply is still sent.
								thumbnail = ret.getString("thumbnail");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						sendMessage(Constant.MSG.UPLOAD_PICTURE, thumbnail);
					}
				});
	}

	public void updatePicture(final File file, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Unlike uploadPicture, no JSON is inspected: the User returned by
						// PlurkApi is sent as is under UPDATE_PICTURE.
						User ret = PlurkApi.getInstance(mContext).updatePicture(file);
						sendMessage(Constant.MSG.UPDATE_PICTURE, ret);
					}
				});
	}

	/**
	 * Identical to readMore; both reply with Constant.MSG.GET_PLURKS.
	 */
	public void getPollingPlurks(final DateTime dt, final int limit,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext)
								.getPollingPlurks(dt, limit);
						sendMessage(Constant.MSG.GET_PLURKS, ret);
					}
				});
	}

	/**
	 * The three filter flags go straight to PlurkApi. The reply code GET_PLURKS is the same one
	 * used by getPollingPlurks and readMore, so the code alone does not tell a receiver which
	 * request answered.
	 */
	public void getPlurks(final DateTime offset, final int limit,
			final boolean onlyUser, final boolean onlyResponsed,
			final boolean onlyPrivate, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext).getPlurks(
								offset, limit, onlyUser, onlyResponsed,
								onlyPrivate);
						sendMessage(Constant.MSG.GET_PLURKS, ret);
					}
				});
	}

	/**
	 * Unlike most methods here, the reply code is the caller's respWhat, so callers choose which
	 * code the unread Plurks arrive under.
	 */
	public void getUnreadPlurks(final DateTime offset, final int limit, 
			Handler callbackHandler,
			int callbackMsgType, final int respWhat) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext).getUnreadPlurks(offset, limit);
						sendMessage(respWhat, ret);
					}
				});
	}

	/**
	 * Same as the overload above plus mark, which goes to PlurkApi.getUnreadPlurks unchanged;
	 * markAllAsRead calls PlurkApi with this form, passing its filter.
	 */
	public void getUnreadPlurks(final DateTime offset, final int limit, final String mark,
			Handler callbackHandler,
			int callbackMsgType, final int respWhat) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext).getUnreadPlurks(offset, limit, mark);
						sendMessage(respWhat, ret);
					}
				});
	}

	/**
	 * Adds onlyFavorite to the five-argument filter set and still replies under GET_PLURKS.
	 */
	public void getPlurks(final DateTime offset, final int limit,
			final boolean onlyUser, final boolean onlyResponsed,
			final boolean onlyPrivate, final boolean onlyFavorite,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext).getPlurks(
								offset, limit, onlyUser, onlyResponsed,
								onlyPrivate, onlyFavorite);
						sendMessage(Constant.MSG.GET_PLURKS, ret);
					}
				});
	}

	/**
	 * Home timeline is getPlurks with every filter off; for example, offset o and limit 20 become
	 * getPlurks(o, 20, false, false, false, ...).
	 */
	public void getHomePlurks(DateTime offset, int limit,
			Handler callbackHandler, int callbackMsgType) {
		getPlurks(offset, limit, false, false, false, callbackHandler,
				callbackMsgType);
	}

	/**
	 * Same request as getPlurks; only the reply code Constant.MSG.GET_MORE_PLURKS differs, so a receiver can tell the
	 * two apart.
	 */
	public void getMorePlurks(final DateTime offset, final int limit,
			final boolean onlyUser, final boolean onlyResponsed,
			final boolean onlyPrivate, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext).getPlurks(
								offset, limit, onlyUser, onlyResponsed,
								onlyPrivate);
						sendMessage(Constant.MSG.GET_MORE_PLURKS,
								ret);
					}
				});
	}

	/**
	 * Same as getHomePlurks, except that it goes through getMorePlurks, so the reply arrives under
	 * GET_MORE_PLURKS.
	 */
	public void getHomeMorePlurks(DateTime offset, int limit,
			Handler callbackHandler, int callbackMsgType) {
		getMorePlurks(offset, limit, false, false, false, callbackHandler,
				callbackMsgType);
	}

	/**
	 * Six-flag form of getMorePlurks; it matches the six-flag getPlurks except for the reply code.
	 */
	public void getMorePlurks(final DateTime offset, final int limit,
			final boolean onlyUser, final boolean onlyResponsed,
			final boolean onlyPrivate, final boolean onlyFavorite,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext).getPlurks(
								offset, limit, onlyUser, onlyResponsed,
								onlyPrivate, onlyFavorite);
						sendMessage(Constant.MSG.GET_MORE_PLURKS,
								ret);
					}
				});
	}

	public void readMore(final DateTime dt, final int limit,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurks ret = PlurkApi.getInstance(mContext)
								.getPollingPlurks(dt, limit);
						sendMessage(Constant.MSG.GET_PLURKS, ret);
					}
				});
	}

	/**
	 * Replies with a string that carries both the outcome and the plurk id, so the receiver knows
	 * which plurk was affected.
	 */
	public void plurkDelete(final String pid, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext)
								.plurkDelete(pid);
						// Builds the Message directly instead of calling sendMessage: what is the
						// request's taskId, arg1 is the reply code and obj is a string. For
						// example, a successful delete of pid 123 gives "true,123".
						Message newMsg = Message.obtain(mHandler, taskId);
						newMsg.arg1 = Constant.MSG.PLURK_DELETE;
						newMsg.obj = ret + "," + pid;
						// Posts the message to mHandler, the Handler given to the request's
						// constructor.
						newMsg.sendToTarget();
					}
				});
	}

	public void plurkEdit(final String plurkId, final String content,
			Qualifier field, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurk ret = PlurkApi.getInstance(mContext).plurkEdit(
								plurkId, content);
						sendMessage(Constant.MSG.PLURK_EDIT, ret);
					}
				});
	}

	public void plurkAdd(final String plurk, final Qualifier qualifier,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurk ret = PlurkApi.getInstance(mContext).plurkAdd(
								plurk, qualifier);
						sendMessage(Constant.MSG.PLURK_ADD, ret);
					}
				});
	}


	/**
	 * The full form passes limitId, commentBy and lang through to PlurkApi; both plurkAdd
	 * overloads reply under PLURK_ADD.
	 */
	public void plurkAdd(final String plurk, final Qualifier qualifier,
			final String limitId, final CommentBy commentBy, final Lang lang, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						Plurk ret = PlurkApi.getInstance(mContext).plurkAdd(
								plurk, qualifier, limitId, commentBy, lang);
						sendMessage(Constant.MSG.PLURK_ADD, ret);
					}
				});
	}

	public void responseAdd(final String pid, final String content,
			final Qualifier field, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Sends the Response created under plurk pid with the given qualifier
						// under RESPONSE_ADD.
						Response ret = PlurkApi.getInstance(mContext).responseAdd(pid, content, field);
						sendMessage(Constant.MSG.RESPONSE_ADD, ret);
					}
				});
	}

	public void getPublicProfile(final String uid, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						UserProfile ret = PlurkApi.getInstance(mContext)
								.getPublicProfile(uid);
						// Sends the UserProfile for uid under GET_PUBLIC_PROFILE.
						sendMessage(Constant.MSG.GET_PUBLIC_PROFILE, ret);
					}
				});
	}

	/**
	 * The call receives uid cast to int, but the Bundle keeps the original long so the receiver
	 * can match the user. This code Constant.MSG.BECOME_FAN is also used by getBecomeFan with a plain Boolean
	 * payload.
	 */
	public void becomeFan(final long uid, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext)
								.becomeFan((int) uid);
						Bundle b = new Bundle();
						b.putLong("uid", uid);
						b.putBoolean("success", ret);
						sendMessage(
								Constant.MSG.BECOME_FAN,
								b);

					}
				});
	}
	
	/**
	 * Makes the same backend call as setFollowing(uid, false), but replies with a bare Boolean
	 * under UNFOLLOW, so the receiver gets no uid back.
	 */
	public void unfollow(final int uid,Handler callbackHandler, int callbackMsgType){
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext).setFollowing(uid, false);
						sendMessage(
								Constant.MSG.UNFOLLOW,
								ret);
					}
				});
	}
	
	public void setFollowing(final long uid, final boolean following, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// (int) uid keeps only the low 32 bits: 3000000000 becomes -1294967296 in
						// the call, while the Bundle below still holds 3000000000.
						boolean ret = PlurkApi.getInstance(mContext).setFollowing((int) uid, following);
						// Echoing uid and the requested following flag next to success lets the
						// receiver update the matching user even when several requests are in
						// flight.
						Bundle b = new Bundle();
						b.putLong("uid", uid);
						b.putBoolean("following", following);
						b.putBoolean("success", ret);
						sendMessage(
								Constant.MSG.SET_FOLLOWING,
								b);
					}
				});
	}
	
	public void getFansByOffset(final String uid, final int offset,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						List<UserRelationship> ret = PlurkApi.getInstance(
								mContext).getFansByOffset(uid, offset);
						// The offset is passed through unchanged; one page of fans is sent under
						// GET_FANS.
						sendMessage(Constant.MSG.GET_FANS,
								ret);
					}
				});
	}

	public void getFriendsByOffset(final String uid, final int offset,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Single page of friends under GET_FRIENDS; getAllFriends walks these same
						// pages.
						List<UserRelationship> ret = PlurkApi.getInstance(
								mContext).getFriendsByOffset(uid, offset);
						sendMessage(
								Constant.MSG.GET_FRIENDS,
								ret);
					}
				});
	}

	public void getAllFriends(final String uid, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						int i = 0;
						boolean noMore = false;
						// Collects every page before replying once under Constant.MSG.GET_ALL_FRIENDS.
						List<UserRelationship> allFriends = new ArrayList<UserRelationship>();
						do {
							// Pages are read as blocks of 10, so page i starts at offset i*10.
							List<UserRelationship> ret = PlurkApi.getInstance(mContext).getFriendsByOffset(uid, i * 10);
							// Only an empty page ends the loop; a short page does not. Pages of
							// 10, 10, 3 and then 0 entries take four calls, at offsets 0, 10, 20
							// and 30, and reply with 23 friends.
							if(ret.size() > 0) {
								allFriends.addAll(ret);
								i++;
							} else {
								noMore = true;
							}
						} while (!noMore);
						sendMessage(Constant.MSG.GET_ALL_FRIENDS, allFriends);
					}
				});
	}
	
	public void getFollowingsByOffset(final String uid, final int offset,
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						List<UserRelationship> ret = PlurkApi.getInstance(
								mContext).getFollowingByOffset(offset);
						sendMessage(
								Constant.MSG.GET_FOLLOWINGS,
								ret);
					}
				});
	}

	public void getUserChannel(Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						PlurkNotifier ret = PlurkApi.getInstance(mContext)
								.getUserChannel();
						// Replies under the literal code 101 rather than a Constant.MSG entry, so
						// receivers must match that number.
						sendMessage(
								101,
								ret);
					}
				});
	}

	public void getBecomeFriend(final int friendId, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Same backend call as becomeFriend, but the reply code is BECOME_FRIEND,
						// where becomeFriend uses BECOME_FRIENDS.
						boolean ret = PlurkApi.getInstance(mContext)
								.becomeFriend(friendId);
						sendMessage(
								Constant.MSG.BECOME_FRIEND,
								ret);
					}
				});
	}

	/**
	 * Shares reply code Constant.MSG.BECOME_FAN with becomeFan, but sends a Boolean instead of a Bundle.
	 */
	public void getBecomeFan(final int friendId, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext)
								.becomeFan(friendId);
						sendMessage(
								Constant.MSG.BECOME_FAN,
								ret);
					}
				});
	}

	public void becomeFriend(final int uid, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Replies under BECOME_FRIENDS, which is a different code from the
						// BECOME_FRIEND used by getBecomeFriend.
						boolean ret = PlurkApi.getInstance(mContext)
								.becomeFriend(uid);
						sendMessage(
								Constant.MSG.BECOME_FRIENDS,
								ret);

					}
				});
	}

	public void removeAsFriend(final int uid, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Sends the Boolean result under REMOVE_AS_FRIEND with no uid, so the
						// receiver must remember which user it asked about.
						boolean ret = PlurkApi.getInstance(mContext)
								.removeAsFriend(uid);
						sendMessage(
								Constant.MSG.REMOVE_AS_FRIEND,
								ret);

					}
				});
	}

	/**
	 * Same "<boolean>,<id>" string reply as plurkDelete, with arg1 Constant.MSG.MUTE_PLURKS.
	 */
	public void mutePlurks(final String id, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext)
								.mutePlurks(id);
						Message newMsg = Message.obtain(mHandler, taskId);
						newMsg.arg1 = Constant.MSG.MUTE_PLURKS;
						newMsg.obj = ret + "," + id;
						newMsg.sendToTarget();

					}
				});
	}

	public void unmutePlurks(final String id, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext).unmutePlurks(
								id);
						// Same "<boolean>,<id>" string as mutePlurks, with arg1 set to
						// UNMUTE_PLURKS.
						Message newMsg = Message.obtain(mHandler, taskId);
						newMsg.arg1 = Constant.MSG.UNMUTE_PLURKS;
						newMsg.obj = ret + "," + id;
						newMsg.sendToTarget();

					}
				});
	}

	public void favoritePlurks(final String id, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext)
								.favoritePlurks(id);
						// Follows the same string format: for example, favoriting id 42
						// successfully gives "true,42" with arg1 FAVORITE_PLURKS.
						Message newMsg = Message.obtain(mHandler, taskId);
						newMsg.arg1 = Constant.MSG.FAVORITE_PLURKS;
						newMsg.obj = ret + "," + id;
						newMsg.sendToTarget();
					}
				});
	}

	public void unfavoritePlurks(final String id, Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext)
								.unfavoritePlurks(id);
						// Mirror of favoritePlurks, with arg1 UNFAVORITE_PLURKS.
						Message newMsg = Message.obtain(mHandler, taskId);
						newMsg.arg1 = Constant.MSG.UNFAVORITE_PLURKS;
						newMsg.obj = ret + "," + id;
						newMsg.sendToTarget();
					}
				});
	}

	public void markAsRead(final Handler callbackHandler, final int callbackMsgType, String...ids) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					@Override
					protected void doTaskInBackground() {
						// The varargs array ids is captured by the task, and a single Boolean
						// covers the whole batch.
						boolean ret = PlurkApi.getInstance(mContext).markAsRead(ids);
						sendMessage(Constant.MSG.MARK_AS_READ, ret);
					}
		});
	}
	
	public void getEmoticons(Handler callbackHandler,
			int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// Sends the PlurkEmoticons result under GET_EMOTICONS.
						PlurkEmoticons ret = PlurkApi.getInstance(mContext)
								.getEmoticons();
						sendMessage(
								Constant.MSG.GET_EMOTICONS,
								ret);
					}
				});
	}
	
	public void getCliques(Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
			new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
				protected void doTaskInBackground() {
					// The String[] of clique names sent here is the input that getClique expects.
					String[] ret = PlurkApi.getInstance(mContext).getCliques();
					sendMessage(
							Constant.MSG.GET_CLIQUES,
							ret);
				}
			});
	}
	
	/**
	 * Merges the members of every named clique into one list without repeats, matched on getId and
	 * kept in first-seen order: cliques with users {1,2} and {2,3} give [1,2,3].
	 */
	public void getClique(final String[] cliques, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
			new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
				protected void doTaskInBackground() {
					List<UserInfo> ret = new ArrayList<UserInfo>();
					// One PlurkApi.getClique call per name, in array order; an empty array yields
					// an empty list in the reply.
					for(String clique : cliques) {
						List<UserInfo> users = PlurkApi.getInstance(mContext).getClique(clique);
						for(UserInfo user : users) {
							boolean hasit = false;
							// Linear scan of the merged list for each user, so the work grows with
							// the merged size times the number of members read.
							for(UserInfo u : ret) {
								if(u.getId() == user.getId()) {
									hasit = true;
									break;
								}
							}
							if(!hasit) {
								ret.add(user);
							}
						}
					}
					sendMessage(
							Constant.MSG.GET_CLIQUE,
							ret);
				}
			});
	}
	
	public void responseDelete(final String plurkId, final String responseId, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(mContext).responseDelete(plurkId, responseId);
						Bundle b = new Bundle();
						// Long.valueOf throws NumberFormatException for a non-numeric responseId;
						// by then the delete request has already been made and sendMessage is not
						// reached.
						b.putLong("responseId", Long.valueOf(responseId));
						b.putBoolean("result", ret);
						sendMessage(
								Constant.MSG.RESPONSE_DELETE,
								b);
					}
			});
	}
	
	public void searchPlurk(final String query, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// First page of results, under SEARCH_PLURK.
						PlurkSearchResult ret = PlurkApi.getInstance(mContext)
								.searchPlurk(query);
						sendMessage(
								Constant.MSG.SEARCH_PLURK,
								ret);
					}
				});
	}
	
	/**
	 * The offset variant replies with Constant.MSG.SEARCH_PLURK_BY_OFFSET, which differs from the first-page code Constant.MSG.SEARCH_PLURK.
	 */
	public void searchPlurk(final String query, final int offset, 
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						PlurkSearchResult ret = PlurkApi.getInstance(mContext)
								.searchPlurk(query, offset);
						sendMessage(
								Constant.MSG.SEARCH_PLURK_BY_OFFSET,
								ret);
					}
				});
	}
	
	public void searchUser(final String query, Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						// First page of user results, under SEARCH_USER.
						PlurkSearchUserResult ret = PlurkApi.getInstance(mContext)
								.searchUser(query);
						sendMessage(
								Constant.MSG.SEARCH_USER,
								ret);
					}
				});
	}
	
	/**
	 * The offset variant replies with Constant.MSG.SEARCH_USER_BY_OFFSET, which differs from the first-page code Constant.MSG.SEARCH_USER.
	 */
	public void searchUser(final String query, final int offset, 
			Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						PlurkSearchUserResult ret = PlurkApi.getInstance(mContext).searchUser(query, offset);
						sendMessage(Constant.MSG.SEARCH_USER_BY_OFFSET, ret);
					}
				});
	}
	
	/**
	 * Replies with whether user id Constant.MAXTHON_ID appears among the followings.
	 */
	public void hasFollowedMaxthon(Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					protected void doTaskInBackground() {
						boolean hasFollowed = false;
						boolean noMore = false;
						int offset = 0;
						// page through the followings until the Maxthon account is found
						do {
							// Reads followings in blocks of 10, as getAllFriends does; if the
							// account is on the second page, calls are made at offsets 0 and 10
							// and the loop stops there.
							List<UserRelationship> ret = PlurkApi.getInstance(mContext).getFollowingByOffset(offset * 10);
							if(ret.size() > 0) {
								for(UserRelationship rs : ret) {
									// After a match, the rest of the page is still scanned, but
									// noMore ends the loop after this page. If no page matches,
									// the first empty page ends the loop and the reply is false.
									if(rs.getUserInfo().getId() == Constant.MAXTHON_ID) {
										hasFollowed = true;
										noMore = true;
									}
								}
								offset++;
							} else {
								noMore = true;
							}
						} while (noMore == false);
						sendMessage(Constant.MSG.HAS_FOLLOWED_MAXTHON, hasFollowed);
					}
			});
	}
	
	public void getUnreadCount(Handler callbackHandler, int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					@Override
					protected void doTaskInBackground() {
						// The int count is sent under GET_UNREAD_COUNT.
						int count = PlurkApi.getInstance(mContext).getUnreadCount();
						sendMessage(Constant.MSG.GET_UNREAD_COUNT, count);
					}
		});
	}
	
	/**
	 * Gathers the ids of every unread plurk that matches filter, marks all of them read with one
	 * call, broadcasts them on success, then replies.
	 */
	public void markAllAsRead(final Context context, final String filter, final Handler callbackHandler, final int callbackMsgType) {
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(callbackHandler, callbackMsgType) {
					@Override
					protected void doTaskInBackground() {
						// The first page is requested with an offset built from 0L; each later
						// page starts from the posted time of the previous page's last plurk.
						DateTime offset = DateTime.create(0L);
						boolean noMore = false;
						List<String> all = new ArrayList<String>();
						do {
							Plurks ret = PlurkApi.getInstance(mContext).getUnreadPlurks(offset, Constant.PLURKS_LIMIT_DEFAULT, filter);
							// A null result or an empty page ends the loop.
							if(ret != null && ret.getPlurks().size() > 0) {
								for(Plurk p : ret.getPlurks()) {
									// Ids are turned into Strings because markAsRead and the
									// broadcast both take a String array.
									all.add(p.getPlurkId()+"");
								}
								// The last plurk of the page sets the next offset, so paging
								// depends on the order in which the page is returned.
								String posted = ret.getPlurks().get(ret.getPlurks().size() - 1).getPosted();
								// new Date(String) parses the posted text and throws
								// IllegalArgumentException if it cannot be parsed, which aborts
								// the task before any plurk is marked.
								Date last = new Date(posted);
				                // The Calendar is set to GMT before DateTime.create, so the offset
				                // is built from GMT fields.
				                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				                calendar.setTime(last);
								offset = DateTime.create(calendar);
							} else {
								noMore = true;
							}
						} while (noMore == false);
						// Copies the collected ids into an array in collection order.
						String []ids = new String[all.size()];
						for(int i = 0; i < ids.length; i++) {
							ids[i] = all.get(i);
						}
						
						// One markAsRead call for every collected id; with no unread plurks it
						// receives an empty array.
						boolean ret = PlurkApi.getInstance(mContext).markAsRead(ids);
						if(ret) {
							// Only when marking succeeds are other components told, through a
							// broadcast that carries the same ids under "ids". It is sent with the
							// context argument, not with mContext.
							Intent i = new Intent("com.mx.garralia.plurk.action.MARK_AS_READ");
							i.putExtra("ids", ids);
							context.sendBroadcast(i);
						}
						
						// The reply carries only the Boolean result; the ids reach listeners
						// through the broadcast alone.
						sendMessage(Constant.MSG.MARK_ALL_AS_READ, ret);
					}
				});
	}
}
