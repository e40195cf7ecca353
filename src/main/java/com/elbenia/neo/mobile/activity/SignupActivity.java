/*
 * A signup form that reads a username and password and passes them to SignupTask, while cancel
 * simply finishes the activity. It is started for a result through startForResult, but this class
 * itself never sets a result.
 */
package com.elbenia.neo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.api.tasks.SignupTask;

public class SignupActivity extends BaseCrunchyrollMobileActivity {

	private EditText loginField;
	private EditText passwordField;
	private Button okayButton;
	private Button cancelButton;
	private TextView extraTextView;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mobile_screen_signup);

		setTitle(R.string.sign_up);

		// Cache UI references
		loginField = (EditText) findViewById(R.id.login_field);
		passwordField = (EditText) findViewById(R.id.password_field);

		okayButton = (Button) findViewById(R.id.okay_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		extraTextView = (TextView) findViewById(R.id.extra_text);

		// Don't need to touch the mouse/D-Pad to switch fields
		loginField.setNextFocusDownId(R.id.password_field);
		passwordField.setNextFocusDownId(R.id.okay_button);

		// Button click handlers
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are taken as typed, empty strings included, with no checks here.
				// Each tap starts a new SignupTask.
				String username = loginField.getText().toString();
				String password = passwordField.getText().toString();
				new SignupTask(SignupActivity.this, username, password).execute();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Makes links in the extra text respond to taps.
		extraTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The requestCode is handed back to the caller's onActivityResult.
	 */
	public static void startForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, SignupActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
}
