/*
 * The possible outcomes of pressing play: doing nothing, checking the ACL, playing, one of three
 * upsells, or one of two errors.
 */
package com.elbenia.neo.android.types;

/**
 * What tapping play on a media leads to.
 */
public enum ACLState {
	SHOULD_DO_NOTHING,
	SHOULD_CHECK_ACL,
	SHOULD_UPSELL_PREMIUM,
	SHOULD_PLAY_VIDEO,
	SHOULD_UPSELL_NORMAL,
	SHOULD_UPSELL_WIFI,
	ERROR_VIDEO_NOT_AVAILABLE,
	ERROR_OTHER
}
