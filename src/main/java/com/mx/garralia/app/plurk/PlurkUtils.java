package com.mx.garralia.app.plurk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.utils.AppUtils;

public class PlurkUtils {
	public static String login(Context c) {
		String status = "";
		String action = "";
		if (AppUtils.isNetworkAvailable(c)) {
			if (Configuration.getInstance(c).hasLogined()) {
				long uid = PlurkApi.getInstance(c).loginSuccess();
				if (uid > -1) {
					action = "load";
					status = "remote&id=" + uid;
				} else {
					action = "login";
					status = "failed";
				}
			} else {
				action = "login";
				status = "not_yet";
			}
		} else {
			if (Configuration.getInstance(c).hasLogined()) {
				action = "load";
				status = "local";
			} else {
				action = "login";
				status = "not_yet_no_networks";
			}
		}
		return "mx://plurk?action=" + action + "&status=" + status;
	}

	public static void markAsRead(final Context c, final Plurks plurks,
			Handler handler) {
		markAsRead(c, plurks, handler, Constant.Task.MARK_AS_READ);
	}

	public static void markAsRead(final Context c, final Plurks plurks,
			Handler handler, int taskId) {
		// Ids are captured before the task starts; when none are unread, no request is made and no
		// message is sent.
		final String[] ids = plurks.getUnreadPlurkIds();
		if (ids == null || ids.length <= 0)
			return;
		MxTaskManager.getInstance().executeTask(
				new MxAsyncTaskRequest(handler, taskId) {
					@Override
					protected void doTaskInBackground() {
						boolean ret = PlurkApi.getInstance(c).markAsRead(ids);
						if (ret) {
							for (Plurk p : plurks.getPlurks()) {
								for (String id : ids) {
									if (id.equals("" + p.getPlurkId() + "")) {
										// Only state 1 is cleared, and other values such as 2 are
										// left as they are.
										if (p.getIsUnread() == 1) {
											p.setIsUnread(0);
										}
										break;
									}
								}
							}
							Intent i = new Intent(
									"com.mx.garralia.plurk.action.MARK_AS_READ");
							i.putExtra("ids", ids);
							c.sendBroadcast(i);
						}
						// Sent on success and on failure alike, with the API result as the
						// payload.
						sendMessage(Constant.MSG.MARK_AS_READ, Boolean.valueOf(ret));
					}
				});
	}
}
