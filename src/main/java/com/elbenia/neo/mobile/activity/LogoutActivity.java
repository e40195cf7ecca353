/*
 * Confirmation screen for logging out, started for a result from the shared menu. The okay button
 * runs a LogoutTask, and cancel finishes the screen without logging out.
 */
package com.elbenia.neo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.api.tasks.LogoutTask;

public class LogoutActivity extends BaseCrunchyrollMobileActivity {
	private Button okayButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_screen_logout);
		setTitle(R.string.log_out);
		okayButton = (Button) findViewById(R.id.okay_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen is not finished here; it stays open while the task runs.
				new LogoutTask(LogoutActivity.this).execute();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Focus starts on cancel, so pressing the confirm key right away cancels rather than logs
		// out.
		cancelButton.requestFocus();
	}
	
	/**
	 * The caller's request code comes back with the result; the shared menu uses 2.
	 */
	public static void startForResult(Activity context, int requestCode) {
		Intent intent = new Intent(context, LogoutActivity.class);
		context.startActivityForResult(intent, requestCode);
	}
}
