/*
 * Static facade over one private SharedPreferences file. It holds the user's name, token and
 * membership under the provider's keys, and last-fetch times for all series, for each series and
 * for each category under a prefix plus the id. It also holds the image-loading switch, the
 * install referrer and a launch count. Every method uses the preferences loaded by initialize, so
 * any call before it fails, and writes use commit, which blocks until the file is saved.
 */
package com.elbenia.neo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.types.UserCredentials;

/**
 * The app's stored state: the logged-in user, when each list was last fetched, and a few settings.
 * initialize must run first; the Application does it.
 */
public final class PreferencesStore {
	static final String PREFERENCES_NAME = "preferencesStore";
	static final String KEY_ALL_SERIES_LAST_UPDATED = "allSeriesLastUpdated";
	static final String PREFIX_SERIES_LAST_UPDATED = "seriesLastUpdated_";
	static final String PREFIX_CATEGORY_LAST_UPDATED = "categoryLastUpdated_";
	static final String KEY_IMAGE_LOADING = "imageLoading";
	static final String KEY_INSTALL_REFERRER = "installReferrer";
	static final String KEY_LAUNCH_COUNT = "launchCount";

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	static final long SERIES_LIST_REFRESH_THRESHOLD = 60 * 60 * 1000L;
	static final long SERIES_REFRESH_THRESHOLD = 60 * 60 * 1000L;

	private static SharedPreferences preferences;

	private PreferencesStore() {
	}

	public static void initialize(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void setCredentials(UserCredentials credentials) {
		// All three values go in one commit, so a reader never sees a new name alongside an old
		// token.
		preferences.edit()
				.putString(CrunchyrollProvider.KEY_USER_NAME, credentials.getUserName())
				.putString(CrunchyrollProvider.KEY_USER_TOKEN, credentials.getUserToken())
				.putInt(CrunchyrollProvider.KEY_USER_MEMBERSHIP, credentials.getUserMembership())
				.commit();
	}

	/**
	 * Returns null when nobody is logged in.
	 */
	public static UserCredentials getCredentials() {
		// Logged in means a token is stored; the name may still be null.
		if (!isLoggedIn()) {
			return null;
		}
		return new UserCredentials.Builder()
				.userName(preferences.getString(CrunchyrollProvider.KEY_USER_NAME, null))
				.userToken(preferences.getString(CrunchyrollProvider.KEY_USER_TOKEN, null))
				.userMembership(preferences.getInt(CrunchyrollProvider.KEY_USER_MEMBERSHIP, 0))
				.build();
	}

	public static boolean isLoggedIn() {
		return preferences.getString(CrunchyrollProvider.KEY_USER_TOKEN, null) != null;
	}

	public static void clearCredentials() {
		// Clears only the login; last-fetch times and settings remain.
		preferences.edit()
				.remove(CrunchyrollProvider.KEY_USER_NAME)
				.remove(CrunchyrollProvider.KEY_USER_TOKEN)
				.remove(CrunchyrollProvider.KEY_USER_MEMBERSHIP)
				.commit();
	}

	public static long getAllSeriesLastUpdated() {
		// 0 when never set, which Misc treats as stale.
		return preferences.getLong(KEY_ALL_SERIES_LAST_UPDATED, 0);
	}

	public static void setAllSeriesLastUpdated(long time) {
		preferences.edit().putLong(KEY_ALL_SERIES_LAST_UPDATED, time).commit();
	}

	public static long getSeriesLastUpdated(long seriesId) {
		// The key is the prefix plus the id, e.g. series 42 uses "seriesLastUpdated_42"; a series
		// never fetched reads as 0.
		return preferences.getLong(PREFIX_SERIES_LAST_UPDATED + seriesId, 0);
	}

	public static void setSeriesLastUpdated(long seriesId, long time) {
		preferences.edit().putLong(PREFIX_SERIES_LAST_UPDATED + seriesId, time).commit();
	}

	public static long getCategoryLastUpdated(long categoryId) {
		return preferences.getLong(PREFIX_CATEGORY_LAST_UPDATED + categoryId, 0);
	}

	public static void setCategoryLastUpdated(long categoryId, long time) {
		preferences.edit().putLong(PREFIX_CATEGORY_LAST_UPDATED + categoryId, time).commit();
	}

	/**
	 * Forgets every last-updated time, so each list is fetched again on its next load.
	 */
	public static void clearRefreshes() {
		SharedPreferences.Editor editor = preferences.edit();
		// Removals are queued on one editor and committed together. Example: allSeriesLastUpdated
		// and seriesLastUpdated_42 are removed, while imageLoading, the login and the launch count
		// stay.
		for (String key : preferences.getAll().keySet()) {
			if (key.equals(KEY_ALL_SERIES_LAST_UPDATED) || key.startsWith(PREFIX_SERIES_LAST_UPDATED)
					|| key.startsWith(PREFIX_CATEGORY_LAST_UPDATED)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/**
	 * Fixed values, not user settings; Misc compares elapsed milliseconds against them.
	 */
	public static long getSeriesListRefreshThreshold() {
		return SERIES_LIST_REFRESH_THRESHOLD;
	}

	public static long getSeriesRefreshThreshold() {
		return SERIES_REFRESH_THRESHOLD;
	}

	public static boolean isImageLoadingEnabled() {
		// On by default, until a false value is stored under the key.
		return preferences.getBoolean(KEY_IMAGE_LOADING, true);
	}

	public static InstallReferrer getInstallReferrer() {
		// With no stored referrer, every campaign field reads as an empty string.
		return new InstallReferrer(preferences.getString(KEY_INSTALL_REFERRER, ""));
	}

	public static void incrementLaunchCount() {
		// A missing count reads as 0, so the first call stores 1.
		preferences.edit().putInt(KEY_LAUNCH_COUNT, preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1).commit();
	}
}
