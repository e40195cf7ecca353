// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app calls.
package com.yume.android.sdk;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

public interface YuMeAPIInterface {
	void YuMeSDK_Init(YuMeAdParams adParams, YuMeAppInterface appInterface) throws YuMeException;

	void YuMeSDK_SetParentView(FrameLayout parentView, VideoView videoView, View controlsView) throws YuMeException;

	void YuMeSDK_StartAd(YuMeAdBlockType adBlockType) throws YuMeException;

	void YuMeSDK_BackKeyPressed() throws YuMeException;

	void YuMeSDK_DeInit() throws YuMeException;
}
