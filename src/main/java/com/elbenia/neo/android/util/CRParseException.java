/*
 * Unchecked exception that carries a message together with the cause of a failed parse.
 */
package com.elbenia.neo.android.util;

/**
 * A server response that could not be read.
 */
public class CRParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CRParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
