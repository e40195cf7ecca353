// Stand-in for the AdMob SDK (an ad service that can't be had here): only the members the app calls.
package com.admob.android.ads;

public interface InterstitialAdListener {
	void onReceiveInterstitial(InterstitialAd ad);

	void onFailedToReceiveInterstitial(InterstitialAd ad);
}
