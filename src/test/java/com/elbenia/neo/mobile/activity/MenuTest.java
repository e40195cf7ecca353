/*
 * Checks that FeaturedListActivity's options menu shows or hides items according to the login
 * state and membership in PreferencesStore, and that each item starts the expected screen. It then
 * checks the summaries that SettingsActivityLegacy shows for the version and the stored user.
 * menuOf rebuilds the menu after the credentials change, and select calls the item handler
 * directly with a fake item.
 */
package com.elbenia.neo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.Menu;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.StandIn;
import com.elbenia.neo.android.activity.SettingsActivityLegacy;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The options menu of the mobile screens, and the settings screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private static Menu menuOf(FeaturedListActivity screen) {
		ShadowActivity shadow = shadowOf(screen);
		// The menu is invalidated and read again, so it reflects credentials stored since it was
		// last built.
		screen.invalidateOptionsMenu();
		StandIn.waitFor(() -> true);
		return shadow.getOptionsMenu();
	}

	private static Intent select(FeaturedListActivity screen, int itemId) {
		screen.onOptionsItemSelected(new RoboMenuItem(itemId));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void itemsFollowLoginStateAndMembershipAndOpenTheirScreens() {
		FeaturedListActivity screen = Robolectric.buildActivity(FeaturedListActivity.class).setup().get();
		Menu menu = menuOf(screen);
		// Logged out: log in and upsell are visible, log out is hidden, and refresh is always
		// shown.
		assertTrue(menu.findItem(R.id.main_menu_log_in).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_log_out).isVisible());
		assertTrue(menu.findItem(R.id.main_menu_upsell).isVisible());
		assertTrue(menu.findItem(R.id.main_menu_refresh).isVisible());

		// After credentials with membership 4 are stored, log in and upsell are hidden and log out
		// is shown.
		PreferencesStore.setCredentials(new UserCredentials.Builder().userName("a").userToken("t").userMembership(4).build());
		menu = menuOf(screen);
		assertFalse(menu.findItem(R.id.main_menu_log_in).isVisible());
		assertTrue(menu.findItem(R.id.main_menu_log_out).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_upsell).isVisible());

		// Settings is started plainly, while log in and log out are started for a result so their
		// outcome comes back to the screen.
		assertEquals(SettingsActivityLegacy.class.getName(), select(screen, R.id.main_menu_settings).getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_log_in));
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_log_out));
		assertEquals(LogoutActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Once the credentials are cleared, upsell opens a VIEW intent rather than an app screen.
		PreferencesStore.clearCredentials();
		assertEquals(Intent.ACTION_VIEW, select(screen, R.id.main_menu_upsell).getAction());
	}

	@Test
	public void settingsShowVersionAndUser() {
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivityLegacy.class).setup().get();
		// The summaries are filled in when the screen is created, so "none" shows with no
		// credentials, and a fresh screen is built after the user is stored.
		assertEquals("1.0", settings.findPreference("version").getSummary());
		assertEquals("none", settings.findPreference("user").getSummary());

		PreferencesStore.setCredentials(new UserCredentials.Builder().userName("me@example.com").userToken("t").build());
		settings = Robolectric.buildActivity(SettingsActivityLegacy.class).setup().get();
		assertEquals("me@example.com", settings.findPreference("user").getSummary());
	}
}
