package com.cynetix.iap.purchase;

import android.util.Log;

public final class InitConfirmMessage extends ResponseMessage {

	private int resultCode = 0;
	
	private byte [] serialNumber;
	
	private int dataLength = 0;
	
	private byte [] extraData;
	
	@Override
	protected final void parseHeader(byte [] message) {
		
		super.parseHeader(message);
		
		/*
		***message body 부분
		*[1byte] 응답 결과 값
		*[14byte] 14자리 시리얼 번호
		*[1byte] 추가정보 길이
		*[N byte] 추가정보
		**/
		
		int tail = getLength() + 14;
		
		// body start.
		int _temp =  tail;
		
		try {
			// 응답결과값
			Log.i("InitConfirm", "InitConfirm result code : " + getCommandCode());
			// Read as a signed byte, so values above 127 come out negative.
			resultCode = message[_temp++];
			
			// 14자리 시리얼 번호
			serialNumber = new byte[14];
			System.arraycopy(message, _temp, serialNumber, 0, 14);
			_temp += 14;
			
			// 추가정보 길이
			dataLength = message[_temp++];
			
			// 추가정보
			if (dataLength > 4) {
				// Extra data is kept only when its length exceeds 4; otherwise extraData stays
				// null.
				extraData = new byte[dataLength];
				System.arraycopy(message, _temp, extraData, 0, dataLength);
			}
			
		} catch (Exception e) {
			// -10 marks a parse failure; fields read before the failure keep their values.
			setCommandCode((byte) -10);
		}
	}
	
	public final byte[] getSerialNumber() {
		return serialNumber;
	}
	
	public final int getResultCode() {
		return resultCode;
	}
	
	public final byte[] getExtraData() {
		return extraData;
	}
}
