/*
 * Shows the app's settings screen from a preference XML resource, filling in the summaries of the
 * version and user entries and locking the screen to portrait.
 */
package com.elbenia.neo.android.activity;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.util.PreferencesStore;

public class SettingsActivityLegacy extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mobile_screen_settings);
		setTitle(R.string.settings_title);
		addPreferencesFromResource(R.xml.preference_settings);
		
		Preference version = findPreference("version");
		version.setSummary(getVersionName());
		
		// The user summary falls back to a resource string when PreferencesStore reports no login,
		// so getCredentials is read only while logged in.
		final String userName;
		if (PreferencesStore.isLoggedIn()) {
			userName = PreferencesStore.getCredentials().getUserName();
		} else {
		    userName = getString(R.string.settings_about_user_none);
        }
		
		Preference user = findPreference("user");
		user.setSummary(userName);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	/**
	 * Reads versionName from this package's PackageInfo. If the lookup throws
	 * NameNotFoundException, the error is logged and the initial empty string is returned, so the
	 * summary is left blank and the screen does not fail.
	 */
	private String getVersionName() {
		String result = "";
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
		
		return result;
	}
}
