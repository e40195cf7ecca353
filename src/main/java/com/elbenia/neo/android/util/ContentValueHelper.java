/*
 * One overload per boxed type, each skipping null, so an absent value leaves the key out of the
 * ContentValues instead of storing a null for it.
 */
package com.elbenia.neo.android.util;

import android.content.ContentValues;

/**
 * Puts a value into ContentValues only when it is not null.
 */
public final class ContentValueHelper {
	private ContentValueHelper() {
	}

	/**
	 * Example: a null Long leaves values unchanged, while 5L puts key = 5, replacing any value
	 * already under key.
	 */
	public static void putIfNotNull(ContentValues values, String key, Long value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	public static void putIfNotNull(ContentValues values, String key, Integer value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	public static void putIfNotNull(ContentValues values, String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	public static void putIfNotNull(ContentValues values, String key, Boolean value) {
		if (value != null) {
			values.put(key, value);
		}
	}
}
