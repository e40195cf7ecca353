/*
 * Background task that fetches one media's playback data and ACL verdict. On success it writes
 * acl_check into that media's provider row and builds VideoMetadata from stream_url, preroll,
 * ad_network and vast_url. An API error or malformed data gives metadata with no stream URL, and
 * onPostExecute shows an API error through the host activity.
 */
package com.elbenia.neo.android.api.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.util.Log;

import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.video.AdOption;
import com.elbenia.neo.android.video.VideoMetadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches whether the user may watch a media now and what the player needs. The fresh ACL result
 * is written into the media row; on a failure the metadata returned is not valid.
 */
public class GetVideoWithAclTask extends BaseCrApiTask<Void, Void, VideoMetadata> {
	private static final String TAG = GetVideoWithAclTask.class.getCanonicalName();

	/**
	 * Used both for its content resolver in the background and for showing an error afterwards.
	 */
	protected final BaseCrunchyrollActivity hostActivity;
	protected final long mediaId;

	/**
	 * Kept as a field because onPostExecute needs the reply that doInBackground got.
	 */
	private Either<ErrorResult, JSONObject> apiResponse;

	public GetVideoWithAclTask(BaseCrunchyrollActivity hostActivity, long mediaId, MediaType mediaType) {
		super(hostActivity.getHTTPHelper());
		this.hostActivity = hostActivity;
		this.mediaId = mediaId;
	}

	@Override
	protected VideoMetadata doInBackground(Void... params) {
		getVideoWithAcl(mediaId);
		apiResponse = dispatch();

		if (!apiResponse.isLeft) {
			try {
				JSONObject data = apiResponse.right.getJSONObject("data");

				ContentValues values = new ContentValues();
				// acl_check is required: if it is missing, getBoolean throws before the row is
				// updated and before any metadata is built.
				values.put(CrunchyrollProvider.Media.ACL_CHECK.getName(), data.getBoolean("acl_check"));
				// Targets the media row addressed by MEDIA with mediaId appended; only the ACL
				// column is written.
				hostActivity.getContentResolver().update(
						ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.MEDIA, mediaId), values, null, null);

				// Optional fields fall back: stream_url and vast_url to null, while preroll and
				// ad_network pass an empty string to each get.
				return new VideoMetadata(mediaId, data.optString("stream_url", null),
						AdOption.PrerollSettings.get(data.optString("preroll")),
						AdOption.AdNetwork.get(data.optString("ad_network")), data.optString("vast_url", null));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		// Shared fallback for an API error and for a JSON error: no stream URL, DEFAULT preroll,
		// ADMOB network, no vast URL.
		return new VideoMetadata(mediaId, null, AdOption.PrerollSettings.DEFAULT, AdOption.AdNetwork.ADMOB, null);
	}

	@Override
	protected void onPostExecute(VideoMetadata result) {
		// Only an API error reaches the user here; a JSON error has only been logged.
		if (apiResponse.isLeft) {
			Log.e(TAG, "Error getting video: " + apiResponse.left.toString());
			showError(hostActivity, apiResponse.left, true);
		}
	}
}
