/*
 * Static checks that decide whether cached lists are stale and whether the device is on Wi-Fi.
 */
package com.elbenia.neo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Misc {
	private Misc() {
	}

	/**
	 * True when the series list was last fetched longer ago than its threshold.
	 */
	public static boolean shouldRefreshSeriesList(long lastUpdated) {
		// Example: a list fetched 61 minutes ago, against the 60-minute threshold, gives true; a
		// lastUpdated of 0, meaning never fetched, is always stale.
		return System.currentTimeMillis() - lastUpdated > PreferencesStore.getSeriesListRefreshThreshold();
	}

	public static boolean shouldRefreshSeries(long lastUpdated) {
		return System.currentTimeMillis() - lastUpdated > PreferencesStore.getSeriesRefreshThreshold();
	}

	public static boolean shouldRefreshCategorySeries(long lastUpdated) {
		// Category series lists reuse the series-list threshold.
		return shouldRefreshSeriesList(lastUpdated);
	}

	public static boolean isOnWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network, when it is not connected, or when its type is
		// anything other than Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
