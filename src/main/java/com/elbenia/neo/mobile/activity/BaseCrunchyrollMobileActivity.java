/*
 * Base for mobile screens: it fixes portrait orientation and adds a shared options menu. Menu
 * items are shown or hidden from login and membership state, and selections open settings, upsell,
 * log-in or log-out. Subclasses build on this by calling the super methods.
 */
package com.elbenia.neo.mobile.activity;

import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.activity.SettingsActivity;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.FreeTrialPageOpener;
import com.elbenia.neo.android.util.PreferencesStore;

public class BaseCrunchyrollMobileActivity extends BaseCrunchyrollActivity {

	@Override
	protected int getOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mobile_main, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem upsellItem = menu.findItem(R.id.main_menu_upsell);
		UserCredentials user = PreferencesStore.getCredentials();
		// Memberships 2 and 4 count as paid. Null credentials count as unpaid, so the upsell item
		// stays visible.
		boolean isPaid = user != null && (user.hasUserMembership(2) || user.hasUserMembership(4));
		upsellItem.setVisible(!isPaid);
		MenuItem loginItem = menu.findItem(R.id.main_menu_log_in);
		MenuItem logoutItem = menu.findItem(R.id.main_menu_log_out);
		logoutItem.setVisible(PreferencesStore.isLoggedIn());
		// Log-in is shown exactly when log-out is hidden, so only one of the two appears.
		loginItem.setVisible(!logoutItem.isVisible());
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.main_menu_settings:
				SettingsActivity.start(this);
				break;
			case R.id.main_menu_upsell:
				// The menu has no media item, so -1 is sent as the media_id.
				FreeTrialPageOpener opener = new FreeTrialPageOpener(this, -1L);
				opener.open();
				break;
			case R.id.main_menu_log_out:
				// Distinct request codes, 2 here and 1 for login, keep the two activity results
				// apart.
				LogoutActivity.startForResult(this, 2);
				break;
			case R.id.main_menu_log_in:
				LoginActivity.startForResult(this, 1);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
