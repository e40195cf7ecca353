/*
 * Synchronous HTTP client over HttpURLConnection, so callers must run it off the main thread.
 * doGet and doPost both go through execute, which sets the timeouts, the package name as
 * User-Agent, the caller's headers and the cookie jar's cookies for the URL. For POST it writes a
 * form body; it then stores the response's cookies back into the jar and returns the body as UTF-8
 * text. CookieJar must be initialized first.
 */
package com.elbenia.neo.android.util;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Makes the app's HTTP calls, sending and keeping the cookie jar's cookies. Each call returns the
 * response body.
 */
public class HttpHelper {
	/**
	 * Applies separately to connecting and to each read, so a slow body can take longer than 30 s
	 * in total as long as no single read waits 30 s.
	 */
	private static final int TIMEOUT_MS = 30000;

	private final String userAgent;

	public HttpHelper(Context context) {
		this.userAgent = context.getPackageName();
	}

	public String doGet(String url, List<Header> headers) throws IOException {
		return execute(url, headers, null);
	}

	public String doPost(String url, List<Header> headers, List<NameValuePair> params) throws IOException {
		// A null parameter list still yields an empty, non-null body, so doPost always sends a
		// POST.
		List<NameValuePair> body = params != null ? params : Collections.<NameValuePair>emptyList();
		return execute(url, headers, URLEncodedUtils.format(body, StandardCharsets.UTF_8));
	}

	private String execute(String url, List<Header> headers, String postBody) throws IOException {
		// An invalid URL throws IllegalArgumentException here, before any connection is opened.
		URI uri = URI.create(url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", userAgent);
			if (headers != null) {
				for (Header header : headers) {
					// setRequestProperty replaces earlier values, so a caller header with the same
					// name, User-Agent included, wins over what was set before it.
					connection.setRequestProperty(header.getName(), header.getValue());
				}
			}
			// CookieManager.get returns headers ready to send; addRequestProperty keeps every
			// value instead of replacing earlier ones.
			Map<String, List<String>> cookies = CookieJar.get().getCookieManager()
					.get(uri, Collections.<String, List<String>>emptyMap());
			for (Map.Entry<String, List<String>> cookie : cookies.entrySet()) {
				for (String value : cookie.getValue()) {
					connection.addRequestProperty(cookie.getKey(), value);
				}
			}
			if (postBody != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(postBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			// getInputStream throws for an error status, so an error response skips the cookie
			// update and the exception reaches the caller.
			try (InputStream in = connection.getInputStream()) {
				// Cookies are stored only once a successful response has arrived, taken from all
				// of its header fields.
				CookieJar.get().getCookieManager().put(uri, connection.getHeaderFields());
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				return body.toString(StandardCharsets.UTF_8.name());
			}
		} finally {
			// Runs on success and on failure alike, releasing the connection.
			connection.disconnect();
		}
	}
}
