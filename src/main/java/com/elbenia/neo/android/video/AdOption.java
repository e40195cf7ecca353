/*
 * Turns the server's preroll and ad-network strings into enums. Both parsers fall back to a
 * default instead of failing, so unknown or null input still gives a usable value.
 */
package com.elbenia.neo.android.video;

/**
 * Whether a video gets a preroll ad, and which ad network serves it.
 */
public final class AdOption {
	private AdOption() {
	}

	public enum PrerollSettings {
		/** A preroll plays before the video. */
		DEFAULT,
		/** No preroll: the server gives this to a user who may watch without ads. */
		NONE;

		/**
		 * Case-sensitive: only an exact "none" gives NONE, while null, "None" and any other value
		 * give DEFAULT.
		 */
		public static PrerollSettings get(String value) {
			return "none".equals(value) ? NONE : DEFAULT;
		}
	}

	public enum AdNetwork {
		ADMOB, VAST, YUME;

		/**
		 * The network the server names ("admob", "vast" or "yume"); AdMob for any other.
		 */
		public static AdNetwork get(String value) {
			for (AdNetwork network : values()) {
				if (network.name().equalsIgnoreCase(value)) {
					return network;
				}
			}
			return ADMOB;
		}
	}
}
