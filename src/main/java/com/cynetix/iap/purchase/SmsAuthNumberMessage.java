/*
 * Parses an SMS authentication number reply: after the inherited payload come a length byte and
 * that many MS949 bytes, trimmed into authNumber. A missing length byte or too few remaining bytes
 * sets command code -10 and leaves authNumber null.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

public final class SmsAuthNumberMessage extends ResponseMessage {
	
	private int authNumberLength = 0;
	
	private String authNumber;
	
	@Override
	protected final void parseHeader(byte [] message) {
		
		super.parseHeader(message);
		
		/*
		 * message body 부분
		 * [1byte]: 인증번호 길이
		 * [N byte]: 인증번호
		 */
		
		int _temp = getLength() + 14;
		
		if (_temp >= message.length) {
			setCommandCode((byte) -10);
			return;
		}
		
		authNumberLength = (message[_temp++] & 0xFF);
		
		// The masked length ranges 0..255; e.g. length 6 with only 4 bytes left fails here instead
		// of throwing in arraycopy.
		if (authNumberLength > message.length - _temp) {
			setCommandCode((byte) -10);
			return;
		}
		
		byte[] _temp_buffer = new byte[authNumberLength];
		System.arraycopy(message, _temp, _temp_buffer, 0, _temp_buffer.length);
		try {
			authNumber = new String(_temp_buffer, "MS949").trim();
			
		} catch(Exception e) {
			Log.i("IAPNet", "[LGUSmsAuthNumberConfirm] :" + e.toString());
		}
	}
	
	public final String getAuthNumber() {
		return authNumber;
	}
}
