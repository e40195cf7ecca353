/*
 * Entry screen that forwards at once to the first activity the configuration names, then finishes.
 */
package com.elbenia.neo.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbenia.neo.android.config.Configuration;

/**
 * The launcher: opens the first screen that the configuration names, and finishes.
 */
public class LauncherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, Configuration.getConfiguration().getInitialActivity()));
		// Finishing right after the start keeps this screen off the back stack, so Back from the
		// first screen leaves the app.
		finish();
	}
}
