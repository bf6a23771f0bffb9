/*
 * Answers connectivity questions using the ConnectivityManager and TelephonyManager obtained once
 * in the constructor.
 */
package com.mx.calnezo.common.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class NetworkStatus {
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;

	public NetworkStatus(Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public boolean isWiFiConnected() {
		boolean result = true;
		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null on a device without that network type, which counts as not
		// connected.
		if (info != null) {
			result = info.getState() == NetworkInfo.State.CONNECTED;
		} else {
			result = false;
		}
		return result;
	}

	public boolean isMobileConnected() {
		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null
				&& info.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * True when either Wi-Fi or mobile data reports CONNECTED; other network types are not
	 * checked.
	 */
	public boolean isConnected() {
		return isWiFiConnected() || isMobileConnected();
	}

	public boolean isRadioOff() {
		ServiceState service = telephonyManager.getServiceState();
		// A null service state is treated as the radio being on.
		return service != null && service.getState() == ServiceState.STATE_POWER_OFF;
	}

}
