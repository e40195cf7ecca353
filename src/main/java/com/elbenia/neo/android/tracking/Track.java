/*
 * Static wrappers, one per analytics event, all sent through the shared tracker under four
 * categories. Every event carries value 0, and its label is the version code, a series id as text,
 * or null. Events are sent to whatever tracker instance is current; nothing here starts a session.
 */
package com.elbenia.neo.android.tracking;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * The app's analytics events, one method each.
 */
public final class Track {
	static final String CATEGORY_APP = "app";
	static final String CATEGORY_USER = "user";
	static final String CATEGORY_CONTENT = "content";
	static final String CATEGORY_ADS = "ads";

	private Track() {
	}

	/**
	 * All events pass through here, so the value given to trackEvent is always 0.
	 */
	private static void event(String category, String action, String label) {
		GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, 0);
	}

	public static void appStart(String versionCode) {
		// The version code string becomes the label, so starts can be split by version.
		event(CATEGORY_APP, "start", versionCode);
	}

	public static void logInSuccess() {
		event(CATEGORY_USER, "logInSuccess", null);
	}

	public static void logInFailed() {
		event(CATEGORY_USER, "logInFailed", null);
	}

	public static void logOut() {
		event(CATEGORY_USER, "logOut", null);
	}

	public static void refreshSeriesList() {
		event(CATEGORY_CONTENT, "refreshSeriesList", null);
	}

	public static void forceRefreshSeriesList() {
		event(CATEGORY_CONTENT, "forceRefreshSeriesList", null);
	}

	/**
	 * The series id becomes the label, e.g. 42 is sent as "42".
	 */
	public static void refreshSeriesMediaList(long seriesId) {
		event(CATEGORY_CONTENT, "refreshSeriesMediaList", String.valueOf(seriesId));
	}

	public static void forceRefreshSeriesMediaList(long seriesId) {
		event(CATEGORY_CONTENT, "forceRefreshSeriesMediaList", String.valueOf(seriesId));
	}

	/**
	 * The YuMe ad events carry no label; only the action tells them apart.
	 */
	public static void yumeAdAbsent() {
		event(CATEGORY_ADS, "yumeAdAbsent", null);
	}

	public static void yumeAdPlaying() {
		event(CATEGORY_ADS, "yumeAdPlaying", null);
	}

	public static void yumeAdError() {
		event(CATEGORY_ADS, "yumeAdError", null);
	}
}
