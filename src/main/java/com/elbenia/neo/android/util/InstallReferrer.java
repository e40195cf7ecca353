/*
 * Parses a URL-encoded referrer string once into name-value pairs and exposes the five utm
 * campaign fields.
 */
package com.elbenia.neo.android.util;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The campaign the app was installed from, read from the store's referrer string
 * ("utm_source=...&utm_medium=..."). Every value is empty when none is known.
 */
public final class InstallReferrer {
	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Built by PreferencesStore from the stored string; an empty string gives no pairs, and for a
	 * repeated name the last value wins.
	 */
	InstallReferrer(String referrer) {
		for (NameValuePair pair : URLEncodedUtils.parse(referrer, StandardCharsets.UTF_8)) {
			values.put(pair.getName(), pair.getValue());
		}
	}

	private String get(String name) {
		String value = values.get(name);
		// Example: from "utm_source=a", campaignMedium returns an empty string, never null; a bare
		// "utm_term" with no '=' also reads as empty.
		return value != null ? value : "";
	}

	public String campaignSource() {
		return get("utm_source");
	}

	public String campaignMedium() {
		return get("utm_medium");
	}

	public String campaignTerm() {
		return get("utm_term");
	}

	public String campaignContent() {
		return get("utm_content");
	}

	public String campaignName() {
		return get("utm_campaign");
	}
}
