/*
 * Answers whether the device has an active, connected network by asking the connectivity service
 * for its active network info.
 */
package com.beldabex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers shared by the apps.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Returns true when the active network is connected. Needs the ACCESS_NETWORK_STATE
	 * permission.
	 */
	public static boolean isDeviceConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
