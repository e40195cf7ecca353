/*
 * Immutable API error, built through its Builder, which defaults the type to OTHER.
 * ErrorType.getError turns the server's exception class and code into a type, and toString joins
 * the type and message for log lines.
 */
package com.elbenia.neo.android.types;

/**
 * What went wrong with an API call: its type and the message to show.
 */
public final class ErrorResult {
	public enum ErrorType {
		NULL_RESPONSE, PARSE, AUTHORIZATION, AUTHORIZATION_VERSION_OBSOLETED, OTHER;

		static final String AUTHORIZATION_EXCEPTION = "AuthorizationException";
		static final int VERSION_OBSOLETED_CODE = 5;

		/**
		 * Maps the server's exception_class and exception_error_code to a type.
		 */
		public static ErrorType getError(String exceptionClass, int errorCode) {
			if (AUTHORIZATION_EXCEPTION.equals(exceptionClass)) {
				// Example: ("AuthorizationException", 5) gives AUTHORIZATION_VERSION_OBSOLETED,
				// any other code gives AUTHORIZATION, and any other class, or null, gives OTHER.
				return errorCode == VERSION_OBSOLETED_CODE ? AUTHORIZATION_VERSION_OBSOLETED : AUTHORIZATION;
			}
			return OTHER;
		}
	}

	private final ErrorType error;
	private final String message;

	private ErrorResult(ErrorType error, String message) {
		this.error = error;
		this.message = message;
	}

	public ErrorType getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Example output: "AUTHORIZATION: message"; a null message prints as "null".
		return error + ": " + message;
	}

	public static final class Builder {
		/**
		 * build without an error call gives OTHER, and the message stays null unless it is set.
		 */
		private ErrorType error = ErrorType.OTHER;
		private String message;

		public Builder error(ErrorType error) {
			this.error = error;
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public ErrorResult build() {
			return new ErrorResult(error, message);
		}
	}
}
