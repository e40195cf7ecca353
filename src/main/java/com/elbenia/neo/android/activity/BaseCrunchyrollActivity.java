/*
 * Base activity that every screen extends: it applies the orientation a subclass picks when the
 * screen is created, reaches the shared HTTP helper through the Application object, and holds one
 * progress dialog that callers set and read.
 */
package com.elbenia.neo.android.activity;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elbenia.neo.android.CrunchyrollApplication;
import com.elbenia.neo.android.util.HttpHelper;

/**
 * The base of every screen: the application, its HTTP helper, the screen's progress dialog and its
 * orientation.
 */
public class BaseCrunchyrollActivity extends FragmentActivity {
	/**
	 * Null until setProgressDialog is called; nothing here shows or dismisses it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getOrientation is called inside onCreate, so an override must not depend on fields that
		// a subclass sets later in its own onCreate.
		setRequestedOrientation(getOrientation());
	}

	/**
	 * Subclasses override this to fix the screen orientation; the default leaves the choice to the
	 * system.
	 */
	protected int getOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	public CrunchyrollApplication getApp() {
		// The cast holds only when the manifest names CrunchyrollApplication as the Application
		// class.
		return (CrunchyrollApplication) getApplication();
	}

	public HttpHelper getHTTPHelper() {
		return getApp().getHttpHelper();
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
}
