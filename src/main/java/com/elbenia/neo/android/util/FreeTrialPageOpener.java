/*
 * Opens the upsell page for a media item through a view intent. When the user is logged in, open
 * first fetches an auth token asynchronously; otherwise it goes on with no token. The URL carries
 * the app id, the media id and the install-referrer campaign fields, plus user credentials when
 * the token is valid. The optional listener is told the URL once the intent has been started.
 */
package com.elbenia.neo.android.util;

import android.content.Intent;
import android.net.Uri;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollApplication;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.api.tasks.GetAuthTokenTask;
import com.elbenia.neo.android.types.AuthToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FreeTrialPageOpener {
	private final BaseCrunchyrollActivity activity;
	private final long mediaId;
	/**
	 * Optional. It is read in openUrl after the intent starts, so it must be set before open to
	 * receive the callback.
	 */
	private OnOpenedListener onOpenListener;
	
	public FreeTrialPageOpener(BaseCrunchyrollActivity activity, long mediaId) {
		this.activity = activity;
		this.mediaId = mediaId;
	}
	
	public void setOnOpenListener(OnOpenedListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}
	
	public void open() {
		// When logged in, the URL is built only in the task's completion callback, so the page
		// opens later, not during this call.
		if (PreferencesStore.isLoggedIn()) {
			GetAuthTokenTask getAuthTokenTask = new GetAuthTokenTask(activity);
			getAuthTokenTask.setOnCompleteListener(new GetAuthTokenTask.OnCompleteListener() {
				@Override
				public void onComplete(GetAuthTokenTask task, AuthToken authToken) {
					openUrl(activity, mediaId, authToken);
				}
			});
			getAuthTokenTask.execute();
		} else {
			openUrl(activity, mediaId, AuthToken.NONE);
		}
	}
	
	private void openUrl(BaseCrunchyrollActivity activity, long mediaId, AuthToken authToken) {
		String url = getUpsellUrl(activity.getApp(), mediaId, authToken);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
		if (onOpenListener != null) {
			onOpenListener.onOpen(this, url);
		}
	}
	
	private String getUpsellUrl(CrunchyrollApplication app, long mediaId, AuthToken authToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", app.getAppIdentifier()));
		params.add(new BasicNameValuePair("media_id", Long.toString(mediaId)));
		InstallReferrer ref = PreferencesStore.getInstallReferrer();
		params.add(new BasicNameValuePair("campaign_source", ref.campaignSource()));
		params.add(new BasicNameValuePair("campaign_medium", ref.campaignMedium()));
		params.add(new BasicNameValuePair("campaign_term", ref.campaignTerm()));
		params.add(new BasicNameValuePair("campaign_content", ref.campaignContent()));
		params.add(new BasicNameValuePair("campaign_name", ref.campaignName()));
		if (authToken.isValid()) {
			params.add(new BasicNameValuePair("userId", authToken.getUserId()));
			params.add(new BasicNameValuePair("token", authToken.getToken()));
			params.add(new BasicNameValuePair("tokenTime", authToken.getTokenTime()));
		}
		StringBuilder url = new StringBuilder(app.getString(R.string.upsell_url));
		// At this point params always holds the seven fixed entries, so the query is always
		// appended. Values are form-encoded as UTF-8; for example, the menu's upsell sends
		// media_id=-1.
		if (!params.isEmpty()) {
			url.append("?");
			url.append(URLEncodedUtils.format(params, "UTF-8"));
		}
		return url.toString();
	}
	
	/**
	 * Receives the opener and the full URL, after the view intent has been started.
	 */
	public static interface OnOpenedListener {
		public void onOpen(FreeTrialPageOpener source, String url);
	}
}
