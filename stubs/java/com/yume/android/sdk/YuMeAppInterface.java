// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app implements.
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {
	void YuMeSDK_EventListener(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, String adBlockInfo);

	Context getActivityContext();

	Context getApplicationContext();

	int getStatusBarAndTitleBarHeight();
}
