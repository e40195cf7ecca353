/*
 * Checks what application start leaves behind: the launch counter, the start analytics event and
 * the video-view receiver. It also checks that the launcher hands on to the main branded screen
 * and closes.
 */
package com.elbenia.neo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.elbenia.neo.android.activity.LauncherActivity;
import com.elbenia.neo.mobile.branded.activity.BrandedMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appStartsAndLauncherOpensTheConfiguredScreen() {
		CrunchyrollApplication app = (CrunchyrollApplication) RuntimeEnvironment.getApplication();
		// Robolectric creates the application before the test runs, so one launch is already
		// counted.
		assertEquals(1, app.getSharedPreferences("preferencesStore", Context.MODE_PRIVATE).getInt("launchCount", 0));
		// Matched by prefix, since the event name goes on past app/start/.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.anyMatch(log -> log.msg.startsWith("event app/start/")));
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction(CrunchyrollApplication.ACTION_LOG_VIDEO_VIEW)));

		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The intent the launcher started is read from its shadow; it is not actually run.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(BrandedMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}
}
