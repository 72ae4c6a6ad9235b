package com.cynetix.iap.purchase;

import android.util.Log;

public class ResponseMessage extends CommandMessage {
	/*
	* 기본적으로 응답 메시지는 길이에 관한 정보와 payload 가 있다.
	* 개별적인 처리가 필요한 메시지에 대해서는 상속을 받아 처리한다.
	**/
	private int length = 0;
	
	private byte [] payload;
	
	private String sessionId = null;
	
	private String token = null;
	
	// The request packet that RequestFactory built for this reply; IapBase sends it.
	byte [] request = null;
	
	@Override
	protected void parseHeader(byte [] readBuffer) {
		super.parseHeader(readBuffer);
		
		/*
		 * message body 부분
		 * [1byte]: 메시지 length
		 * [N byte]: payload
		 */
		
		// message length.
		length = (readBuffer[13] & 0xFF);
		
		// Sized from byte 13 (0 to 255) whatever the buffer actually holds.
		payload = new byte[length];
		
		try {
			// If the buffer is shorter than 14 + length, the copy fails, the error is logged and
			// payload stays all zeros.
			System.arraycopy(readBuffer, 
					14, payload, 0, length);
		} catch (Exception e) {
			Log.i("IAPNet","[MsgConfirm] :" + e.toString());
		}
	}
	
	public final byte[] getPayload() {
		return payload;
	}
	
	/**
	 * Subclasses find their body at 14 + getLength().
	 */
	public final int getLength() {
		return length;
	}
	
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public final String getSessionId() {
		return sessionId;
	}
	
	public final void setToken(String token){
		this.token = token;
	}
	
	public final String getToken(){
		return token;
	}
}
