/*
 * Static helper, never instantiated, that starts whichever settings activity the current
 * configuration returns.
 */
package com.elbenia.neo.android.activity;

import android.content.Context;
import android.content.Intent;

import com.elbenia.neo.android.config.Configuration;

/**
 * Opens the settings screen that the configuration names.
 */
public final class SettingsActivity {
	private SettingsActivity() {
	}

	public static void start(Context context) {
		context.startActivity(new Intent(context, Configuration.getConfiguration().getSettingsActivity()));
	}
}
