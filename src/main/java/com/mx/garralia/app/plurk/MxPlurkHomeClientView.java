package com.mx.garralia.app.plurk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.jplurk.DateTime;
import com.google.jplurk.PlurkNotifier;
import com.google.jplurk.Qualifier;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.MxToolBar;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;
import com.mx.garralia.CommandDef;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONObject;

public class MxPlurkHomeClientView extends MxPlurkClientView implements
		android.view.View.OnClickListener, BroadcastDispatcher.BroadcastListener {

	private static final String LOGTAG = "MxPlurkHomeClientView";
	/**
	 * Created only when doLoadUrl takes the "remote" status, so it stays null on the local path;
	 * the refresh paths check it for null before use.
	 */
	private Anim anim;
	/**
	 * Shared timeline model. It is null until initData runs, and after that the handler cases
	 * grow, prune and flag it in place. Its toString() output is what gets written to
	 * Configuration.HOME_JSON.
	 */
	private Plurks mPlurks;
	private MxListView mListView;
	private PlurksAdapter mPlurksAdapter;
	/**
	 * Joins two sections, the plurk rows followed by one loading-indicator row. Position
	 * getCount() - 1 is therefore always the indicator, which the click and context-menu listeners
	 * skip.
	 */
	private SeparatedListAdapter mAdapter;
	/**
	 * Its type is set to 0 while a load is requested, 1 after a load returns no plurks, and 2 when
	 * there is no network. Type 1 stops the scroll listener from asking for more.
	 */
	private LoadAnimAdapter mAnimAdapter;
	private PlurkNotifier mPlurkNotifier;
	/**
	 * Badge total: set by each unread-count reply and then raised by one for each channel
	 * notification.
	 */
	private int mNewCount;
	/**
	 * Result code that a GET_USER_CHANNEL message must carry in arg1 before its notifier is
	 * accepted.
	 */
	public static final int MSG_GET_USER_CHANNEL = 101;

	/**
	 * msg.what names the task that finished and arg1 holds its result code. Each case ignores a
	 * message whose arg1 does not match, so replies of the wrong kind change nothing.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Constant.Task.GET_HOME_PLURKS:
				if (Constant.MSG.GET_PLURKS == msg.arg1) {
					Plurks plurks = (Plurks) msg.obj;
					if (plurks != null) {
						// initData must run first, because it assigns mPlurks, which is still null
						// before the first timeline arrives.
						initData(plurks);
						String jsonStr = mPlurks.toString();
						FileUtils.writeJSONToFile(Configuration.HOME_JSON,
								jsonStr);
						// The signed-in timeline is up: new plurks now come in
						// through the user channel (stopped in destory).
						if (mPlurkNotifier == null)
							AsyncPlurkApi.getInstance(getContext())
									.getUserChannel(mHandler, Constant.Task.GET_USER_CHANNEL);
					}

					// Both buttons of the follow and share dialogs record a choice, so this check
					// only runs until the user has answered once.
					if (!Configuration.getInstance(getContext())
							.getChoosedFollowMaxthon()) {
						checkHasFollowedMaxthon();
					}

					// The animation is stopped even when the reply carried no plurks.
					anim.stopIndeterminateAnimation();
				}
				break;

			case Constant.Task.REFRESH_HOME_PLURKS:
				if (Constant.MSG.GET_PLURKS == msg.arg1) {
					// New plurks are prepended to the existing list. The unread badge is then
					// refreshed through a separate getUnreadCount request that comes back to the
					// Constant.Task.GET_UNREAD_COUNT case.
					PlurkUtils.markAsRead(getContext(), mPlurks, mHandler);
					AsyncPlurkApi.getInstance(getContext()).getUnreadCount(
							mHandler, Constant.Task.GET_UNREAD_COUNT);
					Plurks plurks = (Plurks) msg.obj;

					if (plurks != null) {
						// The model is updated in place, and the adapter is pointed at it again
						// before the redraw so the rows show the merged list.
						mPlurks.addNewPlurksOnStrat(plurks);
						mPlurksAdapter.setPlurks(mPlurks);
						mAdapter.notifyDataSetChanged();

						String jsonStr = mPlurks.toString();
						FileUtils.writeJSONToFile(Configuration.HOME_JSON,
								jsonStr);
					}

					if (anim != null)
						anim.stopIndeterminateAnimation();
				}
				break;
			case Constant.Task.GET_HOME_MORE_PLURKS:
				if (Constant.MSG.GET_MORE_PLURKS == msg.arg1) {
					PlurkUtils.markAsRead(getContext(), mPlurks, mHandler);
					AsyncPlurkApi.getInstance(getContext()).getUnreadCount(
							mHandler, Constant.Task.GET_UNREAD_COUNT);
					Plurks plurks = (Plurks) msg.obj;

					// A page of zero plurks only switches the indicator to type 1. The list itself
					// is untouched, and later scrolls no longer request older pages.
					if (plurks != null) {
						if (plurks.getPlurks().size() > 0) {
							mPlurks.addPlurks(plurks);
							mAdapter.notifyDataSetChanged();
						} else {
							// nothing more to load
							mAnimAdapter.setType(1);
						}

						mAdapter.notifyDataSetChanged();
						String jsonStr = mPlurks.toString();
						FileUtils.writeJSONToFile(Configuration.HOME_JSON,
								jsonStr);
					}
				}
				break;
			case Constant.Task.DELETE_PLURK:
				if (Constant.MSG.PLURK_DELETE == msg.arg1) {
					// result comes as "<success>,<plurk id>"
					String ret_str = (String) msg.obj;
					// For example, "true,12345" gives index 4, result "true" and id_str "12345".
					// Boolean.valueOf is false for any text other than "true" in any letter case,
					// so anything else takes the failure branch.
					int index = ret_str.indexOf(",");
					String result = ret_str.substring(0, index);
					String id_str = ret_str.substring(index + 1,
							ret_str.length());

					if (Boolean.valueOf(result)) {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_delete_success),
								Toast.LENGTH_SHORT).show();
						long id = Long.valueOf(id_str);
						mPlurks.deletePlurkById(id);
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_delete_failed),
								Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case Constant.Task.FAVORITE_PLURKS:
				if (Constant.MSG.FAVORITE_PLURKS == msg.arg1) {
					String ret_str = (String) msg.obj;
					int index = ret_str.indexOf(",");
					String result = ret_str.substring(0, index);
					String id_str = ret_str.substring(index + 1,
							ret_str.length());

					if (Boolean.valueOf(result)) {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_like_success),
								Toast.LENGTH_SHORT).show();
						long id = Long.valueOf(id_str);
						mPlurks.setFavoriteById(id, true);
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_like_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case Constant.Task.UNFAVORITE_PLURKS:
				if (Constant.MSG.UNFAVORITE_PLURKS == msg.arg1) {
					String ret_str = (String) msg.obj;
					int index = ret_str.indexOf(",");
					String result = ret_str.substring(0, index);
					String id_str = ret_str.substring(index + 1,
							ret_str.length());

					if (Boolean.valueOf(result)) {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_unlike_success),
								Toast.LENGTH_SHORT).show();
						long id = Long.valueOf(id_str);
						mPlurks.setFavoriteById(id, false);
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_unlike_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case Constant.Task.MUTE_PLURKS:
				if (Constant.MSG.MUTE_PLURKS == msg.arg1) {
					String ret_str = (String) msg.obj;
					int index = ret_str.indexOf(",");
					String result = ret_str.substring(0, index);
					String id_str = ret_str.substring(index + 1,
							ret_str.length());

					if (Boolean.valueOf(result)) {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_mute_success),
								Toast.LENGTH_SHORT).show();
						long id = Long.valueOf(id_str);
						// A muted plurk is stored with unread state 2, and unmuting sets 0. The
						// broadcast handler only clears state 1, so muted plurks keep their state.
						mPlurks.setIsUnreadById(id, 2);
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								getContext(),
								getContext()
										.getString(R.string.plurk_mute_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case Constant.Task.UNMUTE_PLURKS:
				if (Constant.MSG.UNMUTE_PLURKS == msg.arg1) {
					String ret_str = (String) msg.obj;
					int index = ret_str.indexOf(",");
					String result = ret_str.substring(0, index);
					String id_str = ret_str.substring(index + 1,
							ret_str.length());

					if (Boolean.valueOf(result)) {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_unmute_success),
								Toast.LENGTH_SHORT).show();
						long id = Long.valueOf(id_str);
						mPlurks.setIsUnreadById(id, 0);
						mAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								getContext(),
								getContext().getString(
										R.string.plurk_unmute_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case Constant.Task.GET_UNREAD_COUNT:
				if (Constant.MSG.GET_UNREAD_COUNT == msg.arg1) {
					// A positive count shows the badge with the number. Zero or less hides it. If
					// the layout has not been created yet, tv is null and the reply is dropped.
					// Channel notifications count on from this number.
					int ret = (Integer) msg.obj;
					mNewCount = ret;
					TextView tv = (TextView) findViewById(R.id.plurk_top_notifier);
					if (tv != null) {
						if (ret > 0) {
							if (tv.getVisibility() != View.VISIBLE)
								tv.setVisibility(View.VISIBLE);
							tv.setText(ret + "");
						} else {
							if (tv.getVisibility() != View.GONE)
								tv.setVisibility(View.GONE);
						}
					}
				}
				break;

			// A profile reply opens a user view for that profile. A null profile does nothing.
			case Constant.Task.GET_USER_INFO:
				if (Constant.MSG.GET_PUBLIC_PROFILE == msg.arg1) {
					UserProfile user = (UserProfile) msg.obj;
					if (user != null) {
						MxPlurkUserClientView user_view = new MxPlurkUserClientView(
								getActivity(), getClientViewListener(),
								"mx://plurk?action=view&type=user&id=", user);

						getActivity().getViewManager().activeClientView(
								user_view);
					}
				}
				break;

			// The login reply supplies a full URL. That URL is fed back through doLoadUrl, which
			// picks the remote, local or login path from its status parameter.
			case Constant.Task.LOGIN:
				if (Constant.MSG.LOGIN == msg.arg1) {
					String url = (String) msg.obj;
					if (url != null) {
						mUrl = url;
						doLoadUrl(mUrl);
					}
				}
				break;

			// If the account is not yet followed, the follow dialog is shown; it also offers
			// sharing. If it is already followed, the share dialog is shown only when no share
			// choice has been recorded yet.
			case Constant.Task.HAS_FOLLOWED_MAXTHON:
				if (Constant.MSG.HAS_FOLLOWED_MAXTHON == msg.arg1) {
					boolean ret = (Boolean) msg.obj;
					if (!ret) {
						showFollowMaxthonDialog();
					} else {
						if (!Configuration.getInstance(getContext())
								.getChoosedShareMaxthon()) {
							showShareMaxthonDialog();
						}
					}
				}
				break;

			case Constant.Task.FOLLOW_MAXTHON:
				if (Constant.MSG.BECOME_FAN == msg.arg1) {
					// The reply is a Bundle whose "success" boolean picks the toast text.
					Bundle b = (Bundle) msg.obj;
					String str;
					if (b.getBoolean("success")) {
						str = getContext()
								.getString(R.string.plurk_follow_success);
					} else {
						str = getContext()
								.getString(R.string.plurk_follow_failed);
					}

					Toast.makeText(getContext(), str, Toast.LENGTH_SHORT)
							.show();
				}
				break;

			// The background task has already cleared the plurk's flag, so this reply only redraws
			// the list.
			case Constant.Task.MARK_AS_READ:
				if (Constant.MSG.MARK_AS_READ == msg.arg1) {
					boolean ret = (Boolean) msg.obj;
					if (ret) {
						mAdapter.notifyDataSetChanged();
					}
				}
				break;

			// This message carries the user id in its data Bundle instead of obj. It opens the
			// profile by URL, which goes through the URL loading path, unlike GET_USER_INFO, which
			// builds the view directly.
			case Constant.MSG.VIEW_USER_INFO:
				Bundle b = msg.getData();
				long uid = b.getLong("uid");
				openNewUrl("mx://plurk?action=view&type=user&id=" + uid, false);
				break;

			case Constant.Task.GET_USER_CHANNEL:
				if (msg.arg1 == MxPlurkHomeClientView.MSG_GET_USER_CHANNEL
						&& msg.obj != null) {
					// Each notification adds one to mNewCount, which the last unread-count reply
					// set, and shows that total on the badge.
					mPlurkNotifier = (PlurkNotifier) msg.obj;
					mPlurkNotifier
							.addNotificationListener(new PlurkNotifier.NotificationListener() {
								@Override
								public void onNotification(JSONObject jo)
										throws Exception {
									TextView tv = (TextView) findViewById(R.id.plurk_top_notifier);
									if (tv.getVisibility() != View.VISIBLE)
										tv.setVisibility(View.VISIBLE);
									mNewCount++;
									tv.setText(mNewCount + "");
									Log.e(LOGTAG, "Notifier: " + jo.toString());
								}
							});

					mPlurkNotifier.run();
				}
				break;
			}
		}
	};

	/**
	 * Only the broadcast listener is set up here; the layout and data are not built until
	 * doLoadUrl runs.
	 */
	public MxPlurkHomeClientView(MxActivity<?> context,
			BrowserClientViewListener listener) {
		super(context, listener);
		registerBroadcast();
	}

	public MxPlurkHomeClientView(MxActivity<?> context,
			BrowserClientViewListener listener, String url) {
		super(context, listener);
		mUrl = url;
		// The URL is loaded before the listener is registered, so everything that doLoadUrl starts
		// is already under way when broadcasts begin to arrive.
		doLoadUrl(mUrl);
		registerBroadcast();
	}

	/**
	 * The answer arrives in the HAS_FOLLOWED_MAXTHON case, which decides which dialog to show.
	 */
	private void checkHasFollowedMaxthon() {
		AsyncPlurkApi.getInstance(getContext()).hasFollowedMaxthon(mHandler,
				Constant.Task.HAS_FOLLOWED_MAXTHON);
	}

	@Override
	public void destory() {
		// Unregistering here stops MARK_AS_READ broadcasts from reaching a destroyed view;
		// signing out destroys it too, which ends the user channel.
		super.destory();
		BroadcastDispatcher.getInstance().unRegisterListener(this);
		if (mPlurkNotifier != null)
			mPlurkNotifier.stop();
	}

	/**
	 * Registered by both constructors and removed in destory, so a view that is never destroyed
	 * stays registered with the dispatcher.
	 */
	private void registerBroadcast() {
		BroadcastDispatcher.getInstance().registerBroadcastListener(
				"com.mx.garralia.plurk.action.MARK_AS_READ", this);
	}

	/**
	 * The share checkbox starts checked. OK sends the follow request and, if the box is still
	 * checked, posts a share plurk. Both buttons record the follow and share choices, so neither
	 * dialog is shown again.
	 */
	private void showFollowMaxthonDialog() {
		LinearLayout v = new LinearLayout(getContext());
		v.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(getContext());
		tv.setText(R.string.plurk_follow_maxthon_content);
		tv.setTextSize(16);
		tv.setPadding(8, 8, 8, 8);
		v.addView(tv);

		final CheckBox ck = new CheckBox(getContext());
		ck.setChecked(true);
		ck.setText(R.string.plurk_share_maxthon);
		v.addView(ck);

		AlertDialog dlg = new AlertDialog.Builder(getContext())
				.setIcon(R.drawable.icon)
				.setTitle(R.string.plurk_follow_maxthon_title)
				.setView(v)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AsyncPlurkApi.getInstance(getContext())
										.becomeFan(Constant.MAXTHON_ID,
												mHandler,
												Constant.Task.FOLLOW_MAXTHON);
								if (ck.isChecked()) {
									AsyncPlurkApi
											.getInstance(getContext())
											.plurkAdd(
													getContext()
															.getString(
																	R.string.plurk_share_maxthon_with_friends),
													Qualifier.SHARES, mHandler,
													Constant.Task.PLURK_ADD);
								}

								Configuration.getInstance(getContext())
										.choosedFollowMaxthon();

								Configuration.getInstance(getContext())
										.choosedShareMaxthon();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Configuration.getInstance(getContext())
										.choosedFollowMaxthon();
								Configuration.getInstance(getContext())
										.choosedShareMaxthon();
							}
						}).create();
		dlg.show();
	}

	/**
	 * OK posts the share plurk and Cancel does not, but both record the choice, which suppresses
	 * this dialog on later loads.
	 */
	private void showShareMaxthonDialog() {

		AlertDialog dlg = new AlertDialog.Builder(getContext())
				.setIcon(R.drawable.icon)
				.setTitle(R.string.plurk_share_maxthon_title)
				.setMessage(getContext().getText(R.string.plurk_share_maxthon))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AsyncPlurkApi
										.getInstance(getContext())
										.plurkAdd(
												getContext()
														.getString(
																R.string.plurk_share_maxthon_with_friends),
												Qualifier.SHARES, mHandler,
												Constant.Task.PLURK_ADD);

								Configuration.getInstance(getContext())
										.choosedShareMaxthon();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Configuration.getInstance(getContext())
										.choosedShareMaxthon();
							}
						}).create();
		dlg.show();
	}

	/**
	 * The section order matters. Plurk rows come first and the indicator last, so the last adapter
	 * position is the indicator. mListView must already exist, which means createView has to run
	 * before this.
	 */
	private void initData(Plurks plurks) {
		mPlurksAdapter = new PlurksAdapter(getContext(), plurks, mHandler);

		mAdapter = new SeparatedListAdapter(getContext(), R.layout.plurk_header);
		mAdapter.addSection("plurks", mPlurksAdapter, false);
		mAnimAdapter = new LoadAnimAdapter(getContext(), 0);
		mAdapter.addSection("load", mAnimAdapter, false);

		mListView.setAdapter(mAdapter);
		mPlurks = plurks;
	}

	@Override
	protected void doLoadUrl(String url) {
		if (url.startsWith("mx://plurk")) {
			if (url.length() == 10) {
				AsyncPlurkApi.getInstance(getContext()).login(mHandler,
						Constant.Task.LOGIN);
				return;
			} else {
				Hashtable<String, String> paramList = getQueryData(url);
				String status = paramList.get("status");
				String s = paramList.get("id");

				View v = createView();

				addView(v);

				// For "remote", the first page is requested from a zero offset and shown when the
				// GET_HOME_PLURKS reply arrives.
				if (status.equals("remote")) {
					anim = Anim.addAnim(this, true);
					DateTime offset = DateTime.create(0L);
					AsyncPlurkApi.getInstance(getContext()).getHomePlurks(
							offset, Constant.PLURKS_LIMIT_DEFAULT, mHandler,
							Constant.Task.GET_HOME_PLURKS);
				} else if (status.equals("local")) {
					// For "local", only the cached files are read. No request is sent, no
					// animation is attached and no user channel is opened. If either file is
					// missing, its part is skipped.
					JSONObject jo = FileUtils
							.readJSONFromFile(Configuration.HOME_JSON);
					if (jo != null) {
						Plurks plurks = new Plurks(jo);
						if (plurks != null) {
							initData(plurks);
						}
					}

					JSONObject user_jo = FileUtils
							.readJSONFromFile(Configuration.OWNER_JSON);
					if (user_jo != null) {
						UserInfo owner = new UserInfo(user_jo);
						if (owner != null) {
							// The owner info is static and shared. The context menu, row taps, the
							// write button and the profile button all need it to be non-null.
							Constant.OWN_INFO = owner;
						}
					}
				} else {
					// Any other status hands over to the login view.
					MxPlurkLoginClientView login = new MxPlurkLoginClientView(
							getActivity(), getClientViewListener(), url);

					getActivity().getViewManager().activeClientView(login, true);
				}
			}
		}

		// mUrl is reset to the base URL on every path except the early return for login.
		mUrl = "mx://plurk";
	}

	private View createView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.plurk_home, null);

		mListView = (MxListView) v.findViewById(R.id.plurk_home_list);

		// Returns false, and so shows no menu, for the indicator row or when there is no owner
		// info. Otherwise it picks the owner or non-owner menu by comparing the plurk's owner id.
		mListView.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {

			@Override
			public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				boolean created = false;
				MxMenuInflater menuInflater = null;
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				// the last row is the loading indicator; without owner info there is no menu, as a
				// tap on a plurk then does nothing
				if (info.position == mAdapter.getCount() - 1 || Constant.OWN_INFO == null) {
					created = false;
				} else {
					created = true;
					menuInflater = new MxMenuInflater(getContext());

					Plurk p = mPlurks.getPlurks().get(info.position);

					long ownerId = p.getOwnerId();
					if (ownerId != Constant.OWN_INFO.getId()) {
						menuInflater.inflate(R.xml.cm_plurk_others, menu);
					} else {
						menuInflater.inflate(R.xml.cm_plurk_owner, menu);
					}

					// Items 1 and 2 are relabelled as the mute and like toggles, so both menu
					// resources must keep those entries at those indexes.
					if (p.getIsMuted()) {
						menu.getItemAt(1).setTitle(
								getContext().getString(R.string.plurk_unmute));
					} else {
						menu.getItemAt(1).setTitle(
								getContext().getString(R.string.plurk_mute));
					}

					if (p.getFavorite()) {
						menu.getItemAt(2).setTitle(
								getContext().getString(R.string.plurk_unlike));
					} else {
						menu.getItemAt(2).setTitle(
								getContext().getString(R.string.plurk_like));
					}
				}

				return created;
			}

			@Override
			public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo info) {
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
				if (menuInfo != null) {
					int position = menuInfo.position;
					Plurk p = mPlurksAdapter.getPlurks().getPlurks()
							.get(position);
					final long id = p.getPlurkId();

					// Each API call names the task whose handler case will handle its reply. Mute
					// and like toggle according to the plurk's current flag, just as their menu
					// titles were chosen.
					switch (item.getCommandId()) {
					case R.id.plurks_reply: {
						MxPlurkWriteClientView write = new MxPlurkWriteClientView(
								getActivity(), getClientViewListener(), p,
								"mx://plurk?action=write&type=reply&id="
										+ p.getPlurkId() + "&from=home", true);
						getActivity().getViewManager().activeClientView(write);
						setNeedsNotifyDataChanged(true);
					}
						break;
					case R.id.plurks_mute:
						if (p.getIsMuted()) {
							AsyncPlurkApi
									.getInstance(getContext())
									.unmutePlurks("" + id, mHandler,
											Constant.Task.UNMUTE_PLURKS);

						} else {
							AsyncPlurkApi
									.getInstance(getContext())
									.mutePlurks("" + id, mHandler,
											Constant.Task.MUTE_PLURKS);
						}
						break;
					case R.id.plurks_favorite:
						if (p.getFavorite()) {
							AsyncPlurkApi
									.getInstance(getContext())
									.unfavoritePlurks("" + id, mHandler,
											Constant.Task.UNFAVORITE_PLURKS);
						} else {
							AsyncPlurkApi
									.getInstance(getContext())
									.favoritePlurks("" + id, mHandler,
											Constant.Task.FAVORITE_PLURKS);
						}
						break;
					case R.id.plurks_share:
						AppUtils.shareMessage(getContext(),
								mPlurksAdapter.getPlurks().getPlurks()
										.get(position).getContent());
						break;
					case R.id.plurks_edit: {
						MxPlurkWriteClientView write_view = new MxPlurkWriteClientView(
								getActivity(), getClientViewListener(), p,
								"mx://plurk?action=write&type=edit&id=" + id
										+ "&from=home");
						getActivity().getViewManager().activeClientView(
								write_view);
						setNeedsNotifyDataChanged(true);
					}
						break;
					case R.id.plurks_delete:
						AsyncPlurkApi
								.getInstance(getContext())
								.plurkDelete("" + id, mHandler,
										Constant.Task.DELETE_PLURK);
						break;
					}
				}
			}

		});

		// Taps on the indicator row are ignored, and nothing happens without owner info. The
		// poster is looked up in the model, and for the user's own plurk the owner entry is added
		// to the model first, so the view that opens has a User to show.
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position != mAdapter.getCount() - 1) {

							final Plurk plurk = mPlurks.getPlurks().get(
									position);

							long uid = plurk.getOwnerId();
							User user = null;

							if (Constant.OWN_INFO != null) {
								if (uid == Constant.OWN_INFO.getId()) {
									user = Constant.OWN_INFO.convertToUser();
									mPlurks.addUser(user);
								} else {
									user = mPlurks.getUserById(uid);
								}

								MxPlurkViewClientView user_view = new MxPlurkViewClientView(
										getActivity(), getClientViewListener(),
										plurk, user,
										"mx://plurk?action=view&type=plurk&id="
												+ plurk.getPlurkId());
								getActivity().getViewManager().activeClientView(
										user_view);

								// Only plurks with unread value 1 are marked read. The background
								// task posts Constant.MSG.MARK_AS_READ as its result code, which must match the arg1
								// check in the Constant.Task.MARK_AS_READ case for the list to refresh.
								if (plurk.getIsUnread() == 1) {
									MxTaskManager
											.getInstance()
											.executeTask(
													new MxAsyncTaskRequest(
															mHandler,
															Constant.Task.MARK_AS_READ) {
														@Override
														protected void doTaskInBackground() {
															boolean ret = PlurkApi
																	.getInstance(
																			getContext())
																	.markAsRead(
																			""
																					+ plurk.getPlurkId());
															if (ret) {
																// The flag is checked again in the background thread
																// because the broadcast handler may already have
																// cleared it.
																if (plurk.getIsUnread() == 1) {
																	plurk.setIsUnread(0);
																}

																sendMessage(
																		Constant.MSG.MARK_AS_READ,
																		ret);
															}
														}
													});
								}
							}
						}
					}
				});

		// onScroll records whether the last row is visible. A later scroll-state change that is
		// not idle, while at the end, asks for older plurks.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean inEnd = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load older plurks once the list is scrolled to the end
				if (inEnd && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& mAnimAdapter != null && !mPlurks.getPlurks().isEmpty()
						&& mAnimAdapter.getType() != 1) {
					if (Configuration.sIsNetworkAvailable) {
						// The offset is the posted time of the oldest (last) plurk in the list,
						// read through a GMT calendar. Each page therefore continues from where
						// the previous one ended.
						String posted = mPlurks.getPlurks()
								.get(mPlurks.getPlurks().size() - 1).getPosted();
						Date last = new Date(posted);
						Calendar calendar = Calendar
								.getInstance(TimeZone.getTimeZone("GMT"));
						calendar.setTime(last);
						DateTime offset = DateTime.create(calendar);

						AsyncPlurkApi.getInstance(getContext()).getHomeMorePlurks(
								offset, Constant.PLURKS_LIMIT_DEFAULT, mHandler,
								Constant.Task.GET_HOME_MORE_PLURKS);

						if (mAnimAdapter.getType() != 0)
							mAnimAdapter
									.setType(0);
					} else
						mAnimAdapter.setType(2);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, firstVisibleItem 10 plus visibleItemCount 5 equals totalItemCount
				// 15, so the end is in view.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					inEnd = true;
				} else {
					inEnd = false;
				}
			}

		});

		// All three header controls share this class's onClick, which switches on the view id.
		LinearLayout write = (LinearLayout) v
				.findViewById(R.id.plurk_top_btn_write);
		write.setOnClickListener(this);
		LinearLayout user = (LinearLayout) v
				.findViewById(R.id.plurk_top_btn_user);
		user.setOnClickListener(this);
		TextView unread = (TextView) v.findViewById(R.id.plurk_top_notifier);
		unread.setOnClickListener(this);

		return v;
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.plurk);
	}

	/**
	 * The unread count is requested again each time this view becomes active, so the badge catches
	 * up after returning from other views.
	 */
	@Override
	public void afterActive() {
		super.afterActive();

		MxToolBar toolBar = (MxToolBar) getActivity().findViewById(
				R.id.mx_tool_bar);
		toolBar.changeImageButtonState(3, 3);

		AsyncPlurkApi.getInstance(getContext()).getUnreadCount(mHandler,
				Constant.Task.GET_UNREAD_COUNT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This builds the URL from Constant.OWN_INFO without a null check, unlike the other two
		// buttons.
		case R.id.plurk_top_notifier:
			openNewUrl("mx://plurk?action=view&type=user_plurks&what=unread&id="
					+ Constant.OWN_INFO.getId() + "&filter=all", false);
			break;
		case R.id.plurk_top_btn_write:
			// Writing a new plurk needs both the owner and a loaded timeline. The owner is added
			// as a user so that the write view can resolve them.
			if (Constant.OWN_INFO != null && mPlurks != null) {
				User user = Constant.OWN_INFO.convertToUser();
				mPlurks.addUser(user);
				MxPlurkWriteClientView write_view = new MxPlurkWriteClientView(
						getActivity(), getClientViewListener(), mPlurks,
						"mx://plurk?action=write&type=new&from=home");
				getActivity().getViewManager().activeClientView(write_view);
				setNeedsNotifyDataChanged(true);
			}
			break;
		case R.id.plurk_top_btn_user:

			if (Constant.OWN_INFO != null) {
				openNewUrl("mx://plurk?action=view&type=user&id="
						+ Constant.OWN_INFO.getId(), false);
			}
			break;
		}
	}

	@Override
	public boolean handleCommand(int commandid, View view) {
		boolean handled = false;
		switch (commandid) {
		// Without a network, the refresh is reported as handled and no request is sent.
		case CommandDef.EVENT_DO_REFRESH:
			if (!Configuration.sIsNetworkAvailable)
				handled = true;
			else {
				if (mPlurks != null) {
					// The offset is taken from the posted time of the newest plurk in the list (the
					// epoch when it is empty), and the list is scrolled back to the top. If no
					// timeline is loaded yet, the command is passed to the parent class.
					String last_post = mPlurks.getPlurks().isEmpty() ? new Date(0L).toGMTString()
							: mPlurks.getPlurks().get(0).getPosted();
					Date date = new java.util.Date(last_post);
					Calendar calendar = Calendar
							.getInstance(TimeZone.getTimeZone("GMT"));

					calendar.setTime(date);
					DateTime offset = DateTime.create(calendar);
					AsyncPlurkApi.getInstance(getContext()).getPollingPlurks(
							offset, Constant.PLURKS_LIMIT_DEFAULT, mHandler,
							Constant.Task.REFRESH_HOME_PLURKS);

					if (anim != null)
						anim.startIndeterminateAnimation();
					if (mAdapter != null) {
						mListView.setSelection(0);
					}
					handled = true;
				} else {
					handled = super.handleCommand(commandid, view);
				}
			}
			break;
		default:
			handled = super.handleCommand(commandid, view);
			break;
		}

		return handled;
	}

	/**
	 * The adapter exists only after initData, so a redraw requested before the first data arrives
	 * is skipped.
	 */
	@Override
	protected void notifyDataChanged() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Each id in the "ids" extra is parsed as a long. Only plurks whose unread state is 1 are
	 * cleared to 0, so muted plurks (state 2) keep their state. The list is redrawn once, after
	 * the loop.
	 */
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		if (intent.getAction().equals("com.mx.garralia.plurk.action.MARK_AS_READ")) {
			String[] ids = intent.getStringArrayExtra("ids");
			for (String id : ids) {
				if (mPlurks != null && mPlurks.getIsUnreadById(Long.valueOf(id)) == 1) {
					mPlurks.setIsUnreadById(Long.valueOf(id), 0);
				}
			}

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
}
