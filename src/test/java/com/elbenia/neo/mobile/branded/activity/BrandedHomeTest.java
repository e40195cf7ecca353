/*
 * Robolectric tests of BrandedMainActivity's menu with no stored login, with a working one and
 * with a refused stored token, plus the URLs the info and web pages load. Each test builds an
 * activity through full setup and waits where work finishes later. It then checks button
 * visibility or the intent a click starts, which click and target fetch. Logins sit in
 * PreferencesStore, which both the activity and the wait conditions read.
 */
package com.elbenia.neo.mobile.branded.activity;

import static com.elbenia.neo.android.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.StandIn;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.activity.LoginActivity;
import com.elbenia.neo.mobile.activity.LogoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The branded home, its info and web pages, and the free-trial page it opens. */
@RunWith(RobolectricTestRunner.class)
public class BrandedHomeTest {
	/**
	 * Pops the intent from the shadow's started-activity queue, so each call sees only what its
	 * own click started, or null if the click started nothing.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * An intent with no component makes getComponent return null, and then this throws.
	 */
	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void loggedOutHomeShowsLogInAndEachButtonOpensItsScreen() {
		BrandedMainActivity home = Robolectric.buildActivity(BrandedMainActivity.class).setup().get();
		waitFor(() -> true);
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.menu_logout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_premium).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_more).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_twitter).getVisibility());

		assertEquals(BrandedInfoActivity.class.getName(), target(click(home, R.id.menu_info)));
		assertEquals(BrandedSeriesDetailActivity.class.getName(), target(click(home, R.id.menu_video)));
		assertEquals(LoginActivity.class.getName(), target(click(home, R.id.menu_login)));
		// performClick runs the listener even on a GONE view, so the hidden logout button's target
		// is still checked.
		assertEquals(LogoutActivity.class.getName(), target(click(home, R.id.menu_logout)));
		Intent more = click(home, R.id.menu_more);
		assertEquals("https://www.elbenia.com/more_anime?locale=en_US&app=com.elbenia.android.naruto",
				more.getStringExtra(BrandedWebActivity.EXTRA_URL));
		assertEquals("https://www.elbenia.com/twitter",
				click(home, R.id.menu_twitter).getStringExtra(BrandedWebActivity.EXTRA_URL));

		// This page comes in the intent's data URI, not in EXTRA_URL. getQueryParameter gives ""
		// for campaign_source, which is present but empty, and null for the absent token.
		Uri page = click(home, R.id.menu_premium).getData();
		assertEquals("/freetrial", page.getPath());
		assertEquals("com.elbenia.android.naruto", page.getQueryParameter("app_id"));
		assertEquals("-1", page.getQueryParameter("media_id"));
		assertEquals("", page.getQueryParameter("campaign_source"));
		assertEquals(null, page.getQueryParameter("token"));
	}

	@Test
	public void storedUserIsLoggedInAgainWithFreshMembership() {
		String email = StandIn.newAccount("pw");
		StandIn.logIn(email, "pw");
		// Membership is set after logIn, so the wait below passes only once the stored credentials
		// have been refreshed with it.
		StandIn.setMembership(email, 2);

		BrandedMainActivity home = Robolectric.buildActivity(BrandedMainActivity.class).setup().get();
		waitFor(() -> PreferencesStore.getCredentials().hasUserMembership(2));
		assertEquals(View.GONE, home.findViewById(R.id.menu_premium).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.menu_login).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_logout).getVisibility());
	}

	@Test
	public void refusedStoredTokenLogsTheUserOut() {
		PreferencesStore.setCredentials(new UserCredentials.Builder().userName(StandIn.newEmail()).userToken("stale").build());
		BrandedMainActivity home = Robolectric.buildActivity(BrandedMainActivity.class).setup().get();
		// The logout comes later, so the menu is read only after PreferencesStore shows no login.
		waitFor(() -> !PreferencesStore.isLoggedIn());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_login).getVisibility());
	}

	@Test
	public void premiumPageCarriesTheTokenOfALoggedInUser() {
		String email = StandIn.newAccount("pw");
		StandIn.logIn(email, "pw");
		BrandedMainActivity home = Robolectric.buildActivity(BrandedMainActivity.class).setup().get();
		waitFor(() -> true);
		// The intent starts only after later work. peekNextStartedActivity waits for it without
		// taking it off the queue, so getNextStartedActivity still finds it.
		home.findViewById(R.id.menu_premium).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Uri page = shadowOf(home).getNextStartedActivity().getData();
		// An absent parameter gives null and throws here. tokenTime must parse as a long above
		// zero, or parseLong throws.
		assertFalse(page.getQueryParameter("userId").isEmpty());
		assertFalse(page.getQueryParameter("token").isEmpty());
		assertTrue(Long.parseLong(page.getQueryParameter("tokenTime")) > 0);
	}

	@Test
	public void infoPageLoadsTheSeriesUrlAndWebPageLoadsTheGivenUrl() {
		BrandedInfoActivity info = Robolectric.buildActivity(BrandedInfoActivity.class).setup().get();
		WebView infoView = info.findViewById(R.id.info_webview);
		assertEquals("https://www.elbenia.com/series_info/1001?locale=en_US", shadowOf(infoView).getLastLoadedUrl());

		Intent intent = new Intent().putExtra(BrandedWebActivity.EXTRA_URL, "https://www.elbenia.com/twitter");
		BrandedWebActivity web = Robolectric.buildActivity(BrandedWebActivity.class, intent).setup().get();
		// The web activity's WebView has no id, so it is taken as the first child of the content
		// frame. The cast fails for any other content view.
		WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.elbenia.com/twitter", shadowOf(webView).getLastLoadedUrl());
	}
}
