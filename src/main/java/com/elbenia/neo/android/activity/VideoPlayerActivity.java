/*
 * Full-screen player driven by the VideoMetadata carried in its starting intent. On a fresh start
 * it either plays at once or first opens the ad screen for the metadata's network, and starts the
 * video when that screen returns through onActivityResult. Completion broadcasts the media id
 * inside the app package and reports RESULT_OK to the caller; a playback error only finishes the
 * screen.
 */
package com.elbenia.neo.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elbenia.neo.android.CrunchyrollApplication;
import com.elbenia.neo.android.video.AdOption;
import com.elbenia.neo.android.video.VideoMetadata;

/**
 * Plays one video full screen, after the preroll ad when the metadata asks for one. When the
 * video completes, the view is logged through the app's video-view broadcast and the screen
 * finishes with RESULT_OK; when it can't be played, the screen finishes with neither.
 */
public class VideoPlayerActivity extends BaseCrunchyrollActivity {
	/**
	 * Intent key under which startForResult stores the serializable metadata and onCreate reads it
	 * back.
	 */
	static final String EXTRA_VIDEO_METADATA = "videoMetadata";
	/**
	 * Request code given to every ad screen, so onActivityResult can tell an ad's return from any
	 * other result.
	 */
	static final int PREROLL_REQUEST = 1;

	private VideoMetadata videoMetadata;
	private VideoView videoView;

	public static void startForResult(Activity activity, int requestCode, VideoMetadata videoMetadata) {
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		intent.putExtra(EXTRA_VIDEO_METADATA, videoMetadata);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition: the screen was started through startForResult, since the code below
		// dereferences this value.
		videoMetadata = (VideoMetadata) getIntent().getSerializableExtra(EXTRA_VIDEO_METADATA);

		videoView = new VideoView(this);
		setContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				logVideoView();
				setResult(RESULT_OK);
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// A video that can't be played is not logged as watched.
				finish();
				return true;
			}
		});

		// Only a fresh start chooses between ad and video; when the screen is recreated with saved
		// state, nothing is started again here.
		if (savedInstanceState == null) {
			if (videoMetadata.getPrerollSettings() == AdOption.PrerollSettings.NONE) {
				playVideo();
			} else {
				startPreroll();
			}
		}
	}

	/**
	 * Picks the ad screen from the network: VAST gets the metadata's vast URL, YUME and ADMOB get
	 * no URL, and any other value falls to AdMob. Each returns with PREROLL_REQUEST so that
	 * onActivityResult starts the video.
	 */
	private void startPreroll() {
		switch (videoMetadata.getAdNetwork()) {
		case VAST:
			VastActivity.startForResult(this, PREROLL_REQUEST, videoMetadata.getVastUrl());
			break;
		case YUME:
			YumeActivity.startForResult(this, PREROLL_REQUEST);
			break;
		case ADMOB:
		default:
			AdmobActivity.startForResult(this, PREROLL_REQUEST);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the ad screen returns, the video plays.
		if (requestCode == PREROLL_REQUEST) {
			playVideo();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void playVideo() {
		// Plays from the stream URL in the metadata; the listeners set in onCreate handle the end
		// or a failure.
		videoView.setVideoURI(Uri.parse(videoMetadata.getStreamUrl()));
		videoView.start();
	}

	private void logVideoView() {
		Intent intent = new Intent(CrunchyrollApplication.ACTION_LOG_VIDEO_VIEW);
		// Restricting the broadcast to this package means only this app's receivers get it.
		intent.setPackage(getPackageName());
		// The id travels as a string under media_id, e.g. media 1234 is sent as "1234".
		intent.putExtra("media_id", String.valueOf(videoMetadata.getMediaId()));
		sendBroadcast(intent);
	}
}
