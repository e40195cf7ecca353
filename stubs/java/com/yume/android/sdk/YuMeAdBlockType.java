// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app calls.
package com.yume.android.sdk;

public enum YuMeAdBlockType {
	YUME_ADBLOCKTYPE_PREROLL
}
