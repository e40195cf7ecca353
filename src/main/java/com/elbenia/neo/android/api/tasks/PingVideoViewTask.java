/*
 * Background task that sends a finished-view ping with the caller's parameters through the
 * inherited pingVideoView and dispatch, and returns nothing.
 */
package com.elbenia.neo.android.api.tasks;

import android.util.Log;

import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.HttpHelper;

import org.json.JSONObject;

import java.util.Map;

/**
 * Logs a finished video view on the server.
 */
public class PingVideoViewTask extends BaseCrApiTask<Void, Void, Void> {
	private static final String TAG = PingVideoViewTask.class.getCanonicalName();

	/**
	 * The caller's map, read only when the task runs in the background.
	 */
	private final Map<String, String> pingParameters;

	public PingVideoViewTask(HttpHelper httpHelper, Map<String, String> pingParameters) {
		super(httpHelper);
		this.pingParameters = pingParameters;
	}

	@Override
	protected Void doInBackground(Void... params) {
		pingVideoView(pingParameters);
		Either<ErrorResult, JSONObject> apiResponse = dispatch();
		// A failure is only logged; the caller gets no result, no error and no retry.
		if (apiResponse.isLeft) {
			Log.e(TAG, "Error logging video view: " + apiResponse.left.toString());
		}
		return null;
	}
}
