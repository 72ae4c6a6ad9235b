/*
 * Sends the SMS authentication step for a Dotori payment. It takes the serial and number from the
 * earlier number response kept in IapBase.smsResponse, prepares the owner and sends init. It then
 * sends the auth request with the user's pin. Failures report 2008, 2017 or 2022 and return false.
 * Success sets the auth OK state and reports 1137 with no payload.
 */
package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class DotoriSmsAuthCallable implements Callable {
	final IapBase owner;
	private int type = 0;
	private String pin = null, serial = null, number = null;

	/**
	 * smsResponse is read at construction time, so a number response must already be stored; if
	 * IapBase.smsResponse is null, these calls throw a NullPointerException before the task ever
	 * runs.
	 */
	public DotoriSmsAuthCallable(IapBase owner, int purchaseServerType, String pin) {
		this.owner = owner;
		this.type = purchaseServerType;
		this.pin = pin;
		this.serial = IapBase.smsResponse.getSerial();
		this.number = IapBase.smsResponse.getNumber();
	}

	@Override
	public final Object call() {
		if (!owner.prepareRequest(type, null, null)) {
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
		
		// Unlike the number step, the auth response overwrites owner.response, which replaces the
		// init response checked just before.
		owner.response = RequestFactory.createDotoriSmsAuthRequest(owner.context, pin, serial, number, IapBase.userKey);
		// state carries the number-request type until success sets the auth OK type.
		owner.state = MessageType.APP_DOTORI_SMSAUTH_NUMBER_REQ;
		
		if (!IapBase.checkResponse(owner, owner.response)) {
			if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
				owner.subErrorCode = 0;
				IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				IapBase.notifyResult(owner, 2022, owner.errorMessage);
			
			return false;
		}
		
		owner.state = MessageType.APP_DOTORI_SMSAUTH_REQ_OK;
		IapBase.notifyResult(owner, 1137, null);
		return true;
		
	}
}
