package com.cynetix.iap.purchase;

/**
 * Item auth info reply: [1 N][N user key][1 M][M token] after the payload. Payload of 1104 and 1117.
 */
public final class EtcInfo extends ResponseMessage {

	private String userKey = null;

	private boolean finalVersion = false;

	private boolean automaticPayment = false;

	@Override
	protected final void parseHeader(byte [] message) {
		super.parseHeader(message);
		String[] fields = RequestFactory.readFields(message, getLength() + 14, 2);
		if (fields == null) {
			setCommandCode((byte) -10);
			return;
		}
		userKey = fields[0];
		setToken(fields[1]);
	}

	public final String getUserKey() {
		return userKey;
	}

	public final void setFinalVersion() {
		finalVersion = true;
	}

	public final void setAutomaticPayment() {
		automaticPayment = true;
	}
}
