// Stand-in for the AdMob SDK (an ad service that can't be had here): only the members the app calls.
// It answers as the network does when it has no ad to serve: every request fails to receive one,
// reported on the main thread after the request returns.
package com.admob.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	public enum Event {
		PRE_ROLL
	}

	private InterstitialAdListener listener;

	public InterstitialAd(Event event, InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void requestAd(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveInterstitial(InterstitialAd.this);
				}
			}
		});
	}

	public void show(Activity activity) {
		// No ad is ever received, so there is nothing to show.
	}
}
