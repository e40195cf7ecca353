// Stand-in for the AdMob SDK (an ad service that can't be had here): only the members the app calls.
package com.admob.android.ads;

public final class AdManager {
	private static String publisherId;
	private static String interstitialPublisherId;
	private static String[] testDevices = new String[0];

	private AdManager() {
	}

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static void setInterstitialPublisherId(String id) {
		interstitialPublisherId = id;
	}
}
