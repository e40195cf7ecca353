// Stand-in for the AdMob SDK (an ad service that can't be had here): only the members the app calls.
// It serves no ads, so the settings are accepted and not used.
package com.admob.android.ads;

public final class AdManager {
	private AdManager() {
	}

	public static void setTestDevices(String[] devices) {
	}

	public static void setPublisherId(String id) {
	}

	public static void setInterstitialPublisherId(String id) {
	}
}
