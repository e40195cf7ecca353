/*
 * Shows one page in a full-screen WebView built in code. The address comes from the EXTRA_URL
 * extra that startForResult puts into the intent. The options menu is suppressed.
 */
package com.elbenia.neo.mobile.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.mobile.activity.BaseCrunchyrollMobileActivity;

public class BrandedWebActivity extends BaseCrunchyrollMobileActivity {

	public static final String EXTRA_URL = "extraUrl";
	
	private String webUrl;
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webView = new WebView(this);
		

		setContentView(webView);
		
		setTitle(R.string.branded_crunchyroll_series_name);
		
		restoreURL(savedInstanceState);
		
		webView.loadUrl(webUrl);
	}

	/**
	 * webUrl is always null when onCreate calls this, so the intent extra is read on every
	 * creation and savedInstanceState goes unused. Without extras, webUrl stays null.
	 */
	private final void restoreURL(Bundle savedInstanceState) {
		if(webUrl == null) {
			final Bundle intentExtras = getIntent().getExtras();
			if(intentExtras != null) {
				webUrl = intentExtras.getString(EXTRA_URL);
			}
		}
	}
	
	public static void startForResult(Activity activity, int requestCode, String webUrl) {
		Log.i("opening", webUrl);
		final Intent intent = new Intent(activity, BrandedWebActivity.class);
		intent.putExtra(EXTRA_URL, webUrl);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being displayed at all.
		return false;
	}
}
