/*
 * Immutable holder of the three web-login values that GetAuthTokenTask parses; NONE stands for a
 * failed fetch.
 */
package com.elbenia.neo.android.types;

import android.text.TextUtils;

/**
 * The user id, token and token time that let a web page log the user in.
 */
public final class AuthToken {
	/**
	 * All fields are null, so isValid is false for it.
	 */
	public static final AuthToken NONE = new AuthToken(null, null, null);

	private final String userId;
	private final String token;
	private final String tokenTime;

	public AuthToken(String userId, String token, String tokenTime) {
		this.userId = userId;
		this.token = token;
		this.tokenTime = tokenTime;
	}

	public boolean isValid() {
		// tokenTime is not checked, so a user id and a token alone count as valid.
		return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenTime() {
		return tokenTime;
	}
}
