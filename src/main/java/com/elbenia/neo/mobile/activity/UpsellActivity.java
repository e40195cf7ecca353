/*
 * Shows an upsell page in a WebView and reports the user's choice back to the activity that
 * started it for a result. The request code picks the page variant and the media type picks the
 * drama or anime page. The original media type and id come in through the intent and are returned
 * unchanged, with result code 260, when the user declines. Signing up opens the free-trial page
 * and closes this screen. Logging in goes through LoginActivity; on result 258 this screen passes
 * that code back and finishes.
 */
package com.elbenia.neo.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.util.FreeTrialPageOpener;
import com.elbenia.neo.android.util.PreferencesStore;

public class UpsellActivity extends BaseCrunchyrollMobileActivity {

	final static String EXTRA_REQUEST_CODE = "requestCode";

	final static String EXTRA_MEDIA_TYPE = "mediaType";

	final static String EXTRA_MEDIA_ID = "mediaId";

	/**
	 * Copied from the launching intent in onCreate; the id defaults to -1 when absent.
	 */
	private MediaType forwardMediaType = null;
	private long forwardMediaId = -1;

	static final String UPSELL_ANIME_NORMAL = "file:///android_asset/mobile/upsell_anime.html";
	static final String UPSELL_ANIME_PREMIUM_ONLY = "file:///android_asset/mobile/upsell_anime_premium_only.html";
	static final String UPSELL_ANIME_WIFI_ONLY = "file:///android_asset/mobile/upsell_anime_wifi_only.html";

	static final String UPSELL_DRAMA_NORMAL = "file:///android_asset/mobile/upsell_drama.html";
	static final String UPSELL_DRAMA_PREMIUM_ONLY = "file:///android_asset/mobile/upsell_drama_premium_only.html";
	static final String UPSELL_DRAMA_WIFI_ONLY = "file:///android_asset/mobile/upsell_drama_wifi_only.html";

	/**
	 * @param requestCode
	 *            - selects the upsell page: 3 normal, 4 premium only,
	 *            5 wifi only
	 */
	public static void startForResult(Activity activity,
			int requestCode, MediaType originalMediaType, long originalMediaId) {
		// The request code is sent both as an extra, which picks the page, and as the real request
		// code, so the caller's onActivityResult sees the same value.
		Intent intent = new Intent(activity, UpsellActivity.class);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		intent.putExtra(EXTRA_MEDIA_TYPE, originalMediaType);
		intent.putExtra(EXTRA_MEDIA_ID, originalMediaId);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_screen_upsell);
		
		forwardMediaType = (MediaType)getIntent().getSerializableExtra(EXTRA_MEDIA_TYPE);
		forwardMediaId = getIntent().getLongExtra(EXTRA_MEDIA_ID, -1);

		// Hides the log-in block for a logged-in user when the layout contains it.
		if (PreferencesStore.isLoggedIn()) {
			LinearLayout logIn = (LinearLayout) findViewById(R.id.upsell_log_in);
			if (logIn != null) {
				logIn.setVisibility(View.GONE);
			}
		}

		WebView upsellWebView = (WebView) findViewById(R.id.upsell_webview);
		// A transparent background lets the layout's own background show behind the page.
		upsellWebView.setBackgroundColor(Color.TRANSPARENT);

		// Codes 3, 4 and 5 pick the normal, premium-only and wifi-only page; any other code leaves
		// the WebView empty. Only DRAMA selects the drama pages; any other type, or none, selects
		// anime.
		int requestCode = getIntent().getExtras().getInt(EXTRA_REQUEST_CODE);
		if (requestCode == 3) {
			if (getMediaType() == MediaType.DRAMA) {
				upsellWebView.loadUrl(UPSELL_DRAMA_NORMAL);
			} else {
				upsellWebView.loadUrl(UPSELL_ANIME_NORMAL);
			}
		} else if (requestCode == 4) {
			if (getMediaType() == MediaType.DRAMA) {
				upsellWebView.loadUrl(UPSELL_DRAMA_PREMIUM_ONLY);
			} else {
				upsellWebView.loadUrl(UPSELL_ANIME_PREMIUM_ONLY);
			}
		} else if (requestCode == 5) {
			if (getMediaType() == MediaType.DRAMA) {
				upsellWebView.loadUrl(UPSELL_DRAMA_WIFI_ONLY);
			} else {
				upsellWebView.loadUrl(UPSELL_ANIME_WIFI_ONLY);
			}
		}

		View noThanks = findViewById(R.id.upsell_no_thanks);
		noThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_MEDIA_TYPE, forwardMediaType);
				intent.putExtra(EXTRA_MEDIA_ID, forwardMediaId);
				// Result 260 marks the user declining, and the original media type and id are sent
				// back with it.
				setResult(260, intent);
				finish();
			}
		});

		View signup = findViewById(R.id.upsell_sign_up);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The opener receives the original media id, and this screen finishes only once
				// the opener reports that the page opened.
				FreeTrialPageOpener pageOpener = new FreeTrialPageOpener(
						UpsellActivity.this, forwardMediaId);
				pageOpener.setOnOpenListener(new FreeTrialPageOpener.OnOpenedListener() {

					@Override
					public void onOpen(FreeTrialPageOpener opener, String url) {
						finish();
					}
				});
				pageOpener.open();
			}
		});

		View loginButton = findViewById(R.id.upsell_log_in);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses request code 1; the outcome arrives in onActivityResult.
				LoginActivity.startForResult(UpsellActivity.this, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 258 from login is handled here; any other result leaves this screen open.
		switch (resultCode) {
		case 258:
			// Login succeeded
			setResult(258);
			// finish does not end this method, so the log line below still runs.
			finish();

			Log.i(getClass().getSimpleName(), "Login successful");
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Both items are hidden here. This relies on the base class menu containing them, since
		// findItem would otherwise return null.
		MenuItem upsellItem = menu.findItem(R.id.main_menu_upsell);
		upsellItem.setVisible(false);

		MenuItem refreshItem = menu.findItem(R.id.main_menu_refresh);
		refreshItem.setVisible(false);

		return true;
	}

	private MediaType getMediaType() {
		// Reads the same extra that onCreate copies into forwardMediaType.
		return (MediaType) getIntent().getExtras().getSerializable(
				UpsellActivity.EXTRA_MEDIA_TYPE);
	}
}
