/*
 * Walks the play button on MediaDetailActivity through each outcome: hidden for media 3004, the
 * premium-only upsell, the wifi-only upsell on mobile data, the normal upsell, and
 * VideoPlayerActivity with or without an AdmobActivity preroll. The request code tells the routes
 * apart: 3, 4 and 5 are the normal, premium-only and wifi-only upsells, as UpsellTest maps them,
 * and 6 is the player. The @Before step stores series 1001's episodes, so media ids 3001 to 3004
 * can be found. Connectivity is set through the ConnectivityManager shadow.
 */
package com.elbenia.neo.mobile.activity;

import static com.elbenia.neo.android.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollApplication;
import com.elbenia.neo.android.StandIn;
import com.elbenia.neo.android.activity.AdmobActivity;
import com.elbenia.neo.android.activity.VideoPlayerActivity;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.branded.activity.BrandedSeriesDetailActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Play from the media screen: the ACL decision, the upsell, the preroll and the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	@Before
	public void fetchEpisodes() {
		BrandedSeriesDetailActivity screen = Robolectric.buildActivity(BrandedSeriesDetailActivity.class).setup().get();
		// Waits until the series data is stored and the screen is idle, so every test starts with
		// the episodes present.
		waitFor(() -> PreferencesStore.getSeriesLastUpdated(1001) > 0 && screen.getProgressDialog() == null);
	}

	private static MediaDetailActivity openMedia(long mediaId) {
		Intent intent = new Intent().putExtra(MediaDetailActivity.EXTRA_MEDIA_ID, mediaId)
				.putExtra(MediaDetailActivity.EXTRA_SERIES_TITLE, "Lantern Road");
		return Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();
	}

	/** Taps play and waits for the screen it leads to. */
	private static ShadowActivity.IntentForResult play(MediaDetailActivity detail) {
		// The decision about where to go is made after the click, so this polls with peek, which
		// leaves the intent in place, and then takes it.
		detail.findViewById(R.id.media_detail_play).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
		return shadowOf(detail).getNextStartedActivityForResult();
	}

	private static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network. Whether it is TYPE_WIFI or TYPE_MOBILE decides between the
		// wifi-only upsell and the normal route.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static VideoView videoOf(Activity player) {
		// The player puts its VideoView as the first child of the content frame, so the view is
		// found there rather than by id.
		return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void unreleasedEpisodeDoesNothing() {
		MediaDetailActivity detail = openMedia(3004);
		// Media 3004's play button is hidden, and even a direct click starts nothing.
		assertEquals(View.GONE, detail.findViewById(R.id.media_detail_play).getVisibility());
		detail.findViewById(R.id.media_detail_play).performClick();
		waitFor(() -> true);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void premiumOnlyEpisodeOffersPremiumToAFreeUser() {
		Intent intent = new Intent().putExtra(MediaDetailActivity.EXTRA_MEDIA_ID, 3003L)
				.putExtra(MediaDetailActivity.EXTRA_SERIES_TITLE, "Lantern Road");
		// Turning the phone hands the episode to the new screen.
		MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().recreate().get();
		assertEquals("Episode 3", ((TextView) detail.findViewById(R.id.media_detail_title)).getText().toString());
		ShadowActivity.IntentForResult upsell = play(detail);
		assertEquals(UpsellActivity.class.getName(), upsell.intent.getComponent().getClassName());
		// A free user on premium-only media gets request code 4, with the media type passed to the
		// upsell.
		assertEquals(4, upsell.requestCode);
		assertEquals(MediaType.ANIME, upsell.intent.getSerializableExtra(UpsellActivity.EXTRA_MEDIA_TYPE));
	}

	@Test
	public void premiumUserPlaysWithoutAdAndTheViewIsLogged() throws Exception {
		String email = StandIn.newAccount("pw");
		// Membership 2 lets this account play 3003 straight away.
		StandIn.setMembership(email, 2);
		StandIn.logIn(email, "pw");

		ShadowActivity.IntentForResult started = play(openMedia(3003));
		assertEquals(VideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(6, started.requestCode);

		ActivityController<VideoPlayerActivity> controller =
				Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup();
		VideoPlayerActivity player = controller.get();
		// With no preroll for a premium user, the player starts nothing and goes straight to the
		// video.
		assertNull(shadowOf(player).getNextStartedActivityForResult());
		// Turning the phone keeps the video going.
		Configuration landscape = new Configuration(player.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change is handled in place: the video is read from controller.get(), but the
		// original player reference is the one that finishes.
		controller.configurationChange(landscape);
		VideoView video = videoOf(controller.get());
		assertEquals("https://www.elbenia.com/files/episode.mp4", shadowOf(video).getVideoURIString());
		// Completion finishes the player with RESULT_OK.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

		// The view is logged after playback, so the test polls the recorded entries for one with
		// this user and media id "3003".
		waitFor(() -> {
			JSONArray recorded = StandIn.recorded();
			for (int i = 0; i < recorded.length(); i++) {
				if (email.equals(recorded.optJSONObject(i).optString("user"))
						&& "3003".equals(recorded.optJSONObject(i).optString("media_id"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void freeUserOnMobileIsToldWifiAndOnWifiDeclinesUpsellThenGetsPrerollAndAFailedStreamIsNotLogged() {
		setWifi(false);
		MediaDetailActivity detail = openMedia(3001);
		// On mobile data a free user gets request code 5.
		assertEquals(5, play(detail).requestCode);

		setWifi(true);
		ShadowActivity.IntentForResult upsell = play(detail);
		assertEquals(3, upsell.requestCode);
		// On wifi the normal upsell (code 3) opens. Answering it with 260 makes the detail screen
		// start the player.
		shadowOf(detail).receiveResult(upsell.intent, 260, null);
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(VideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup().get();
		// The player first starts AdmobActivity and sets no video URI until the ad returns.
		ShadowActivity.IntentForResult ad = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(AdmobActivity.class.getName(), ad.intent.getComponent().getClassName());
		assertNull(shadowOf(videoOf(player)).getVideoURIString());

		// A result code of 2 from the ad screen starts the stream.
		shadowOf(player).receiveResult(ad.intent, 2, null);
		assertEquals("https://www.elbenia.com/files/episode.mp4", shadowOf(videoOf(player)).getVideoURIString());

		// onError returns true and finishes the player with RESULT_CANCELED. Unlike a completed
		// stream, it sends no ACTION_LOG_VIDEO_VIEW broadcast.
		assertTrue(shadowOf(videoOf(player)).getOnErrorListener().onError(null, 1, 0));
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> CrunchyrollApplication.ACTION_LOG_VIDEO_VIEW.equals(i.getAction())));
	}
}
