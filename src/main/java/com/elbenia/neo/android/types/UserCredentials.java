/*
 * Immutable login state, made through its Builder and saved and restored by PreferencesStore. The
 * membership int is tested bitwise, so one value can hold several memberships.
 */
package com.elbenia.neo.android.types;

/**
 * A logged-in user. The membership is a set of bits: 2 anime, 4 drama.
 */
public final class UserCredentials {
	private final String userName;
	private final String userToken;
	private final int userMembership;

	private UserCredentials(String userName, String userToken, int userMembership) {
		this.userName = userName;
		this.userToken = userToken;
		this.userMembership = userMembership;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserToken() {
		return userToken;
	}

	public int getUserMembership() {
		return userMembership;
	}

	public boolean hasUserMembership(int membership) {
		// Every requested bit must be set. With membership 6, asking for 2, 4 or 6 is true; with
		// membership 2, asking for 6 is false; asking for 0 is always true.
		return (userMembership & membership) == membership;
	}

	public static final class Builder {
		private String userName;
		private String userToken;
		/**
		 * Defaults to 0, no membership, when it is not set; the name and token default to null.
		 */
		private int userMembership;

		public Builder userName(String userName) {
			this.userName = userName;
			return this;
		}

		public Builder userToken(String userToken) {
			this.userToken = userToken;
			return this;
		}

		public Builder userMembership(int userMembership) {
			this.userMembership = userMembership;
			return this;
		}

		public UserCredentials build() {
			return new UserCredentials(userName, userToken, userMembership);
		}
	}
}
