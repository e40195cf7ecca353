/*
 * Shows a fixed info page for the branded series in a WebView and hides the refresh menu entry.
 * The page address is built from a format string resource, which gets the series id and the device
 * locale. Other screens open it through the static show method.
 */
package com.elbenia.neo.mobile.branded.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.mobile.activity.BaseCrunchyrollMobileActivity;

import java.util.Locale;

public class BrandedInfoActivity extends BaseCrunchyrollMobileActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mobile_screen_branded_info);
      
		
		setTitle(R.string.branded_crunchyroll_series_name);      
		
		final WebView webview = (WebView)findViewById(R.id.info_webview);
		
      final String seriesId = getString(R.string.branded_crunchyroll_series_id);
      // The format resource gets the series id resource as its first argument and
      // Locale.getDefault().toString(), for example "en_US", as its second.
      final String url = getString(R.string.branded_crunchyroll_more_info_url, seriesId, Locale.getDefault().toString());
		
		webview.loadUrl(url);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static void show(Context context) {
		Intent intent = new Intent(context, BrandedInfoActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu must already hold main_menu_refresh after the superclass call, because
		// Menu.findItem returns null for a missing id and setVisible would then throw.
		menu.findItem(R.id.main_menu_refresh).setVisible(false);
		
		return true;
	}
}
