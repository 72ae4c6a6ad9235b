package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class CultureLandCashCallable implements Callable {
	final IapBase owner;
	private int type = 0;
	private String pin = null, serial = null;

	public CultureLandCashCallable(IapBase owner, int purchaseServerType, String pin, String serial) {
		this.owner = owner;
		this.type = purchaseServerType;
		this.pin = pin;
		this.serial = serial;
	}
	
	@Override
	public final Object call() {
		// Failing validation returns false without any callback.
		if (!owner.validate(type, null, null)) {
			return false;
		}
		
		// An auth request always goes first; the cash request is sent only after it succeeds.
		owner.response = RequestFactory.createAuthRequest();
		if (!owner.sendRequest(owner.response)) {
			// Codes -11, -12 and -13 clear errorCode to 0 and report 2008.
			if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
				owner.errorCode = 0;
				owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				owner.appCallback(2017, owner.errorMessage);
			
			return false;
		}
		
		// The response is kept in a static field and is the same object passed with 1135.
		IapBase.cultureLandResponse = RequestFactory.createCultureLandCashRequest(IapBase.userKey, pin, serial);
		owner.lastMessage = MessageType.APP_CULTURELAND_CASH_REQ;
		
		// 서버에 요청에 실패
		if (!owner.sendRequest(IapBase.cultureLandResponse)) {
			if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
				owner.errorCode = 0;
				owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				owner.appCallback(2020, owner.errorMessage);
			
			return false;
		}
		
		owner.lastMessage = MessageType.APP_CULTURELAND_CASH_REQ_OK;
		owner.appCallback(1135, IapBase.cultureLandResponse);
		return true;
		
	}
}
