/*
 * Supplies fixed settings for this build: the starting activity, the settings activity and tablet
 * override OFF. It also reads and writes availability notes in a private shared-preferences file.
 */
package com.elbenia.neo.android.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbenia.neo.android.activity.SettingsActivityLegacy;
import com.elbenia.neo.mobile.branded.activity.BrandedMainActivity;

public final class NarutoConfiguration implements IConfiguration {
	final static String AVAILABILITY_NOTES = "availabilityNotes";
	private final Context context;
	
	NarutoConfiguration(Context context) {
		this.context = context;
	}

	@Override
	public Class<?> getInitialActivity() {
		return BrandedMainActivity.class;
	}

	@Override
	public Class<?> getSettingsActivity() {
		return SettingsActivityLegacy.class;
	}

	@Override
	public TabletOverride getTabletOverride() {
		return TabletOverride.OFF;
	}
	
	public String brandedGetAvailabilityNotes() {
		// Reads the same "preferencesStore" file that the setter writes. An absent key yields an
		// empty string.
		SharedPreferences sharedPreferences = context.getSharedPreferences("preferencesStore", Context.MODE_PRIVATE);
		return sharedPreferences.getString(AVAILABILITY_NOTES, "");
	}
	
	public void brandedSetAvailabilityNotes(String availabilityNotes) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("preferencesStore", Context.MODE_PRIVATE);
		// commit writes synchronously, so the notes are stored before this method returns.
		sharedPreferences.edit().putString(AVAILABILITY_NOTES, availabilityNotes).commit();
	}
}
