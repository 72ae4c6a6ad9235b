package com.selvarel.rsa;

/**
 * Thrown when DER input is malformed or outside what the parsers accept.
 */
public class KeyParseException extends Exception {

	public KeyParseException(String message) {
		super(message);
	}
}
