/*
 * Gives RSS user feedback in two ways: a network-error dialog whose positive button opens the
 * system wireless settings screen, and a short toast that sums up the last feed update using the
 * count kept by RssUpdateTask. Both methods are static and need a Context that can show UI.
 */
package com.mx.garralia.rss;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;

public class RssDialog {

	public static void checkNetworkDialog(final Context con) {
		AlertDialog dlg = new AlertDialog.Builder(con).setIcon(
				R.drawable.download_state_failed).setTitle(
				con.getText(R.string.alert)).setMessage(
				con.getString(R.string.network_error)).setPositiveButton(
				con.getText(R.string.wg_rss_set_network),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN);
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						intent.setComponent(comp);
						try {
							// Launching by explicit component can fail if that settings activity
							// is missing; the exception is printed and the dialog simply closes.
							con.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(con.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dlg.show();
	}

	public static void showUpdateToast(Context con) {
		StringBuilder sb = new StringBuilder();

		int count = RssUpdateTask.getUpdateCount();
		// A count of 3 gives the finished message followed by "(3)"; zero or a negative count
		// shows the plain data-updated message instead.
		if (count > 0) {
			sb.append(con.getString(R.string.wg_rss_update_finished));
			sb.append("(").append(count).append(")");
		} else
			sb.append(con.getString(R.string.wg_rss_data_updated));

		Toast.makeText(con, sb, Toast.LENGTH_SHORT).show();

	}
}
