/*
 * Drives each preroll screen through Robolectric and checks the result code it finishes with. The
 * VAST cases reach into the player's VideoView and fire its completion and error callbacks by
 * hand, in place of real playback. They then check how the player's counting turns into the
 * screen's result.
 */
package com.elbenia.neo.android;

import static com.elbenia.neo.android.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elbenia.neo.android.activity.AdmobActivity;
import com.elbenia.neo.android.activity.VastActivity;
import com.elbenia.neo.android.activity.YumeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** The preroll screens: RESULT_OK when an ad was shown, 2 when none or on error. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
	/** The video view inside the VastPlayer that a screen shows. */
	public static ShadowVideoView adVideo(Activity screen) {
		// Relies on the player being the content view's first child, and on the VideoView being
		// the player's first child, because VastPlayer adds it before the close view.
		ViewGroup player = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf((VideoView) player.getChildAt(0));
	}

	private static Activity vast(String url) {
		Intent intent = new Intent();
		// A null url leaves the extra out entirely.
		if (url != null) {
			intent.putExtra("vastUrl", url);
		}
		return Robolectric.buildActivity(VastActivity.class, intent).setup().get();
	}

	@Test
	public void admobAndYumeWithNoAdToServeReturn2() {
		Activity admob = Robolectric.buildActivity(AdmobActivity.class).setup().get();
		// The screen may finish later, so the looper is idled until it does.
		waitFor(admob::isFinishing);
		assertEquals(2, shadowOf(admob).getResultCode());

		Activity yume = Robolectric.buildActivity(YumeActivity.class).setup().get();
		waitFor(yume::isFinishing);
		assertEquals(2, shadowOf(yume).getResultCode());
	}

	@Test
	public void vastPlaysEachLinearAdThenReturnsOk() {
		Activity screen = vast("https://www.elbenia.com/files/vast_two_ads.xml");
		ShadowVideoView video = adVideo(screen);
		// The first URI appears only after the load thread posts back and playback starts.
		waitFor(() -> video.getVideoURIString() != null);
		assertEquals("https://www.elbenia.com/files/ad.mp4", video.getVideoURIString());
		// Each call acts as one ad ending; after the first of the two ads, the block is still
		// playing.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(!screen.isFinishing());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void vastWhoseLinearAdsAllFailReturns2() {
		Activity screen = vast("https://www.elbenia.com/files/vast_two_ads.xml");
		ShadowVideoView video = adVideo(screen);
		waitFor(() -> video.getVideoURIString() != null);
		// Two errors for two ads make the block's error count equal its size.
		video.getOnErrorListener().onError(null, 1, 0);
		video.getOnErrorListener().onError(null, 1, 0);
		assertTrue(screen.isFinishing());
		assertEquals(2, shadowOf(screen).getResultCode());
	}

	@Test
	public void vastWithBadUrlOrNoLinearAdReturns2() {
		// Covers no extra, an address that cannot be fetched, and a document without Linear ads;
		// all three must end with result 2.
		for (String url : new String[] { null, "https://www.elbenia.com/files/missing.xml",
				"https://www.elbenia.com/files/vast_no_linear.xml" }) {
			Activity screen = vast(url);
			waitFor(screen::isFinishing);
			assertEquals(url, 2, shadowOf(screen).getResultCode());
		}
	}
}
