/*
 * Bundles a media id, stream URL, preroll choice, ad network and VAST URL into one serializable
 * value. Everything is fixed by the constructor except the preroll, which setPrerollSettings can
 * change later.
 */
package com.elbenia.neo.android.video;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * What the player needs for one media: its stream and its preroll. It travels in the player's
 * intent.
 */
public class VideoMetadata implements Serializable {
	/**
	 * A fixed id, so a serialized copy read back by this class matches as long as its fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	private final long mediaId;
	private final String streamUrl;
	/**
	 * The only non-final field, because the preroll choice may be changed after construction.
	 */
	private AdOption.PrerollSettings prerollSettings;
	private final AdOption.AdNetwork adNetwork;
	private final String vastUrl;

	public VideoMetadata(long mediaId, String streamUrl, AdOption.PrerollSettings prerollSettings,
			AdOption.AdNetwork adNetwork, String vastUrl) {
		this.mediaId = mediaId;
		this.streamUrl = streamUrl;
		this.prerollSettings = prerollSettings;
		this.adNetwork = adNetwork;
		this.vastUrl = vastUrl;
	}

	public long getMediaId() {
		return mediaId;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public AdOption.PrerollSettings getPrerollSettings() {
		return prerollSettings;
	}

	public void setPrerollSettings(AdOption.PrerollSettings prerollSettings) {
		this.prerollSettings = prerollSettings;
	}

	public AdOption.AdNetwork getAdNetwork() {
		return adNetwork;
	}

	public String getVastUrl() {
		return vastUrl;
	}

	/**
	 * False when no stream came back.
	 */
	public boolean isValid() {
		// Checks only the stream URL, which fails when null or empty; a missing VAST URL or
		// network does not make the value invalid.
		return !TextUtils.isEmpty(streamUrl);
	}
}
