/*
 * Pins down the rules the screens read from shared state: Misc's staleness checks against
 * PreferencesStore thresholds, membership bits on UserCredentials, the raw SharedPreferences keys
 * PreferencesStore writes, and CookieJar persistence across re-initialisation. These stores are
 * process-wide, so each test writes the state it then reads back.
 */
package com.elbenia.neo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.UserCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;

/** The stored-state and refresh rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Opens the same preferences file PreferencesStore writes, so the stored keys can be checked
	 * directly.
	 */
	private final SharedPreferences raw = context.getSharedPreferences("preferencesStore", Context.MODE_PRIVATE);

	@Test
	public void dataIsStaleOnlyPastItsThreshold() {
		// Staleness is now minus the timestamp compared with the threshold. A timestamp of 0 is
		// always stale, one second past the threshold is stale, and ten seconds inside it is
		// fresh.
		long now = System.currentTimeMillis();
		assertTrue(Misc.shouldRefreshSeriesList(0));
		assertTrue(Misc.shouldRefreshSeriesList(now - PreferencesStore.getSeriesListRefreshThreshold() - 1000));
		assertFalse(Misc.shouldRefreshSeriesList(now - PreferencesStore.getSeriesListRefreshThreshold() + 10000));
		// The category and series checks follow the same rule with their own thresholds. A
		// timestamp of now, or one second ago, is fresh.
		assertFalse(Misc.shouldRefreshCategorySeries(now));
		assertTrue(Misc.shouldRefreshSeries(now - PreferencesStore.getSeriesRefreshThreshold() - 1000));
		assertFalse(Misc.shouldRefreshSeries(now - 1000));
	}

	@Test
	public void membershipIsReadAsBitsAndMediaTypesByValue() {
		// userMembership is a bitmask. 6 is 2|4, so both checks are true, while 2 alone leaves bit
		// 4 clear.
		UserCredentials both = new UserCredentials.Builder().userMembership(6).build();
		assertTrue(both.hasUserMembership(2) && both.hasUserMembership(4));
		UserCredentials anime = new UserCredentials.Builder().userMembership(2).build();
		assertFalse(anime.hasUserMembership(4));
		// MediaType.get looks up by stored value: 2 gives DRAMA, and a value with no match, such
		// as 9, falls back to UNKNOWN instead of failing.
		assertEquals(MediaType.DRAMA, MediaType.get(2));
		assertEquals(MediaType.UNKNOWN, MediaType.get(9));
	}

	@Test
	public void credentialsLiveUnderTheProviderKeysAndRefreshesClearApart() {
		// setCredentials writes name, token and membership under the provider's KEY_ constants,
		// and the raw reads below depend on that.
		PreferencesStore.setCredentials(new UserCredentials.Builder().userName("me").userToken("tok").userMembership(4).build());
		PreferencesStore.setAllSeriesLastUpdated(5);
		PreferencesStore.setCategoryLastUpdated(3, 5);
		assertEquals("me", raw.getString(CrunchyrollProvider.KEY_USER_NAME, null));
		assertEquals("tok", raw.getString(CrunchyrollProvider.KEY_USER_TOKEN, null));
		assertEquals(4, raw.getInt(CrunchyrollProvider.KEY_USER_MEMBERSHIP, 0));

		// clearRefreshes sets the all-series and per-category timestamps back to 0 but leaves the
		// credentials, so isLoggedIn stays true.
		PreferencesStore.clearRefreshes();
		assertEquals(0, PreferencesStore.getAllSeriesLastUpdated());
		assertEquals(0, PreferencesStore.getCategoryLastUpdated(3));
		assertTrue(PreferencesStore.isLoggedIn());

		// clearCredentials removes the keys rather than blanking them, so getCredentials returns
		// null and contains is false.
		PreferencesStore.clearCredentials();
		assertNull(PreferencesStore.getCredentials());
		assertFalse(raw.contains(CrunchyrollProvider.KEY_USER_NAME));
	}

	@Test
	public void persistedCookiesSurviveARestartAndClearingForgetsThem() {
		HttpCookie session = new HttpCookie("sess_id", "abc");
		session.setPath("/");
		session.setVersion(0);
		CookieJar.get().getCookieManager().getCookieStore().add(URI.create("https://www.elbenia.com/"), session);
		// persistCookieStore writes the in-memory store out. initialize then rebuilds the jar from
		// the context, so reading "abc" back proves the cookie was reloaded from storage.
		CookieJar.get().persistCookieStore();
		CookieJar.initialize(context);
		assertEquals("abc", CookieJar.get().getCookieManager().getCookieStore().getCookies().get(0).getValue());

		// Clearing also empties the persisted copy, because re-initialising afterwards yields an
		// empty store.
		CookieJar.get().clearCookieStore();
		CookieJar.initialize(context);
		assertTrue(CookieJar.get().getCookieManager().getCookieStore().getCookies().isEmpty());
	}
}
