// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app calls.
package com.yume.android.sdk;

public enum YuMeAdEvent {
	YUME_ADEVENT_ADABSENT, YUME_ADEVENT_ADPRESENT, YUME_ADEVENT_ADPLAYING, YUME_ADEVENT_ADCOMPLETED, YUME_ADEVENT_ADERROR
}
