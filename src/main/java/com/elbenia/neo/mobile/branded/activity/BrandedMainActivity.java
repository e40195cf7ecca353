/*
 * Hub screen of the branded app: each image button opens another screen, and buttons are shown or
 * hidden by login state, membership and string resources. updateScreen runs on every resume and
 * again when the reauthentication task started in onCreate finishes, so the buttons follow the
 * refreshed credentials. Each call reassigns the click listeners, which is harmless because
 * setOnClickListener replaces the previous one. Sign-in and sign-out screens start for a result
 * with request codes 1 and 2, and both web screens use 7.
 */
package com.elbenia.neo.mobile.branded.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.api.tasks.ReauthTask;
import com.elbenia.neo.android.util.FreeTrialPageOpener;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.activity.BaseCrunchyrollMobileActivity;
import com.elbenia.neo.mobile.activity.LoginActivity;
import com.elbenia.neo.mobile.activity.LogoutActivity;

import java.util.Locale;

public class BrandedMainActivity extends BaseCrunchyrollMobileActivity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onPostExecute is delivered on the main thread only after onCreate returns, so the layout
		// set just below is in place when the task's updateScreen call runs.
		new BrandedReauthTask(this).execute();
		
		
      setContentView(R.layout.mobile_screen_branded_root);
      
     
      
	}
	
	@Override
	protected void onResume() {
		updateScreen();
		super.onResume();
	}
	
	private void updateScreen() {
		
		final ImageButton info = (ImageButton) findViewById(R.id.menu_info);
		final ImageButton video = (ImageButton) findViewById(R.id.menu_video);
		final ImageButton premium = (ImageButton) findViewById(R.id.menu_premium);
		final ImageButton more = (ImageButton) findViewById(R.id.menu_more);
		final ImageButton twitter = (ImageButton) findViewById(R.id.menu_twitter);
		final ImageButton login = (ImageButton) findViewById(R.id.menu_login);
		final ImageButton logout = (ImageButton) findViewById(R.id.menu_logout);

		if(info != null)
			info.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					BrandedInfoActivity.show(BrandedMainActivity.this);
				}});
		
		if(video != null)
			video.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					BrandedSeriesDetailActivity.start(BrandedMainActivity.this);
				}});
		
		if(premium != null)
			premium.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FreeTrialPageOpener opener = new FreeTrialPageOpener(BrandedMainActivity.this, -1L);
					opener.open();
				}
			});
		
		more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The format resource gets the locale string, for example "en_US", as its first
				// argument and the app's package name as its second.
				BrandedWebActivity.startForResult(BrandedMainActivity.this, 7, 
						getString(R.string.branded_crunchyroll_more_anime_url, Locale.getDefault().toString(), getPackageName()));
			}});
		
		twitter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				BrandedWebActivity.startForResult(BrandedMainActivity.this, 7, getString(R.string.branded_crunchyroll_twitter_url));
			}});
		
		if(login != null)
			login.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginActivity.startForResult(BrandedMainActivity.this, 1);
				}
			});
		
		if(logout != null)
			logout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LogoutActivity.startForResult(BrandedMainActivity.this, 2);
				}
			});

		// When logged in, login is hidden and logout shown, and premium is hidden only if the
		// stored credentials report membership 2. When logged out, login and premium are shown and
		// logout is hidden.
		final boolean loggedIn = PreferencesStore.isLoggedIn();
		final boolean premiumEnabled;
		if(loggedIn) {
			login.setVisibility(View.GONE);
			logout.setVisibility(View.VISIBLE);
			premiumEnabled = PreferencesStore.getCredentials().hasUserMembership(2);
			if(premiumEnabled)
				premium.setVisibility(View.GONE);
			else
				premium.setVisibility(View.VISIBLE);
		} else {
			login.setVisibility(View.VISIBLE);
			logout.setVisibility(View.GONE);
			premium.setVisibility(View.VISIBLE);
		}
		
		// The comparison is exact and case-sensitive: only the resource value "YES" shows the
		// button, and "yes" or "Y" hides it.
		final boolean hasMoreAnime = getString(R.string.branded_crunchyroll_has_more_anime).equals("YES");
		if(hasMoreAnime)
			more.setVisibility(View.VISIBLE);
		else
			more.setVisibility(View.GONE);
		
		// A URL resource that is empty or only whitespace hides the button; any other text shows
		// it.
		final boolean hasTwitterButton = getString(R.string.branded_crunchyroll_twitter_url) != null && getString(R.string.branded_crunchyroll_twitter_url).trim().length() > 0;
		if(!hasTwitterButton)
			twitter.setVisibility(View.GONE);
		else
			twitter.setVisibility(View.VISIBLE);
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Relies on the inherited menu containing main_menu_refresh, since findItem returns null
		// for a missing id.
		menu.findItem(R.id.main_menu_refresh).setVisible(false);
		
		return true;
	}
	
	/**
	 * A non-static inner class, so that after the parent task's own post-execute work it can call
	 * the enclosing activity's updateScreen and redraw the buttons with the new credentials.
	 */
	public class BrandedReauthTask extends ReauthTask {

		public BrandedReauthTask(BaseCrunchyrollActivity hostActivity) {
			super(hostActivity);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			updateScreen();
		}
	}
}
