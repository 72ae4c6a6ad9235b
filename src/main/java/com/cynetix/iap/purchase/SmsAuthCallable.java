package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class SmsAuthCallable implements Callable {
	final IapBase owner;
	private String pin = null;
	private int type = 0;

	public SmsAuthCallable(IapBase owner, int purchaseServerType, String pin) {
		this.owner = owner;
		this.type = purchaseServerType;
		this.pin = pin;
	}

	@Override
	public final Object call() {
		// A null pin returns false before validation and sends no callback.
		if (pin == null) {
			return false;
		}
		
		if (!owner.validate(type, pin, null)) {
			return false;
		}
		
		owner.response = RequestFactory.createAuthRequest();
		if (!owner.sendRequest(owner.response)) {
			if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
				owner.errorCode = 0;
				owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				owner.appCallback(2017, owner.errorMessage);
			
			return false;
		}
			
		// On success only the auth request is sent, and 1109 carries no payload.
		owner.appCallback(1109, null);
		return true;
		
	}
}
