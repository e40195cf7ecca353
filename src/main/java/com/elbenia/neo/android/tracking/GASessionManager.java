/*
 * Reference-counted owner of the analytics tracker session. initialize must run first, or
 * getInstance returns null. The first increment starts the tracker with the stored key and
 * context; the decrement that brings the count back to zero dispatches the queued events and stops
 * the tracker.
 */
package com.elbenia.neo.android.tracking;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Keeps one analytics session open while counted screens are alive: it starts with the first and
 * is dispatched and stopped with the last.
 */
public final class GASessionManager {
	private static GASessionManager instance;

	private final String apiKey;
	private final Context context;
	/**
	 * Guarded by this object's lock through the two synchronized methods.
	 */
	private int activityCount = 0;

	private GASessionManager(String apiKey, Context context) {
		this.apiKey = apiKey;
		this.context = context;
	}

	public static void initialize(String apiKey, Context context) {
		instance = new GASessionManager(apiKey, context);
	}

	public static GASessionManager getInstance() {
		return instance;
	}

	public synchronized void incrementActivityCount() {
		if (activityCount == 0) {
			GoogleAnalyticsTracker.getInstance().start(apiKey, context);
		}
		activityCount++;
	}

	/**
	 * A decrement at zero is ignored. Example: two increments start the tracker once, the first
	 * decrement leaves 1, and the second dispatches and stops it.
	 */
	public synchronized void decrementActivityCount() {
		if (activityCount == 0) {
			return;
		}
		activityCount--;
		if (activityCount == 0) {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			// Dispatch comes before stop so that events queued during the session are sent.
			tracker.dispatch();
			tracker.stop();
		}
	}
}
