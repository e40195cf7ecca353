/*
 * All player state (the ad list, the index current and the counters) is touched only on the main
 * thread. The worker thread in load does the network and XML work and hands its list back through
 * mainHandler. Call load, wait for onPrepared, then call start; start may be called again to
 * replay the same list. The shown and errored counters keep growing across replays, so each block
 * compares against a snapshot taken in start.
 */
package com.elbenia.vastplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A view that plays the linear ads of a VAST document one after another. load() fetches and reads
 * the document off the main thread and reports prepared or error; start() plays the ads and
 * reports completion after the last, or error when every ad of the block failed. A tap on an ad
 * opens its click-through for a result with request code 1.
 */
public class VastPlayer extends FrameLayout {
	private static final String TAG = VastPlayer.class.getCanonicalName();
	/**
	 * Request code of the click-through activity, which the hosting activity receives back in
	 * onActivityResult.
	 */
	static final int CLICKTHROUGH_REQUEST = 1;
	/**
	 * Applied to both connect and read, so a stalled server gives up after 30 seconds in each
	 * phase.
	 */
	private static final int TIMEOUT_MS = 30000;

	public interface OnPreparedListener {
		void onPrepared(VastPlayer player);
	}

	public interface OnCompletionListener {
		void onCompletion(VastPlayer player);
	}

	public interface OnErrorListener {
		void onError(VastPlayer player);
	}

	/** One linear ad: its media file and where a tap leads. */
	static final class LinearAd {
		/**
		 * Never empty, because readLinearAds skips any Linear without a media file.
		 */
		final String mediaUrl;
		/**
		 * Null when the Linear has no ClickThrough; a tap on that ad then does nothing.
		 */
		final String clickThrough;

		LinearAd(String mediaUrl, String clickThrough) {
			this.mediaUrl = mediaUrl;
			this.clickThrough = clickThrough;
		}
	}

	/**
	 * Posts the outcome of load to the main looper, where the views and the player state may be
	 * touched.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final VideoView videoView;
	private final TextView closeView;

	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnErrorListener onErrorListener;

	/**
	 * Replaced as a whole on a successful load and never set to null; a failed load leaves the
	 * previous list in place.
	 */
	private List<LinearAd> linearAds = new ArrayList<LinearAd>();
	/**
	 * Index of the ad now playing. It is -1 before the first ad, and equal to the size or past it
	 * once the block has ended.
	 */
	private int current = -1;
	private int numLinearAdsShown;
	private int numLinearAdsErrored;
	/**
	 * The errored count as it stood at the last start. Example: with one earlier error, a two-ad
	 * block where both ads fail gives 3 - 1 = 2, which equals the size, so error is reported.
	 */
	private int numLinearAdsErroredBeforeBlock;

	public VastPlayer(Context context) {
		super(context);

		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A finished ad counts as shown, and the next one begins.
				numLinearAdsShown++;
				playNext();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				numLinearAdsErrored++;
				playNext();
				// Returning true tells VideoView the error is handled, so playNext alone decides
				// what happens next.
				return true;
			}
		});
		videoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the lift opens the link, so one tap opens it once. Returning true keeps the
				// whole gesture; without it the up event would not arrive.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					openClickThrough();
				}
				return true;
			}
		});

		closeView = new TextView(context);
		closeView.setPadding(16, 16, 16, 16);
		// Hidden until start, and hidden again once the block ends.
		closeView.setVisibility(GONE);
		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing skips the ads left and ends the block.
				videoView.stopPlayback();
				// Moves the index to the end, so the increment in playNext leaves the range and
				// takes the end branch, which hides this view and notifies the listener.
				current = linearAds.size();
				playNext();
			}
		});
		addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	public void setCloseText(int resId) {
		closeView.setText(resId);
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		this.onPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.onCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		this.onErrorListener = listener;
	}

	public int getNumLinearAdsShown() {
		return numLinearAdsShown;
	}

	public int getNumLinearAdsErrored() {
		return numLinearAdsErrored;
	}

	/**
	 * Fetches and reads the VAST document off the main thread, then reports prepared, or error
	 * when it can't be read or holds no linear ad.
	 */
	public void load(final String vastUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null when reading throws; the posted check treats null the same as an
				// empty list.
				List<LinearAd> ads = null;
				try {
					ads = readLinearAds(vastUrl);
				} catch (Exception e) {
					Log.e(TAG, "Could not read VAST document " + vastUrl, e);
				}
				// A final copy is needed because ads is reassigned, and the anonymous Runnable can
				// only capture effectively final locals.
				final List<LinearAd> loaded = ads;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded == null || loaded.isEmpty()) {
							notifyError();
						} else {
							linearAds = loaded;
							if (onPreparedListener != null) {
								onPreparedListener.onPrepared(VastPlayer.this);
							}
						}
					}
				});
			}
		}, "VastPlayer.load").start();
	}

	/**
	 * Plays the loaded linear ads from the first; reports error when none is loaded.
	 */
	public void start() {
		if (linearAds.isEmpty()) {
			notifyError();
			return;
		}
		// Reset so a second start replays the list from the first ad.
		current = -1;
		// Snapshot for the all-failed check in playNext.
		numLinearAdsErroredBeforeBlock = numLinearAdsErrored;
		closeView.setVisibility(VISIBLE);
		playNext();
	}

	private void playNext() {
		// Advances first, so starting from -1 this selects ad 0.
		current++;
		if (current < linearAds.size()) {
			videoView.setVideoURI(Uri.parse(linearAds.get(current).mediaUrl));
			videoView.start();
		} else {
			closeView.setVisibility(GONE);
			// Error only when every ad of this block failed. With two ads, one failure and one
			// completion give 1, not 2, so completion is reported.
			if (numLinearAdsErrored - numLinearAdsErroredBeforeBlock == linearAds.size()) {
				notifyError();
			} else if (onCompletionListener != null) {
				onCompletionListener.onCompletion(this);
			}
		}
	}

	private void openClickThrough() {
		// Ignores taps before start and after the block ends, when current is out of range.
		if (current < 0 || current >= linearAds.size()) {
			return;
		}
		String clickThrough = linearAds.get(current).clickThrough;
		// Starting an activity for a result needs an Activity context. The ad is paused while the
		// link is open.
		if (!TextUtils.isEmpty(clickThrough) && getContext() instanceof Activity) {
			videoView.pause();
			((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)),
					CLICKTHROUGH_REQUEST);
		}
	}

	private void notifyError() {
		if (onErrorListener != null) {
			onErrorListener.onError(this);
		}
	}

	static List<LinearAd> readLinearAds(String vastUrl) throws Exception {
		// A plain HTTP GET of the document. getInputStream throws on a connect failure or an error
		// status, and load catches that.
		HttpURLConnection connection = (HttpURLConnection) new URL(vastUrl).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		Document document;
		try (InputStream in = connection.getInputStream()) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// The disconnect runs even when parsing throws.
			connection.disconnect();
		}

		List<LinearAd> ads = new ArrayList<LinearAd>();
		// getElementsByTagName matches at any depth, so every Linear in the document is collected,
		// in document order.
		NodeList linears = document.getElementsByTagName("Linear");
		for (int i = 0; i < linears.getLength(); i++) {
			Element linear = (Element) linears.item(i);
			// Only the first MediaFile inside each Linear is used.
			String mediaUrl = firstText(linear, "MediaFile");
			if (!TextUtils.isEmpty(mediaUrl)) {
				ads.add(new LinearAd(mediaUrl, firstText(linear, "ClickThrough")));
			}
		}
		return ads;
	}

	private static String firstText(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Trimmed, so whitespace around the URL text is dropped. Returns null when the tag is
		// absent.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
