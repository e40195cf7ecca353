/*
 * One Robolectric test walks the VAST test screen: the spinner's URL travels in the go button's
 * intent into VastPlayerActivity, whose menu items load and start the ad. The test drives playback
 * through ShadowVideoView's listeners, and toasts record each step up to the final count.
 */
package com.elbenia.vastplayer;

import static com.elbenia.neo.android.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.AdScreensTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VastTestScreenTest {
	@Test
	public void dropdownPicksUrlGoOpensPlayerAndMenuLoadsAndStartsTheAdAgainAfterAnError() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spinner = main.findViewById(R.id.vast_test_spinner);
		spinner.setSelection(1);
		waitFor(() -> true);
		String url = "https://www.elbenia.com/files/vast_preroll.xml";
		assertEquals("1: " + url + "\n" + url, ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.vast_test_go).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(url, started.getStringExtra(VastPlayerActivity.EXTRA_VAST_URL));

		VastPlayerActivity player = Robolectric.buildActivity(VastPlayerActivity.class, started).setup().get();
		// Items go straight to onOptionsItemSelected, so no menu is inflated. Loading ends later,
		// hence the wait for the toast.
		player.onOptionsItemSelected(new RoboMenuItem(R.id.vast_test_load));
		waitFor(() -> "Ad prepared".equals(ShadowToast.getTextOfLatestToast()));
		player.onOptionsItemSelected(new RoboMenuItem(R.id.vast_test_start));
		ShadowVideoView video = AdScreensTest.adVideo(player);
		assertEquals("https://www.elbenia.com/files/ad.mp4", video.getVideoURIString());
		// The error has what 1 (MediaPlayer.MEDIA_ERROR_UNKNOWN) and a null player. The screen
		// must stay open so that start can be tried again.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals("Ad error", ShadowToast.getTextOfLatestToast());
		assertFalse(player.isFinishing());
		player.onOptionsItemSelected(new RoboMenuItem(R.id.vast_test_start));
		// The first start errored and the retry completed, giving 1 shown and 1 errored, after
		// which the player finishes.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("Ads completed: 1 shown, 1 errored", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}
}
