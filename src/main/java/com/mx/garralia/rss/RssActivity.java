/*
 * Hosts two swappable client views: the ChannelListView built in setupUI and a ChannelItemView
 * created for the channel the user picks, both sharing the RssListView base. Panel buttons, the
 * channel context menu and the main menu all end in handleDefaultCommand, which either changes the
 * user database directly and reloads the channel list or starts background work. Feed fetching
 * runs through MxTaskManager, and its completion comes back to handTaskExcuteEvent, which closes
 * the progress dialog and reloads the lists. mMenuChannel ties a context menu to its commands, and
 * the static sLastChannelId carries the open channel across the finish in openItem.
 */
package com.mx.garralia.rss;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxClientView;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenu;
import com.mx.braretro.MxMenuItem;
import com.mx.braretro.MxMenuItemImpl;
import com.mx.braretro.MxTaskManager;
import com.mx.calsato.MxTaskDefine;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.CommandDef;
import com.mx.garralia.MainMenu;
import com.mx.garralia.MxActionDefine;
import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.app.plurk.R;
import com.mx.utils.AppUtils;

import java.util.ArrayList;

/**
 * The RSS reader: the channel list, one channel's items, adding a feed by its URL and the channel
 * commands of the list's context menu. An item opens in the browser as the RSS reader
 * application; the browser's back key then starts this activity with RETURN_RSS_CHANNEL_ITEM,
 * which shows that channel again.
 */
public class RssActivity extends MxActivity<MxClientView> {
	/**
	 * Main-menu command ids, handled in handleDefaultCommand alongside the CommandDef ids.
	 */
	private static final int EVENT_RSS_SETTINGS = 0x8050;
	private static final int EVENT_RSS_HELP = 0x8051;

	/**
	 * Static so that it outlives the finish in openItem; -1, or an id no longer in the list,
	 * leaves the channel list showing on return.
	 */
	private static long sLastChannelId = -1;

	private ChannelListView mChannelListView;
	private ChannelItemView mChannelItemView;
	/** The channel whose context menu is open. */
	private RssDataStructure.RssChannelData mMenuChannel;
	/**
	 * Holds only the most recent progress dialog; starting a second task replaces the reference.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreateMxActivity(Bundle savedInstanceState) {
	}

	@Override
	protected void initMainMenu(MxMenu menu) {
		// Each row is icon, command id, title; initlize receives them in the order title, icon,
		// command id.
		int[][] menuIds = new int[][] {
				{ R.drawable.m_menu_settings, EVENT_RSS_SETTINGS, R.string.pref_rss_setting },
				{ R.drawable.m_menu_help, EVENT_RSS_HELP, R.string.menu_help } };
		for (int i = 0; i < menuIds.length; i++) {
			// The cast assumes the menu passed in is a MainMenu.
			MxMenuItemImpl item = (MxMenuItemImpl) ((MainMenu) menu).createMenuItemImpl();
			menu.add(item.initlize(menuIds[i][2], menuIds[i][0], menuIds[i][1]));
		}
	}

	@Override
	protected void setupUI() {
		// The channel list is built first and its constructor loads mRows, so the return action
		// can look up sLastChannelId among the channels right away; the matching item view is then
		// activated over it.
		mChannelListView = new ChannelListView();
		activeClientView(mChannelListView);
		if (MxActionDefine.RETURN_RSS_CHANNEL_ITEM_ACTION.equals(getIntent().getAction())) {
			for (RssDataStructure.RssChannelData channel : mChannelListView.mRows) {
				if (channel.id == sLastChannelId) {
					mChannelItemView = new ChannelItemView(channel);
					activeClientView(mChannelItemView);
				}
			}
		}
	}

	@Override
	public boolean handleDefaultCommand(int commandid, View view) {
		// These locals serve several cases at once; the selection argument is the id of
		// mMenuChannel, the channel whose context menu was opened last.
		ArrayList<RssDataStructure.RssChannelData> channels = new ArrayList<RssDataStructure.RssChannelData>();
		SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
		String[] menuChannel = new String[] { mMenuChannel == null ? "" : String.valueOf(mMenuChannel.id) };
		ContentValues cv = new ContentValues();
		switch (commandid) {
		case CommandDef.EVENT_RSS_LIST_RETURN_KEY:
			finish();
			return true;
		case CommandDef.EVENT_RSS_LIST_ITEM_RETURN_KEY:
			getViewManager().getActiveClientView().goBack();
			return true;
		case CommandDef.EVENT_RSS_ADD_FEED_KEY:
			showAddFeedDialog();
			return true;
		// In a channel's item view only that channel is fetched; from the list every stored
		// channel is.
		case CommandDef.EVENT_RSS_FRESH_KEY:
			if (getViewManager().getActiveClientView() == mChannelItemView) {
				channels.add(mChannelItemView.mChannel);
			} else {
				RssUpdateTask.loadRssChannelData(this, channels);
			}
			startUpdate(channels);
			return true;
		case CommandDef.EVENT_RSS_UPDATE:
			channels.add(mMenuChannel);
			startUpdate(channels);
			return true;
		// The cases from here through the widget case end with break, so they reach the channel
		// list reload after the switch; every other case returns on its own.
		case CommandDef.EVENT_RSS_MAKE_ALL_READ_KEY:
			cv.put(MxTableDefine.RssChannelItemColumns.READ, 1);
			db.update(MxTableDefine.RSS_CHANNEL_ITEM, cv, "channel_id=?", menuChannel);
			Toast.makeText(this, R.string.wg_rss_mgr_marker_all_had_read_tip, Toast.LENGTH_SHORT).show();
			break;
		case CommandDef.EVENT_RSS_DELETE_KEY:
			// The channel's items are deleted before the channel row, so no item is left pointing
			// at a removed channel.
			db.delete(MxTableDefine.RSS_CHANNEL_ITEM, "channel_id=?", menuChannel);
			db.delete(MxTableDefine.RSS_CHANNEL, "_id=?", menuChannel);
			Toast.makeText(this, R.string.wg_rss_mgr_delete_success, Toast.LENGTH_SHORT).show();
			RssUpdateTask.refreshWidget(this);
			break;
		case CommandDef.EVENT_RSS_ADD_TO_DESK_WIDGET_KEY:
		case CommandDef.EVENT_RSS_CANCEL_TO_DESK_WIDGET_KEY:
			// One case serves both widget commands; the command id picks the stored flag and the
			// toast.
			boolean add = commandid == CommandDef.EVENT_RSS_ADD_TO_DESK_WIDGET_KEY;
			cv.put(MxTableDefine.RssChannelColumns.ADD_WIDGET, add ? 1 : 0);
			db.update(MxTableDefine.RSS_CHANNEL, cv, "_id=?", menuChannel);
			Toast.makeText(this, add ? R.string.wg_rss_added_to_widget : R.string.wg_rss_cancel_to_widget,
					Toast.LENGTH_SHORT).show();
			RssUpdateTask.refreshWidget(this);
			break;
		case EVENT_RSS_SETTINGS:
			startActivity(new Intent(this, RssSettings.class));
			return true;
		case EVENT_RSS_HELP:
			// Each help entry adds its title, a newline, its description and a blank line; trim
			// drops the trailing blank line.
			StringBuilder help = new StringBuilder();
			for (RssDataStructure.RssItem item : RssHelpParser.getInstance().getRssItemArray()) {
				help.append(item.title).append('\n').append(item.description).append("\n\n");
			}
			new AlertDialog.Builder(this).setTitle(R.string.menu_help).setMessage(help.toString().trim())
					.setPositiveButton(R.string.ok, null).show();
			return true;
		default:
			return false;
		}
		mChannelListView.reload();
		return true;
	}

	/** Any finished update or feed check ends the progress dialog and reloads both lists. */
	@Override
	protected void handTaskExcuteEvent(int taskId, int state, int progress, Object result) {
		// Other states are progress reports and are ignored.
		if (state != 1) {
			return;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (taskId == MxTaskDefine.RSS_UPDATE) {
			RssDialog.showUpdateToast(this);
		} else if (taskId == MxTaskDefine.CHECK_RSS_UPDATE) {
			// For a feed check the result is the string id returned by RssUpdateTask.addChannel.
			Toast.makeText(this, (Integer) result, Toast.LENGTH_SHORT).show();
		}
		mChannelListView.reload();
		// The item view exists only after a channel has been opened.
		if (mChannelItemView != null) {
			mChannelItemView.reload();
		}
	}

	private void startUpdate(ArrayList<RssDataStructure.RssChannelData> channels) {
		// Offline, only the network dialog is shown: no progress dialog and no task.
		if (!AppUtils.isNetworkAvailable(this)) {
			RssDialog.checkNetworkDialog(this);
			return;
		}
		// Indeterminate and cancelable; it is dismissed in handTaskExcuteEvent when the task
		// finishes.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.wg_rss_task_updating), true, true);
		MxTaskManager.getInstance().executeTask(new RssUpdateTask(getApplicationContext(),
				getNotifyHandler(), MxTaskDefine.RSS_UPDATE, channels));
	}

	/** The URL is checked to be a feed not yet added, then stored with its items. */
	private void showAddFeedDialog() {
		View view = View.inflate(this, R.layout.wg_rss_add_rss_feed_view, null);
		final EditText urlEdit = (EditText) view.findViewById(R.id.rss_feed_url);
		new AlertDialog.Builder(this).setTitle(R.string.wg_rss_add_new_feed_title).setView(view)
				.setPositiveButton(R.string.wg_rss_add_new_feed_add, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// URLUtil.guessUrl completes what was typed into a full URL before the
						// network check; the result is final because the background task below
						// reads it.
						final String url = URLUtil.guessUrl(urlEdit.getText().toString().trim());
						if (!AppUtils.isNetworkAvailable(RssActivity.this)) {
							RssDialog.checkNetworkDialog(RssActivity.this);
							return;
						}
						mProgressDialog = ProgressDialog.show(RssActivity.this, null,
								getString(R.string.wg_rss_connecting), true, true);
						// addChannel does its HTTP fetch and database writes in the background;
						// its string id is the result that handTaskExcuteEvent shows as a toast
						// under CHECK_RSS_UPDATE.
						MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(getNotifyHandler(),
								MxTaskDefine.CHECK_RSS_UPDATE) {
							@Override
							protected void doTaskInBackground() {
								putExecuteResult(RssUpdateTask.addChannel(url));
							}
						});
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Marks the item read and reads it in the browser as the RSS reader. */
	private void openItem(RssDataStructure.RssChannelData channel, RssDataStructure.RssItem item) {
		ContentValues cv = new ContentValues();
		cv.put(MxTableDefine.RssChannelItemColumns.READ, 1);
		BrowserDatabase.getInstance().getUserDb().update(MxTableDefine.RSS_CHANNEL_ITEM, cv, "_id=?",
				new String[] { String.valueOf(item.id) });
		// Stored before finish so that the browser's return to this activity can reopen the
		// channel in setupUI.
		sLastChannelId = channel.id;
		startActivity(new Intent(this, MxBrowserActivity.class)
				.setAction(MxActionDefine.READ_RSS_ACTION).setData(Uri.parse(item.url))
				.putExtra(MxActionDefine.EXTRA_APPLICATION_ID, MxActionDefine.SOURCE_APP_RSS_READER));
		finish();
	}

	/**
	 * A list with its own top and bottom panels, which it puts in place and refreshes whenever it
	 * becomes the active view.
	 */
	private abstract class RssListView<T> extends MxClientView implements AdapterView.OnItemClickListener {
		/**
		 * The adapter is built on this very list, so subclasses reload by changing mRows in place
		 * and then calling notifyDataSetChanged.
		 */
		final ArrayList<T> mRows;
		final ArrayAdapter<T> mAdapter;
		final View mTop;
		final View mBottom;

		RssListView(ArrayList<T> rows, int topRes, int bottomRes, final int rowRes) {
			super(RssActivity.this);
			mRows = rows;
			mTop = View.inflate(getContext(), topRes, null);
			mBottom = View.inflate(getContext(), bottomRes, null);
			mAdapter = new ArrayAdapter<T>(getContext(), rowRes, mRows) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Recycled rows are passed back to bindRow, so each bindRow must set every
					// view of a row.
					View row = convertView != null ? convertView : View.inflate(getContext(), rowRes, null);
					bindRow(row, getItem(position));
					return row;
				}
			};
			MxListView list = new MxListView(getContext());
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(this);
			// The list is the view's first child; ChannelListView finds it with getChildAt(0).
			addView(list);
		}

		abstract void bindRow(View row, T data);

		abstract void reload();

		void bindButton(int id, int commandId) {
			// The id is looked up in the bottom panel, so every bound button must belong to the
			// bottomRes layout.
			bindClickEvent(id, mBottom.findViewById(id), commandId, RssActivity.this);
		}

		@Override
		public void onActive() {
			setTopContentView(mTop);
			setBottomContentView(mBottom);
			// Reloading on each activation means the list shows fresh rows, such as unread counts
			// changed by reading items, whenever it becomes the active view.
			reload();
		}
	}

	private class ChannelListView extends RssListView<RssDataStructure.RssChannelData> implements
			MxContextMenu.MxContextMenuListener {

		ChannelListView() {
			super(new ArrayList<RssDataStructure.RssChannelData>(), R.layout.wg_rss_manager_head,
					R.layout.wg_rss_mgr_view_bottom, R.layout.wg_rss_mgr_list_item);
			((TextView) mTop.findViewById(R.id.rss_mgr_title)).setText(R.string.wg_rss_mgr_title);
			bindButton(R.id.rss_mgr_return, CommandDef.EVENT_RSS_LIST_RETURN_KEY);
			bindButton(R.id.wg_rss_add_feed, CommandDef.EVENT_RSS_ADD_FEED_KEY);
			bindButton(R.id.rss_mgr_fresh, CommandDef.EVENT_RSS_FRESH_KEY);
			((MxListView) getChildAt(0)).setMxContextMenuListener(this);
			// Loads the rows at once, so mRows is filled even before the view becomes active.
			reload();
		}

		@Override
		void reload() {
			// loadRssChannelData appends to its list, so the old rows are cleared first to avoid
			// duplicates.
			mRows.clear();
			RssUpdateTask.loadRssChannelData(RssActivity.this, mRows);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		void bindRow(View row, RssDataStructure.RssChannelData channel) {
			((ImageView) row.findViewById(R.id.wg_mgr_list_item_favicon)).setImageResource(
					channel.unreadCount > 0 ? R.drawable.list_rss_icon_new : R.drawable.list_rss_icon);
			((TextView) row.findViewById(R.id.wg_mgr_list_title)).setText(channel.title);
			((TextView) row.findViewById(R.id.wg_mgr_list_count)).setText("(" + channel.unreadCount + ")");
			row.findViewById(R.id.wg_mgr_add_to_wg).setVisibility(channel.addWidget ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A new item view is built for each pick and replaces mChannelItemView, which is the
			// one handTaskExcuteEvent reloads.
			mChannelItemView = new ChannelItemView(mRows.get(position));
			activeClientView(mChannelItemView);
		}

		@Override
		public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Records the pressed channel so the menu's commands, run later by
			// handleDefaultCommand, act on it; the widget entry offers add or cancel according to
			// the channel's current flag.
			mMenuChannel = mRows.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			if (mMenuChannel.addWidget) {
				menu.add(getString(R.string.wg_rss_cancel_to_widget), getResources().getDrawable(
						R.drawable.rss_wg_cancel_add_widget), CommandDef.EVENT_RSS_CANCEL_TO_DESK_WIDGET_KEY);
			} else {
				menu.add(getString(R.string.wg_rss_add_to_widget), getResources().getDrawable(
						R.drawable.rss_wg_add_widget_icon), CommandDef.EVENT_RSS_ADD_TO_DESK_WIDGET_KEY);
			}
			menu.add(getString(R.string.wg_rss_update), null, CommandDef.EVENT_RSS_UPDATE);
			menu.add(getString(R.string.wg_rss_mgr_marker_all_had_read), null, CommandDef.EVENT_RSS_MAKE_ALL_READ_KEY);
			menu.add(getString(R.string.wg_rss_mgr_delete), null, CommandDef.EVENT_RSS_DELETE_KEY);
			return true;
		}

		@Override
		public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
			// Menu choices go through the activity's handleCommand with no view.
			RssActivity.this.handleCommand(item.getCommandId(), null);
		}
	}

	private class ChannelItemView extends RssListView<RssDataStructure.RssItem> {
		final RssDataStructure.RssChannelData mChannel;

		ChannelItemView(RssDataStructure.RssChannelData channel) {
			// channel.items is the adapter's backing list, so refilling it in reload updates this
			// view.
			super(channel.items, R.layout.wg_rss_channel_item_view_top,
					R.layout.wg_rss_mgr_channel_item_bottom, R.layout.wg_rss_mgr_channel_item);
			mChannel = channel;
			((TextView) mTop.findViewById(R.id.rss_channel_title)).setText(channel.title);
			bindButton(R.id.channel_item_return, CommandDef.EVENT_RSS_LIST_ITEM_RETURN_KEY);
			bindButton(R.id.channel_item_fresh, CommandDef.EVENT_RSS_FRESH_KEY);
		}

		@Override
		void reload() {
			RssWidgetUpdate.loadChannelItems(BrowserDatabase.getInstance().getUserDb(), mChannel, 0);
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Descriptions are HTML; Html.fromHtml turns them into plain text for the row.
		 */
		@Override
		void bindRow(View row, RssDataStructure.RssItem item) {
			((ImageView) row.findViewById(R.id.wg_rss_channel_item_read_tip)).setImageResource(
					item.read ? R.drawable.list_rss_read : R.drawable.list_rss_unread);
			((TextView) row.findViewById(R.id.wg_mgr_list_title)).setText(item.title);
			((TextView) row.findViewById(R.id.wg_mgr_list_description)).setText(
					Html.fromHtml(item.description).toString());
			((TextView) row.findViewById(R.id.wg_mgr_channel_item_date)).setText(
					RssWidgetUpdate.formatDate(RssActivity.this, item.pubDate));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opening an item finishes this activity, so this view does not survive it.
			openItem(mChannel, mRows.get(position));
		}
	}

	/** The reader's settings, R.xml.wg_rss_setting. */
	public static class RssSettings extends PreferenceActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wg_rss_setting);
		}
	}
}
