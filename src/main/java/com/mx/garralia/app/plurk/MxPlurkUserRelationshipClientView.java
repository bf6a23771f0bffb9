/*
 * Shows a paged list of one user's friends, fans or followings, each row with a follow or unfollow
 * button. doLoadUrl reads the relation type and user id from the URL, requests the first page, and
 * the reply comes back as a message to mHandler. The first reply builds a sectioned adapter of
 * user rows plus a load-indicator row, and later replies append into the shared mUsers list.
 * Scrolling past the end asks for the next page at offset*10, with mLoading and the load row's
 * state guarding against extra requests. Follow and unfollow replies update the matching user's
 * flag and show a toast, and the anim overlay started by requests is stopped when those replies
 * are handled.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxListView;

import java.util.Hashtable;
import java.util.List;

public class MxPlurkUserRelationshipClientView extends MxPlurkClientView {
	private String uid;
	private UserRelationship.UserType mCurUserType;
	/**
	 * Page counter: the next request starts at offset*10, so after the first page (offset 1) the
	 * next asks from 10. It is set to -1 once an empty page arrives.
	 */
	private int offset;
	/**
	 * Set when a scroll-triggered request is sent and cleared when any list reply arrives, so
	 * scrolling issues one page request at a time.
	 */
	private boolean mLoading;
	
	/**
	 * Holds the list object from the first reply, and later pages are appended into it; the row
	 * adapter and the item-click listener both read it.
	 */
	private List<UserRelationship> mUsers;
	private SeparatedListAdapter mAdapter;
	private UserRelationshipAdapter mRSAdapter;
	private LoadAnimAdapter mAnimAdapter;
	
	private Anim anim;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// type is set only when arg1 carries the matching message code. The check below then
			// drops replies for a relation type other than the one now shown.
			UserRelationship.UserType type = null;
			switch (msg.what) {
			// the three list cases fall through into the shared result handling
			case Constant.Task.GET_FANS:
				if(Constant.MSG.GET_FANS == msg.arg1) {
					type = UserRelationship.UserType.FANS;
				}
			case Constant.Task.GET_FRIENDS:
				if(Constant.MSG.GET_FRIENDS == msg.arg1) {
					type = UserRelationship.UserType.FRIENDS;
				}
			case Constant.Task.GET_FOLLOWINGS:
				if(Constant.MSG.GET_FOLLOWINGS == msg.arg1) {
					type = UserRelationship.UserType.FOLLOWINGS;
				}
				
				mLoading = false;
				if(type != null && mCurUserType == type) {
					List<UserRelationship> users = (List<UserRelationship>)msg.obj;
					// First reply: the user section is added before the load section, so list
					// positions below mUsers.size() are user rows. offset moves to 1.
					if(mAdapter == null) {
						mUsers = users;
						mAdapter = new SeparatedListAdapter(getContext(), R.layout.plurk_header);
						mRSAdapter = new UserRelationshipAdapter();
						mAdapter.addSection("plurks", mRSAdapter, false);
						mAnimAdapter = new LoadAnimAdapter(getContext(), 0);
						mAdapter.addSection("load", mAnimAdapter, false);
						MxListView list = (MxListView)findViewById(R.id.plurk_user_relationship_list);
						list.setAdapter(mAdapter);
						offset ++;
					} else {
						// An empty later page means there is nothing more to fetch, so offset
						// becomes -1.
						if(users.size() > 0) {
							for(UserRelationship user : users) {
								mUsers.add(user);
							}
							mAdapter.notifyDataSetChanged();
							offset ++;
						} else {
							offset = -1;
						}
					}
					// Load-row state 1 is the one the scroll listener refuses to load from. It is
					// switched here once, with a refresh so the row redraws.
					if(offset < 0 && mAnimAdapter.getType() != 1) {
						mAnimAdapter.setType(1);
						mAdapter.notifyDataSetChanged();
					}
					anim.stopIndeterminateAnimation();
				}
				break;
			// The Bundle carries a success flag and the target uid. On success the row's flag
			// turns true, so its button then reads unfollow.
			case Constant.Task.BECOME_FAN:
				if(Constant.MSG.BECOME_FAN == msg.arg1) {
					Bundle b = (Bundle)msg.obj;
					boolean ret = b.getBoolean("success");
					String str = getContext().getString(R.string.plurk_follow_success);
					long uid = b.getLong("uid");
					if(ret) {
						mRSAdapter.setFollowingById(uid, true);
						mAdapter.notifyDataSetChanged();
					} else {
						str = getContext().getString(R.string.plurk_follow_failed);
					}
					mRSAdapter.notifyDataSetChanged();
					Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
					anim.stopIndeterminateAnimation();
				}
				break;
			case Constant.Task.SET_FOLLOWING:
				// Mirrors the follow case: on success the user's flag is cleared, so the button
				// reads follow again.
				if(Constant.MSG.SET_FOLLOWING == msg.arg1) {
					Bundle b = (Bundle)msg.obj;
					boolean ret = b.getBoolean("success");
					String str = getContext().getString(R.string.plurk_unfollow_success);
					long uid = b.getLong("uid");
					if(ret) {
						mRSAdapter.setFollowingById(uid, false);
						mAdapter.notifyDataSetChanged();
					} else {
						str = getContext().getString(R.string.plurk_unfollow_failed);
					}
					Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
					anim.stopIndeterminateAnimation();
				}
				break;
			}
		}
	};
	
	/**
	 * The animation is started from a posted Runnable, so it runs only after the view has been
	 * added and the UI queue reaches it.
	 */
	private void addAnim() {
		anim = new Anim(getContext());
		View load = anim.getView();
		addView(load);
		load.post(new Runnable() {
			public void run() {
				anim.startIndeterminateAnimation();
			}
		});
	}
	
	public MxPlurkUserRelationshipClientView(MxActivity<?> context,
			BrowserClientViewListener listener) {
		super(context, listener);
		// The inflated layout is added before addAnim, so the anim view comes after it in child
		// order.
		addView(((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.plurk_user_relationship, null));
		addAnim();
	}

	@Override
	protected void doLoadUrl(String url) {
		// For example, a query of what=fans&id=123 selects FANS and requests fans of 123 from
		// offset 0. A type matching none of the three strings sends no request.
		Hashtable<String, String> paramList = getQueryData(url);
		String type = paramList.get("what");
		uid = paramList.get("id");
		
		if (type.equals("friends")) {
			mCurUserType = UserRelationship.UserType.FRIENDS;
			AsyncPlurkApi.getInstance(getContext()).getFriendsByOffset(uid, 0, mHandler, Constant.Task.GET_FRIENDS);
		} else if (type.equals("fans")) {
			mCurUserType = UserRelationship.UserType.FANS;
			AsyncPlurkApi.getInstance(getContext()).getFansByOffset(uid, 0, mHandler, Constant.Task.GET_FANS);
		} else if(type.equals("followings")) {
			mCurUserType = UserRelationship.UserType.FOLLOWINGS;
			AsyncPlurkApi.getInstance(getContext()).getFollowingsByOffset(uid, 0, mHandler, Constant.Task.GET_FOLLOWINGS);
		}
		
		setupUi();
		// mUrl is replaced after loading, so the view reports the generic plurk URL instead of the
		// query it was opened with.
		mUrl = "mx://plurk";
	}
	
	@Override
	public String getTitle() {
		String title = null;
		// Picks the title string from the relation type chosen in doLoadUrl.
		switch (mCurUserType) {
		case FRIENDS:
			title = getContext().getString(R.string.plurk_friends_title);
			break;
		case FANS:
			title = getContext().getString(R.string.plurk_fans_title);
			break;
		case FOLLOWINGS:
			title = getContext().getString(R.string.plurk_followings_title);
			break;
		}
		return title;
	}
	
	private void setupUi() {
		TextView title = (TextView)findViewById(R.id.plurk_top_relationship_title);
		String type = "";
		switch (mCurUserType) {
		case FRIENDS:
			type = getContext().getString(R.string.plurk_friends);
			break;
		case FANS:
			type = getContext().getString(R.string.plurk_fans);
			break;
		case FOLLOWINGS:
			type = getContext().getString(R.string.plurk_followings);
			break;
		}
		title.setText(type);
		
		MxListView list = (MxListView)findViewById(R.id.plurk_user_relationship_list);
		// onScroll records whether the last row is visible. onScrollStateChanged loads the next
		// page only when a scroll starts while at the end. For example, with offset 2 it asks from
		// 20.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean inEnd = false;
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(inEnd && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Skipped before the first reply builds mAnimAdapter, after the end was
					// reached (state 1), or while a request is pending.
					if(mAnimAdapter != null && mAnimAdapter.getType() != 1 && !mLoading) {
						if(Configuration.sIsNetworkAvailable) {
							switch (mCurUserType) {
							case FRIENDS:
								AsyncPlurkApi.getInstance(getContext()).getFriendsByOffset(uid, offset * 10, mHandler, Constant.Task.GET_FRIENDS);
								break;
							case FANS:
								AsyncPlurkApi.getInstance(getContext()).getFansByOffset(uid, offset * 10, mHandler, Constant.Task.GET_FANS);
								break;
							case FOLLOWINGS:
								AsyncPlurkApi.getInstance(getContext()).getFollowingsByOffset(uid, offset * 10, mHandler, Constant.Task.GET_FOLLOWINGS);
								break;
							}
							mLoading = true;
							if(mAnimAdapter.getType() != 0) {
								mAnimAdapter.setType(0);
							}
						} else {
							// Without a network connection no request is sent, and the load row
							// shows state 2 instead.
							mAnimAdapter.setType(2);
						}
					}
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the load row, so seeing that row counts as the end. For
				// example, first 5, visible 6, total 11 means the end.
				if(firstVisibleItem + visibleItemCount == totalItemCount) {
					inEnd = true;
				} else {
					inEnd = false;
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past mUsers.size() belong to the load section and open nothing.
				if(position < mUsers.size()) {
					openNewUrl("mx://plurk?action=view&type=user&id=" + mUsers.get(position).getUserInfo().getId(), false);
				}
			}
		});
	}
	
	/**
	 * Renders rows from the shared mUsers list and serves as the image-download callback for its
	 * own icons.
	 */
	class UserRelationshipAdapter extends BaseAdapter implements AsyncImageDownloader.ImageCallback {

		public int getCount() {
			return mUsers.size();
		}

		public Object getItem(int position) {
			return mUsers.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is supplied; bindView then overwrites
			// every field, button label and click listener.
			if (convertView == null) {
				convertView = ((LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.plurk_user_relationship_item, null);
			}
			bindView(convertView, mUsers.get(position));
			return convertView;
		}

		private void bindView(View v, final UserRelationship userRelationship) {
			TextView name = (TextView) v
					.findViewById(R.id.plurk_user_relationship_item_uname);
			TextView detail = (TextView) v
					.findViewById(R.id.plurk_user_relationship_item_detail);
			TextView location = (TextView) v
					.findViewById(R.id.plurk_user_relationship_item_location);
			ImageView icon = (ImageView) v
					.findViewById(R.id.plurk_user_relationship_item_icon);
			Button btn = (Button)v.findViewById(R.id.plurk_user_relationship_item_btn);
			if(userRelationship.getFollowing()) {
				btn.setText(getContext().getString(R.string.plurk_unfollow));
			} else {
				btn.setText(getContext().getString(R.string.plurk_follow));
			}
			// The listener reads the following flag at click time, so a flag changed by an earlier
			// reply picks the right request.
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					anim.startIndeterminateAnimation();
					if(userRelationship.getFollowing()) {
						AsyncPlurkApi.getInstance(getContext()).setFollowing(userRelationship.getUserInfo().getId(), false, mHandler, Constant.Task.SET_FOLLOWING);
					} else {
						AsyncPlurkApi.getInstance(getContext()).becomeFan(userRelationship.getUserInfo().getId(), mHandler, Constant.Task.BECOME_FAN);
					}
				}
			});
			name.setText(userRelationship.getUserInfo().getUserName());
			String detailStr = "";
			int gender = userRelationship.getUserInfo().getGender();
			// A gender of 0 gives the female label; any other value gives the male label.
			if (gender == 0) {
				detailStr += (getContext().getString(R.string.plurk_female) + " ");
			} else {
				detailStr += (getContext().getString(R.string.plurk_male) + " ");
			}
			String date = userRelationship.getUserInfo().getDateOfBirth();
			// Age and birthday are added only when the date is neither null nor the text "null".
			// Utils returns the age at index 0 and the birthday at index 1.
			if(date != null && !date.equals("null")) {
				String[] ret = Utils.getAgeAndBirthday(date);
				String age = ret[0];
				detailStr += (age + " " + getContext().getString(R.string.plurk_years_old) + "(" + ret[1] + ")");
			}
			detail.setText(detailStr);
			location.setText(userRelationship.getUserInfo().getLocation());
			String url = userRelationship.getUserInfo().getProfileImgUrl();
			// When the cache has no drawable and the network is up, the image is downloaded
			// asynchronously and imageLoaded refreshes the list so the rows are bound again.
			Drawable d = ImageCache.getBitmapDrawable(url, 3.0F);
			icon.setImageDrawable(d);
			if (d == null && Configuration.sIsNetworkAvailable) {
				AsyncImageDownloader.getInstance().loadDrawable(
						url, this);
			}
		}
		
		/**
		 * Updates only the first user whose uid matches.
		 */
		public void setFollowingById(long uid, boolean following) {
			for(UserRelationship user : mUsers) {
				if(user.getUserInfo().getUid() == uid) {
					user.setFollowing(following);
					break;
				}
			}
		}
		
		/**
		 * Returns false when no user has the given uid.
		 */
		public boolean getFollowingById(long uid) {
			boolean ret = false;
			for(UserRelationship user : mUsers) {
				if(user.getUserInfo().getUid() == uid) {
					ret = user.getFollowing();
					break;
				}
			}
			return ret;
		}

		public void imageLoaded(String imageUrl, Drawable imageDrawable) {
			notifyDataSetChanged();
		}
	}
}
