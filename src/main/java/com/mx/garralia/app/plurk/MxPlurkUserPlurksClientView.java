/*
 * Shows one user's plurks in a list and keeps the list in step with server replies. doLoadUrl
 * reads the "what", "id", "title" and "filter" query values, sets the list type and heading,
 * starts the first fetch and installs the context-menu, item-click and scroll listeners. Every
 * async result comes back to mHandler, keyed by task id in msg.what and result kind in msg.arg1.
 * The handler either rebuilds the adapters around a new Plurks list or patches mPlurks in place
 * and re-notifies mAdapter. mAdapter is only built when a fetch reply arrives, so the listeners
 * and notifyDataChanged expect that reply to have come first.
 */
package com.mx.garralia.app.plurk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.jplurk.DateTime;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxContextMenu.MxContextMenuListener;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxTaskManager;
import com.mx.utils.AppUtils;
import com.mx.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class MxPlurkUserPlurksClientView extends MxPlurkClientView
{   
    private static final String LOGTAG = "MxPlurkUserPlurksClientView";
    
	/**
	 * Which list is shown. doLoadUrl picks it from the "what" query value, and it selects both the
	 * first fetch and the paging fetch in the scroll listener.
	 */
	enum PlurksType
	{
		PLURKS,
		PRIVATES,
		REPLIED,
		FAVORITIES,
		UNREAD
	};
	
	/**
	 * The list is inflated from plurk_user_relationship in the constructor, and its listeners are
	 * set anew on each doLoadUrl.
	 */
	private MxListView mListView;
	/**
	 * Outer adapter holding the "plurks" section and, for the owner's own lists, a trailing "load"
	 * section. The code treats list positions as indices into mPlurks.
	 */
	private SeparatedListAdapter mAdapter;
	/**
	 * Footer row shown only in owner lists. The scroll listener pages only while it is non-null
	 * and its type is not 1.
	 */
	private LoadAnimAdapter mAnimAdapter;
	private PlurksAdapter	mPlurksAdapter;
	/**
	 * Shared list that the handler, menu actions and click listener all mutate in place before
	 * re-notifying mAdapter.
	 */
	public Plurks mPlurks;
	private Anim anim;
	private String title;
	private PlurksType mCurPlurksType = PlurksType.PLURKS;
	/**
	 * Filter passed to unread fetches and to mark-all-as-read; null when the query gave none or
	 * gave "all".
	 */
	private String mCurUnreadFilter;

	public MxPlurkUserPlurksClientView(MxActivity<?> activity, BrowserClientViewListener listener) 
	{
		super(activity, listener);	           
        // Inflates the layout and adds it as this view's child, so findViewById below can find the
        // list.
        addView(((LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plurk_user_relationship, null));
		mListView = (MxListView)findViewById(R.id.plurk_user_relationship_list);
		anim = Anim.addAnim(this, true);
	}

	/**
	 * A Handler built with no Looper argument binds to the looper of the constructing thread, so
	 * every reply below runs there and may touch the views.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case Constant.Task.GET_USER_INFO:
				{
					// Public-profile replies for other users. The list is rebuilt with only a
					// "plurks" section, so no load footer is created and no paging follows.
					if(Constant.MSG.GET_PUBLIC_PROFILE == msg.arg1)
					{
						UserProfile profile = (UserProfile) msg.obj;
						if(null != profile)
						{
							Plurks pkts = profile.toUserPlurks();
							// The old list is cleared before being replaced by the reply's list.
							if(null != mPlurks)
						    {
							    mPlurks.clear();
						    }
							mPlurksAdapter = new PlurksAdapter(getContext(), pkts, mHandler);
							mPlurks = pkts;
							mAdapter = new SeparatedListAdapter(getContext(), R.layout.plurk_header);
							mAdapter.addSection("plurks", mPlurksAdapter, false);
							mListView.setAdapter(mAdapter);
						}
						anim.stopIndeterminateAnimation();
					}
					break;
				}
				case Constant.Task.GET_USER_PLURKS:
				{
					Plurks pkts = (Plurks) msg.obj;
					switch(msg.arg1)
					{
					    // First page for the owner: the adapters are rebuilt around the new list,
					    // with a load footer starting at type 0.
					    case Constant.MSG.GET_PLURKS:
					    {
					    	if(null != pkts)
					    	{
					    		if(null != mPlurks)
							    {
								    mPlurks.clear();
							    }
					    		mPlurksAdapter = new PlurksAdapter(getContext(), pkts, mHandler);
					    		mAdapter = new SeparatedListAdapter(getContext(), R.layout.plurk_header);
								mAdapter.addSection("plurks", mPlurksAdapter, false);
								mAnimAdapter = new LoadAnimAdapter(getContext(), 0);
								mAdapter.addSection("load", mAnimAdapter, false);
								mListView.setAdapter(mAdapter);
								mPlurks = pkts;
					    	}
					    	anim.stopIndeterminateAnimation();
					    	break;
					    }
					    // Paging reply. An empty page sets the footer to type 1, which stops the
					    // scroll listener from asking again; a non-empty page is appended to
					    // mPlurks.
					    case Constant.MSG.GET_MORE_PLURKS:
					    {
					    	// In unread mode the plurks already shown are marked read before the
					    	// new page is appended.
					    	if(mCurPlurksType == PlurksType.UNREAD)
					    	{
					    		PlurkUtils.markAsRead(getContext(), mPlurks, mHandler);
					    	}
					    	if(null != pkts)
						    {
					    		if(pkts.getPlurks().size() > 0)
					    		{
					    			mPlurks.addPlurks(pkts);
							    	mAdapter.notifyDataSetChanged();
					    		}
					    		else
					    		{
					    			mAnimAdapter.setType(1);
					    		}
						    	mAdapter.notifyDataSetChanged();
						    }
					    	break;
					    }
					}
					break;
				}
				case Constant.Task.MARK_AS_READ:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.MARK_AS_READ:
					    {
					    	// The reply's Boolean is unboxed; only a true result refreshes the
					    	// list.
					    	boolean ret = (Boolean) msg.obj;
					    	if(ret)
					    	{
					    		Log.i(LOGTAG, "mark as read sucess");
					    		mAdapter.notifyDataSetChanged();
					    	}
					    	break;
					    }
					}
					break;
				}
				case Constant.Task.FAVORITE_PLURKS:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.FAVORITE_PLURKS:
					    {
					    	// msg.obj holds "<result>,<plurk id>"
					    	String ret_str = (String)msg.obj;
					    	// Splits on the first comma: "true,123" gives index 4, result "true"
					    	// and id "123". Boolean.valueOf is true only for "true" in any case,
					    	// so any other result takes the failure toast.
					    	int index = ret_str.indexOf(",");
					    	String result = ret_str.substring(0, index);
					    	String id_str = ret_str.substring(index + 1, ret_str.length());
					    	if(Boolean.valueOf(result))
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_like_success), Toast.LENGTH_SHORT).show();
					    		long id = Long.valueOf(id_str);
					    		mPlurks.setFavoriteById(id, true);
					    		mAdapter.notifyDataSetChanged();
					    	}
					    	else
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_like_failed), Toast.LENGTH_SHORT).show();
					    	}
					    	break;
					    }
					}
					break;
				}
				case Constant.Task.UNFAVORITE_PLURKS:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.UNFAVORITE_PLURKS:
					    {
					    	String ret_str = (String)msg.obj;
					    	int index = ret_str.indexOf(",");
					    	String result = ret_str.substring(0, index);
					    	String id_str = ret_str.substring(index + 1, ret_str.length());
					    	if(Boolean.valueOf(result))
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_unlike_success), Toast.LENGTH_SHORT).show();
					    		long id = Long.valueOf(id_str);
					    		mPlurks.setFavoriteById(id, false);
					    		mAdapter.notifyDataSetChanged();
					    	}
					    	else
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_unlike_failed), Toast.LENGTH_SHORT).show();
					    	}
					    	break;
					    }
					}
					break;
				}
				case Constant.Task.MUTE_PLURKS:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.MUTE_PLURKS:
					    {
					    	String ret_str = (String)msg.obj;
					    	int index = ret_str.indexOf(",");
					    	String result = ret_str.substring(0, index);
					    	String id_str = ret_str.substring(index + 1, ret_str.length());
					    	if(Boolean.valueOf(result))
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_mute_success), Toast.LENGTH_SHORT).show();
					    		long id = Long.valueOf(id_str);
					    		// A successful mute stores unread state 2 for that id; unmute
					    		// below stores 0.
					    		mPlurks.setIsUnreadById(id, 2);
					    		mAdapter.notifyDataSetChanged();
					    	}
					    	else
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_mute_failed), Toast.LENGTH_SHORT).show();
					    	}
					    	break;
					    }
					}
					break;
				}
				case Constant.Task.UNMUTE_PLURKS:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.UNMUTE_PLURKS:
					    {
					    	String ret_str = (String)msg.obj;
					    	int index = ret_str.indexOf(",");
					    	String result = ret_str.substring(0, index);
					    	String id_str = ret_str.substring(index + 1, ret_str.length());
					    	if(Boolean.valueOf(result))
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_unmute_success), Toast.LENGTH_SHORT).show();
					    		long id = Long.valueOf(id_str);
					    		mPlurks.setIsUnreadById(id, 0);
					    		mAdapter.notifyDataSetChanged();
					    	}
					    	else
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_unmute_failed), Toast.LENGTH_SHORT).show();
					    	}
					    	break;     
					    }
					}
					break;
				}
				case Constant.Task.DELETE_PLURK:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.PLURK_DELETE:
					    {
					    	String ret_str = (String)msg.obj;
					    	int index = ret_str.indexOf(",");
					    	String result = ret_str.substring(0, index);
					    	String id_str = ret_str.substring(index + 1, ret_str.length());
					    	if(Boolean.valueOf(result))
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_delete_success), Toast.LENGTH_SHORT).show();
						    	long id = Long.valueOf(id_str);
						    	// The plurk is removed from the shared list by id, then the
						    	// adapter is re-notified so the row disappears.
						    	mPlurks.deletePlurkById(id);
						    	mAdapter.notifyDataSetChanged();
					    	}
					    	else
					    	{
					    		Toast.makeText(getContext(), getContext().getString(R.string.plurk_delete_failed), Toast.LENGTH_SHORT).show();
					    	}
					    	break;
					    }
					}
					break;
				}
				case Constant.Task.MARK_ALL_AS_READ:
				{
					switch(msg.arg1)
					{
					    case Constant.MSG.MARK_ALL_AS_READ:
					    {
					    	boolean ret = (Boolean) msg.obj;
					    	if(ret)
					    	{
					    		// Only plurks in state 1 become 0; plurks in any other state, such
					    		// as 2 from a mute, keep it.
					    		for(Plurk p : mPlurks.getPlurks())
								{
									if(p.getIsUnread() == 1)
										p.setIsUnread(0);
								}
								mAdapter.notifyDataSetChanged();
	                            Toast.makeText(getContext(), getResources().getString(R.string.plurk_mark_all_as_read_success), Toast.LENGTH_SHORT).show();
	                    	}
					    	else
					    	{
					    		Toast.makeText(getContext(), getResources().getString(R.string.plurk_mark_all_as_read_failed), Toast.LENGTH_SHORT).show();
					    	}
					    	break;
					    }
					}
					break;  
				}
			}
		}	
	};

	@Override
	public String getTitle() {
		// Joins the plurk label and the current title with "-"; when doLoadUrl matched no type,
		// title stays null and prints as "null".
		return getContext().getString(R.string.plurk) + "-" + this.title;
	}
	
	@Override
	protected void doLoadUrl(String url) {
		Hashtable<String, String> paramList = getQueryData(url);
		// "what" picks the list type and "id" the user whose plurks are shown; "title" is read
		// only for the plain plurks list.
		final String type = paramList.get("what");
		String uid = paramList.get("id");
		title = null;
		if (type.equals("plurks")) {
			title = paramList.get("title");
			mCurPlurksType = PlurksType.PLURKS;
		} else if (type.equals("privates")) {
			title = getContext().getString(R.string.plurk_private);
			mCurPlurksType = PlurksType.PRIVATES;
		} else if (type.equals("replied")) {
			title = getContext().getString(R.string.plurk_replied);
			mCurPlurksType = PlurksType.REPLIED;
		} else if (type.equals("favorities")) {
			title = getContext().getString(R.string.plurk_like);
			mCurPlurksType = PlurksType.FAVORITIES;
		} else if (type.equals("unread")) {
			title = getContext().getString(R.string.plurk_unread);
			mCurPlurksType = PlurksType.UNREAD;
			String filter = paramList.get("filter");
			// "all" is mapped to null so the unread calls get no filter.
			if (filter != null && filter.equals("all"))
				filter = null;
			mCurUnreadFilter = filter;
		}
		TextView tv = (TextView) findViewById(R.id.plurk_top_relationship_title);
		tv.setText(title);
		// The first page is asked for with a zero offset; paging in the scroll listener instead
		// passes the posted time of the last plurk held.
		final DateTime offset = DateTime.create(0L);
		final long userId = Long.valueOf(uid); 
		// Only the owner's own id gets the filtered fetches. For any other user only PLURKS starts
		// a request, through the public profile, and the other types start nothing.
		if (Constant.OWN_INFO != null && userId == Constant.OWN_INFO.getUid()) {

			switch (mCurPlurksType) {
			// The three booleans pick which kind of plurks the API returns; each case sets a
			// different one, and FAVORITIES uses the overload with a fourth flag.
			case PLURKS:
				AsyncPlurkApi.getInstance(getContext()).getPlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
						true, false, false, mHandler,
						Constant.Task.GET_USER_PLURKS);
				break;
			case REPLIED:
				AsyncPlurkApi.getInstance(getContext()).getPlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
						false, true, false, mHandler,
						Constant.Task.GET_USER_PLURKS);
				break;
			case PRIVATES:
				AsyncPlurkApi.getInstance(getContext()).getPlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
						false, false, true, mHandler,
						Constant.Task.GET_USER_PLURKS);
				break;
			case FAVORITIES:
				AsyncPlurkApi.getInstance(getContext()).getPlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
						false, false, false, true, mHandler,
						Constant.Task.GET_USER_PLURKS);
				break;
			case UNREAD:
				// Unread fetches give GET_PLURKS as the reply kind, so the handler treats the
				// result as a first page.
				AsyncPlurkApi.getInstance(getContext()).getUnreadPlurks(offset,
                        Constant.PLURKS_LIMIT_DEFAULT, mCurUnreadFilter, mHandler, Constant.Task.GET_USER_PLURKS,
                        Constant.MSG.GET_PLURKS);
				break;
			}
		} else {
			switch (mCurPlurksType) {
			case PLURKS:
				AsyncPlurkApi.getInstance(getContext()).getPublicProfile(
						"" + userId, mHandler,
						Constant.Task.GET_USER_INFO);
				break;
			default:
				break;
			}
		}
		
		mListView.setMxContextMenuListener(new MxContextMenuListener() { 
			@Override
			public boolean onCreateMxContextMenu(MxContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				boolean isOK = false;  
				// Without owner info there is no menu, as on the timeline.
				if(info == null || Constant.OWN_INFO == null)
				{
					return false;
				}
				else
				{
					// In the owner's list the last adapter position is the load footer, which gets
					// no menu.
					if(userId == Constant.OWN_INFO.getUid() && mAdapter.getCount() - 1 == info.position)
						return false;
					else
					{
						MxMenuInflater menuInflater = new MxMenuInflater(getContext());
						// The position indexes mPlurks directly, so the menu is built for the
						// plurk under the press.
						Plurk p = mPlurks.getPlurks().get(info.position);
						long ownerId = p.getOwnerId();
						// Plurks by other owners get the others menu, the user's own get the owner
						// menu; items 1 and 2 are then retitled to match mute and like state, so
						// both menus must keep that order.
						if(ownerId != Constant.OWN_INFO.getId())
						{
							menuInflater.inflate(R.xml.cm_plurk_others, menu);
							if(p.getIsMuted())
							{
								menu.getItemAt(1).setTitle(getContext().getString(R.string.plurk_unmute));
							}
							else
							{
								menu.getItemAt(1).setTitle(getContext().getString(R.string.plurk_mute));
							}
						}
						else
						{
							menuInflater.inflate(R.xml.cm_plurk_owner, menu);
						}
						if(p.getIsMuted())
						{
							menu.getItemAt(1).setTitle(getContext().getString(R.string.plurk_unmute));
						}
						else
						{
							menu.getItemAt(1).setTitle(getContext().getString(R.string.plurk_mute));
						}
						if(p.getFavorite())
						{
							menu.getItemAt(2).setTitle(getContext().getString(R.string.plurk_unlike));
						}
						else
						{
							menu.getItemAt(2).setTitle(getContext().getString(R.string.plurk_like));
						}
						// The unread list adds an extra item whose command id is the string
						// resource id, matched by the last case of onMxMenuItemClick.
						if(mCurPlurksType == PlurksType.UNREAD)
						{
							MxMenuItem item = menu.createMenuItemImpl();
							item.setIcon(getResources().getDrawable(R.drawable.rss_wg_marker_had_read));
							item.setCommandId(R.string.plurk_mark_all_as_read);
							item.setTitle(getResources().getText(R.string.plurk_mark_all_as_read));
							menu.add(item);
						}
						isOK = true;
					}
				}
				return isOK;
			}

			@Override
			public void onMxMenuItemClick(MxMenuItem item, ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				int position = info.position;
				// Looks the plurk up through the plurks adapter's list at the pressed position;
				// its id is sent as a string to each API call.
				Plurk p = mPlurksAdapter.getPlurks().getPlurks().get(position);
				long id = p.getPlurkId();
				switch(item.getCommandId())
				{
					case R.id.plurks_favorite:
					{
						// Like and mute toggle: the current state chooses the opposite call, and
						// the reply reaches the matching handler case, which updates mPlurks only
						// on success.
						if(p.getFavorite())
						{
							AsyncPlurkApi.getInstance(getContext()).unfavoritePlurks(""+id, mHandler, Constant.Task.UNFAVORITE_PLURKS);
						}
						else
						{
							AsyncPlurkApi.getInstance(getContext()).favoritePlurks(""+id, mHandler, Constant.Task.FAVORITE_PLURKS);
						}
						break;
					}
					case R.id.plurks_reply:
					{
						MxPlurkWriteClientView write = new MxPlurkWriteClientView(
								  getActivity(), 
								  getClientViewListener(), 
								  p, 
								  "mx://plurk?action=write&type=reply&id="
								  		+p.getPlurkId()+"&from=user_plurks",
								  		true);
						getActivity().getViewManager().activeClientView(write);
						// Flags this view for a data refresh once the write view is done;
						// notifyDataChanged below re-notifies mAdapter.
						setNeedsNotifyDataChanged(true);
						break;
					}
					case R.id.plurks_mute:
					{
						if(p.getIsMuted())
						{
							AsyncPlurkApi.getInstance(getContext()).unmutePlurks(""+id, mHandler, Constant.Task.UNMUTE_PLURKS);
						}
						else
						{
							AsyncPlurkApi.getInstance(getContext()).mutePlurks(""+id,mHandler, Constant.Task.MUTE_PLURKS);
						}
						break;
					}
					case R.id.plurks_delete:
					{
						AsyncPlurkApi.getInstance(getContext()).plurkDelete(""+id, mHandler, Constant.Task.DELETE_PLURK);
						break;
					}
					case R.id.plurks_edit:
					{
						MxPlurkWriteClientView write_view = new MxPlurkWriteClientView(getActivity(), getClientViewListener(), p, "mx://plurk?action=write&type=edit&id="+id+"&from=user_plurks");
						getActivity().getViewManager().activeClientView(write_view);
						setNeedsNotifyDataChanged(true);
						break;
					}
					case R.id.plurks_share:
					{
						// Shares the plurk's content text through AppUtils.
						AppUtils.shareMessage(getContext(), mPlurksAdapter.getPlurks().getPlurks().get(position).getContent());
						break;
					}
					case R.string.plurk_mark_all_as_read:
					{
						// Marks all unread plurks matching mCurUnreadFilter; the handler's
						// MARK_ALL_AS_READ case then clears state 1 locally.
						AsyncPlurkApi.getInstance(getContext()).markAllAsRead(getActivity(), mCurUnreadFilter, 
								  mHandler, Constant.Task.MARK_ALL_AS_READ);
						break;
					}
				}
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Plurk plurk = null;
				// When owner info is missing, tapping a plurk does nothing, as on the timeline.
				if (Constant.OWN_INFO == null)
					return;
				// For another user's list every position is a plurk; for the owner's list the last
				// position is the load footer and is skipped.
				if (userId != Constant.OWN_INFO.getId()) {
					plurk = mPlurks.getPlurks().get(position);
					// The owner's User is looked up from mPlurks so the detail view can show who
					// posted it.
					User user = mPlurks.getUserById(plurk.getOwnerId());
					MxPlurkViewClientView user_view = new MxPlurkViewClientView(
							getActivity(), getClientViewListener(), plurk, user, "mx://plurk?action=view&type=plurk&id="+plurk.getPlurkId());
					getActivity().getViewManager().activeClientView(user_view);
				} else {
					if(position != mAdapter.getCount() - 1) {
						plurk = mPlurks.getPlurks().get(position);
						User user = mPlurks.getUserById(plurk.getOwnerId());
						MxPlurkViewClientView user_view = new MxPlurkViewClientView(
								getActivity(), getClientViewListener(), plurk, user, "mx://plurk?action=view&type=plurk&id="+plurk.getPlurkId());
						getActivity().getViewManager().activeClientView(user_view);
	                }
				}
				
				if(plurk != null)
				{
					final Plurk p = plurk; 
					if(plurk.getIsUnread() == 1)
			        {
						// Opening an unread plurk marks it read in the background. On success it
						// sets state 0 and drops it from mPlurks on the UI thread, telling the
						// adapter in the same step, and posts a reply that refreshes the adapter.
						MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(mHandler, Constant.Task.MARK_AS_READ) {		
					    	
					    	@Override
					    	protected void doTaskInBackground() {
					    		// Runs off the UI thread; the state change and list removal are
					    		// posted back to mHandler so only the UI thread edits mPlurks.
					    		boolean ret = PlurkApi.getInstance(MxPlurkUserPlurksClientView.this.getContext()).markAsRead("" + p.getPlurkId());
					    		if(ret)
					    		{
					    			mHandler.post(new Runnable() {
					    				public void run() {
					    					// Rechecked inside the runnable because the plurk's
					    					// state may have changed between the tap and this run.
					    					if(p.getIsUnread() == 1)
					    					{
					    						p.setIsUnread(0);
					    						mPlurks.getPlurks().remove(p);
					    						mAdapter.notifyDataSetChanged();
					    					}
					    				}
					    			});
					    			sendMessage(Constant.MSG.MARK_AS_READ, Boolean.valueOf(ret));
					    		}
					    	}			    	
						});	
			        }
				}
			}

		});
		mListView.setOnScrollListener(new OnScrollListener() {
			// Set by onScroll whenever the last item is visible, and read when the scroll state
			// changes.
			boolean inEnd = false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only when the list is at its end and a scroll is in progress, with
				// a footer that is not type 1 and a network available.
				if(inEnd	&& scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
					if(mAnimAdapter != null	&& mAnimAdapter.getType() != 1
		    				&& Configuration.sIsNetworkAvailable) {
						int pos = mPlurks.getPlurks().size() - 1;
										
						if(pos >= 0) {
							// Date parses the posted string, the value is put in a GMT calendar
							// and turned into the offset for the next, older page.
							String posted = mPlurks.getPlurks().get(mPlurks.getPlurks().size() - 1).getPosted();
							Date last = new Date(posted);
						    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						    calendar.setTime(last);
			                DateTime offset = DateTime.create(calendar);
			                
							// Only the owner's lists page; for any other user the footer is set to
							// type 2 and no request is sent.
							if(userId == Constant.OWN_INFO.getUid()){
								switch (mCurPlurksType) {
								case PLURKS:
									AsyncPlurkApi.getInstance(getContext()).getMorePlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
											true, false, false, mHandler,
											Constant.Task.GET_USER_PLURKS);
									break;
								case REPLIED:
									AsyncPlurkApi.getInstance(getContext()).getMorePlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
											false, true, false, mHandler,
											Constant.Task.GET_USER_PLURKS);
									break;
								case PRIVATES:
									AsyncPlurkApi.getInstance(getContext()).getMorePlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
											false, false, true, mHandler,
											Constant.Task.GET_USER_PLURKS);
									break;
								case FAVORITIES:
									AsyncPlurkApi.getInstance(getContext()).getMorePlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
											false, false, false, true, mHandler,
											Constant.Task.GET_USER_PLURKS);
									break;
								case UNREAD:
									// Unread paging gives GET_MORE_PLURKS, so the reply is
									// appended rather than replacing the list.
									AsyncPlurkApi.getInstance(getContext()).getUnreadPlurks(offset, Constant.PLURKS_LIMIT_DEFAULT,
					                         mCurUnreadFilter, mHandler, Constant.Task.GET_USER_PLURKS,
					                         Constant.MSG.GET_MORE_PLURKS);
									break;
								}
								// Puts the footer back to type 0 while a page is loading.
								if(mAnimAdapter.getType() != 0)
								    mAnimAdapter.setType(0);
							} else {
								mAnimAdapter.setType(2);
							}
			            }
			    	}
			    }
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 10, 5 visible, 15 total gives 15 == 15, so inEnd is true;
				// first visible 9 gives 14 and false.
				if(firstVisibleItem + visibleItemCount == totalItemCount)
				    inEnd = true;
				else
					inEnd = false;
			}
		});
		// The stored URL is set to the base plurk URL, leaving out the query just loaded.
		mUrl = "mx://plurk";

	}

	@Override
	public void notifyDataChanged() {
		// Re-notifies the current outer adapter so rows redraw from the shared mPlurks; mAdapter
		// is set only by a fetch reply.
		mAdapter.notifyDataSetChanged();
	}
}
