/*
 * Wires three buttons: one to the login task, one to finishing, and one to the sign-up screen.
 * onActivityResult then decides whether the sign-up outcome should end this screen too. Callers
 * open it through startForResult so that outcome reaches them.
 */
package com.elbenia.neo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.api.tasks.LoginTask;

/**
 * Collects an email and password and hands them to LoginTask. A user without an account goes on to
 * sign up from here; a successful sign-up (258) is passed back to this screen's caller.
 */
public class LoginActivity extends BaseCrunchyrollMobileActivity {

	/**
	 * The field is read only when okay is tapped, so the task gets the text as it stands at that
	 * moment.
	 */
	private EditText loginField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mobile_screen_login);

		setTitle(R.string.log_in);

		loginField = (EditText) findViewById(R.id.login_field);
		passwordField = (EditText) findViewById(R.id.password_field);

		// Pressing next on the keyboard moves from the email field to the password field, then to
		// the okay button.
		loginField.setNextFocusDownId(R.id.password_field);
		passwordField.setNextFocusDownId(R.id.okay_button);

		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No local checks are made here, so empty fields reach the server, which refuses them.
				new LoginTask(LoginActivity.this, loginField.getText().toString(),
						passwordField.getText().toString()).execute();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED.
				finish();
			}
		});
		findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is never checked on return; onActivityResult looks only at the
				// result code.
				SignupActivity.startForResult(LoginActivity.this, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than 258 goes to the base class. 258 is copied into this screen's
		// own result, so it reaches whoever started the login.
		if (resultCode == 258) {
			setResult(258);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void startForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
}
