// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app calls.
// It answers as the network does when it has no ad to serve: a started ad block reports the ad
// absent, then the block completed, on the main thread after the call returns.
package com.yume.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class YuMeAPIInterfaceImpl implements YuMeAPIInterface {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private YuMeAppInterface appInterface;

	@Override
	public void YuMeSDK_Init(YuMeAdParams adParams, YuMeAppInterface appInterface) throws YuMeException {
		if (adParams == null || appInterface == null) {
			throw new YuMeException("Init needs ad params and an app interface");
		}
		this.appInterface = appInterface;
	}

	@Override
	public void YuMeSDK_SetParentView(FrameLayout parentView, VideoView videoView, View controlsView) throws YuMeException {
		if (appInterface == null) {
			throw new YuMeException("Not initialized");
		}
	}

	@Override
	public void YuMeSDK_StartAd(final YuMeAdBlockType adBlockType) throws YuMeException {
		if (appInterface == null) {
			throw new YuMeException("Not initialized");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (appInterface != null) {
					appInterface.YuMeSDK_EventListener(adBlockType, YuMeAdEvent.YUME_ADEVENT_ADABSENT, null);
				}
				if (appInterface != null) {
					appInterface.YuMeSDK_EventListener(adBlockType, YuMeAdEvent.YUME_ADEVENT_ADCOMPLETED, null);
				}
			}
		});
	}

	@Override
	public void YuMeSDK_BackKeyPressed() throws YuMeException {
	}

	@Override
	public void YuMeSDK_DeInit() throws YuMeException {
		appInterface = null;
	}
}
