/*
 * Background task that gets a web-login token for the current user and hands it to an optional
 * listener after the background work ends. It calls the inherited getAuthToken and then dispatch,
 * and builds an AuthToken from user_id, token and token_time in the reply's data object. Every
 * failure becomes AuthToken.NONE, so the listener must check isValid rather than null.
 */
package com.elbenia.neo.android.api.tasks;

import android.util.Log;

import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.AuthToken;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.functional.Either;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a token that lets a web page log the current user in. The listener gets
 * AuthToken.NONE when that fails.
 */
public class GetAuthTokenTask extends BaseCrApiTask<Void, Void, AuthToken> {
	private static final String TAG = GetAuthTokenTask.class.getCanonicalName();

	/**
	 * Optional; while it is null the result is dropped.
	 */
	private OnCompleteListener onCompleteListener;

	public GetAuthTokenTask(BaseCrunchyrollActivity hostActivity) {
		super(hostActivity.getHTTPHelper());
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	@Override
	protected AuthToken doInBackground(Void... params) {
		getAuthToken();
		Either<ErrorResult, JSONObject> apiResponse = dispatch();
		// An API error ends in NONE instead of an exception, so the result handed on is never
		// null.
		if (apiResponse.isLeft) {
			Log.e(TAG, "Error getting auth token: " + apiResponse.left.toString());
			return AuthToken.NONE;
		}
		try {
			// A missing data object or a missing one of the three keys throws JSONException, which
			// also ends in NONE.
			JSONObject data = apiResponse.right.getJSONObject("data");
			return new AuthToken(data.getString("user_id"), data.getString("token"), data.getString("token_time"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return AuthToken.NONE;
		}
	}

	@Override
	protected void onPostExecute(AuthToken authToken) {
		// Runs after doInBackground; a listener must be set before then to receive the token.
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(this, authToken);
		}
	}

	public interface OnCompleteListener {
		void onComplete(GetAuthTokenTask task, AuthToken authToken);
	}
}
