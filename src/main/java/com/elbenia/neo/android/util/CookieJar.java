/*
 * Process-wide cookie store for HttpHelper. initialize builds the single instance, which loads any
 * saved cookies from private preferences into an in-memory CookieManager that accepts every
 * cookie. persistCookieStore writes each cookie with its URI back to preferences as a JSON array,
 * and clearCookieStore empties both memory and preferences. get returns null until initialize has
 * run.
 */
package com.elbenia.neo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

/**
 * The cookies HttpHelper sends and keeps. They live in memory; persistCookieStore writes them to
 * preferences (after a login) so that the session survives a restart.
 */
public final class CookieJar {
	private static final String TAG = CookieJar.class.getCanonicalName();
	static final String PREFERENCES_NAME = "cookieJar";
	static final String KEY_COOKIES = "cookies";

	private static CookieJar instance;

	private final SharedPreferences preferences;
	/**
	 * Passing null as the store makes CookieManager use its default in-memory store.
	 */
	private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	private CookieJar(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		restoreCookieStore();
	}

	public static void initialize(Context context) {
		instance = new CookieJar(context);
	}

	public static CookieJar get() {
		return instance;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	/**
	 * Only URI, name, value, domain and path are saved, so expiry, secure and other attributes do
	 * not survive a restart.
	 */
	public void persistCookieStore() {
		CookieStore store = cookieManager.getCookieStore();
		JSONArray cookies = new JSONArray();
		try {
			for (URI uri : store.getURIs()) {
				for (HttpCookie cookie : store.get(uri)) {
					cookies.put(new JSONObject().put("uri", uri.toString()).put("name", cookie.getName())
							.put("value", cookie.getValue()).put("domain", cookie.getDomain())
							.put("path", cookie.getPath()));
				}
			}
		} catch (JSONException e) {
			// A JSON error ends the loop, but the cookies gathered before it are still written
			// below.
			Log.e(TAG, e.getMessage(), e);
		}
		// commit writes synchronously and replaces any list saved earlier.
		preferences.edit().putString(KEY_COOKIES, cookies.toString()).commit();
	}

	public void clearCookieStore() {
		cookieManager.getCookieStore().removeAll();
		preferences.edit().remove(KEY_COOKIES).commit();
	}

	private void restoreCookieStore() {
		try {
			// A missing key reads as an empty array, so on a first run nothing is restored.
			JSONArray cookies = new JSONArray(preferences.getString(KEY_COOKIES, "[]"));
			for (int i = 0; i < cookies.length(); i++) {
				JSONObject c = cookies.getJSONObject(i);
				HttpCookie cookie = new HttpCookie(c.getString("name"), c.getString("value"));
				// A missing domain or path stays null instead of becoming an empty string.
				cookie.setDomain(c.optString("domain", null));
				cookie.setPath(c.optString("path", null));
				// Version 0 marks each restored cookie as a Netscape-style cookie.
				cookie.setVersion(0);
				cookieManager.getCookieStore().add(URI.create(c.getString("uri")), cookie);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
