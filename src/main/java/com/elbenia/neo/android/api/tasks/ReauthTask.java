/*
 * Background task that logs the stored user in again by name and token. doInBackground reads the
 * credentials and, if there are any, sends tokenLogin through dispatch. Afterwards onPostExecute
 * either stores the credentials parsed from the reply or clears the stored login and shows the
 * error.
 */
package com.elbenia.neo.android.api.tasks;

import android.util.Log;

import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONObject;

/**
 * Logs a stored user in again with the stored token. Success stores the fresh credentials; a
 * refusal clears them. Nothing is sent when nobody is logged in.
 */
public class ReauthTask extends BaseCrApiTask<Void, Void, Void> {
	private static final String TAG = ReauthTask.class.getCanonicalName();

	protected final BaseCrunchyrollActivity hostActivity;

	/**
	 * Stays null when nobody was logged in, which onPostExecute takes as nothing to do.
	 */
	private Either<ErrorResult, JSONObject> apiResponse;

	public ReauthTask(BaseCrunchyrollActivity hostActivity) {
		super(hostActivity.getHTTPHelper());
		this.hostActivity = hostActivity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		UserCredentials credentials = PreferencesStore.getCredentials();
		// getCredentials returns null when no token is stored.
		if (credentials != null) {
			tokenLogin(credentials.getUserName(), credentials.getUserToken());
			apiResponse = dispatch();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (apiResponse == null) {
			return;
		}
		if (apiResponse.isLeft) {
			Log.e(TAG, "Error logging in again: " + apiResponse.left.toString());
			// Any API error, not only an authorization one, clears the stored login before the
			// error is shown.
			PreferencesStore.clearCredentials();
			showError(hostActivity, apiResponse.left, true);
		} else {
			// The inherited parseLoginAuth turns the reply into the credentials that replace the
			// stored ones.
			PreferencesStore.setCredentials(parseLoginAuth(apiResponse.right));
		}
	}
}
