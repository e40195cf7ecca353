/*
 * Opens UpsellActivity with the request code, media type and media id extras a caller would send.
 * It then checks which page the WebView loads and what each button returns or starts. The page
 * follows the code and the type: 3 is the normal page, 4 premium-only and 5 wifi-only.
 */
package com.elbenia.neo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpsellTest {
	/**
	 * Media id 3001 is always passed, so the result intents can be checked against it.
	 */
	private static UpsellActivity open(int requestCode, MediaType type) {
		Intent intent = new Intent().putExtra(UpsellActivity.EXTRA_REQUEST_CODE, requestCode)
				.putExtra(UpsellActivity.EXTRA_MEDIA_TYPE, type).putExtra(UpsellActivity.EXTRA_MEDIA_ID, 3001L);
		return Robolectric.buildActivity(UpsellActivity.class, intent).setup().get();
	}

	private static String page(UpsellActivity upsell) {
		// Reads the last URL loaded into the WebView, through its shadow.
		return shadowOf((WebView) upsell.findViewById(R.id.upsell_webview)).getLastLoadedUrl();
	}

	@Test
	public void pageFollowsCodeAndMediaType() {
		assertEquals(UpsellActivity.UPSELL_ANIME_NORMAL, page(open(3, MediaType.ANIME)));
		assertEquals(UpsellActivity.UPSELL_DRAMA_PREMIUM_ONLY, page(open(4, MediaType.DRAMA)));
		assertEquals(UpsellActivity.UPSELL_ANIME_WIFI_ONLY, page(open(5, MediaType.ANIME)));
	}

	@Test
	public void noThanksReturns260WithTheMedia() {
		UpsellActivity upsell = open(3, MediaType.ANIME);
		// "No thanks" finishes with 260 and puts the media id back in the result, so the caller
		// knows which media to go on with.
		upsell.findViewById(R.id.upsell_no_thanks).performClick();
		assertTrue(upsell.isFinishing());
		assertEquals(260, shadowOf(upsell).getResultCode());
		assertEquals(3001L, shadowOf(upsell).getResultIntent().getLongExtra(UpsellActivity.EXTRA_MEDIA_ID, -1));
	}

	@Test
	public void signUpOpensTheFreeTrialPageForTheMedia() {
		UpsellActivity upsell = open(4, MediaType.ANIME);
		// Sign-up opens a VIEW intent whose media_id query parameter carries the media, and then
		// closes the upsell.
		upsell.findViewById(R.id.upsell_sign_up).performClick();
		Intent browser = shadowOf(upsell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("3001", browser.getData().getQueryParameter("media_id"));
		assertTrue(upsell.isFinishing());
	}

	@Test
	public void logInPassesASuccessfulLogInBack() {
		UpsellActivity upsell = open(3, MediaType.ANIME);
		upsell.findViewById(R.id.upsell_log_in).performClick();
		Intent login = shadowOf(upsell).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A 258 from the login screen is passed straight on as this screen's own result.
		shadowOf(upsell).receiveResult(login, 258, null);
		assertTrue(upsell.isFinishing());
		assertEquals(258, shadowOf(upsell).getResultCode());

		PreferencesStore.setCredentials(new UserCredentials.Builder().userName("a").userToken("t").build());
		// When credentials are already stored, the log-in button is hidden.
		assertEquals(View.GONE, open(3, MediaType.ANIME).findViewById(R.id.upsell_log_in).getVisibility());
	}
}
