/*
 * Splits the Dotori SMS reply into a serial and a number after the base header parse; a reply too
 * short for both fields is marked with command code -10.
 */
package com.cynetix.iap.purchase;

/**
 * Dotori SMS number reply: [1 N][N serial][1 M][M number] after the payload.
 */
public final class DotoriSmsMessage extends ResponseMessage {

	private String serial = null;

	private String number = null;

	@Override
	protected final void parseHeader(byte [] message) {
		super.parseHeader(message);
		String[] fields = RequestFactory.readFields(message, getLength() + 14, 2);
		if (fields == null) {
			setCommandCode((byte) -10);
			return;
		}
		serial = fields[0];
		number = fields[1];
	}

	public final String getSerial() {
		return serial;
	}

	public final String getNumber() {
		return number;
	}
}
