/*
 * Checks an SMS pin. With a non-null pin it prepares the owner, passing the pin to prepareRequest,
 * and then sends an init request. Failure reports 2008 or 2017 and returns false. Success reports
 * 1109 with no payload.
 */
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
		// A null pin returns false without preparing the owner or reporting any code.
		if (pin == null) {
			return false;
		}
		
		if (!owner.prepareRequest(type, pin, null)) {
			return false;
		}
		
		owner.response = RequestFactory.requestInit();
		if (!IapBase.checkResponse(owner, owner.response)) {
			if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
				owner.subErrorCode = 0;
				IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				IapBase.notifyResult(owner, 2017, owner.errorMessage);
			
			return false;
		}
			
		// The pin reaches only prepareRequest here, so success means just that prepare and init
		// both passed.
		IapBase.notifyResult(owner, 1109, null);
		return true;
		
	}
}
