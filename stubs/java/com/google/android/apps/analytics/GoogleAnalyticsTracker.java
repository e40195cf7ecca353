// Stand-in for the analytics SDK's tracker (an outside analytics service that can't be had here):
// only the members the app calls. Events are queued between start and stop and written to the log
// (tag "GoogleAnalyticsTracker") when dispatched; nothing leaves the device.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "start " + accountId);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add(category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized boolean dispatch() {
		if (accountId == null) {
			return false;
		}
		for (String event : pending) {
			Log.i(TAG, "event " + event);
		}
		pending.clear();
		return true;
	}

	public synchronized void stop() {
		Log.i(TAG, "stop " + accountId);
		accountId = null;
	}
}
