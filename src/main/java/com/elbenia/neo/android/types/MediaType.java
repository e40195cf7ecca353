/*
 * Each constant carries the int stored in the database; get maps an int back by scanning the three
 * values.
 */
package com.elbenia.neo.android.types;

/**
 * The media type of a series or media, as the server sends it in media_type and the provider
 * stores it.
 */
public enum MediaType {
	UNKNOWN(0), ANIME(1), DRAMA(2);

	private final int dbValue;

	private MediaType(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	public String getDbValueAsString() {
		return String.valueOf(dbValue);
	}

	/**
	 * Any value the app does not know gives UNKNOWN.
	 */
	public static MediaType get(int dbValue) {
		// Example: 2 gives DRAMA, while 7 or -1 falls through to UNKNOWN, the same as 0.
		for (MediaType type : values()) {
			if (type.dbValue == dbValue) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
