// Stand-in for the YuMe SDK (an ad service that can't be had here): only the members the app calls.
package com.yume.android.sdk;

public class YuMeException extends Exception {
	private static final long serialVersionUID = 1L;

	public YuMeException(String message) {
		super(message);
	}
}
