/*
 * Requests the Dotori SMS authentication number. After prepareRequest and an init request succeed,
 * it sends the number request and stores the result in the static IapBase.smsResponse.
 * DotoriSmsAuthCallable later reads the serial and number from there. Failures report 2008, 2017
 * or 2021 and return false. Success reports 1136.
 */
package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class DotoriSmsNumberCallable implements Callable {
	final IapBase owner;
	private int type = 0;

	public DotoriSmsNumberCallable(IapBase owner, int purchaseServerType) {
		this.owner = owner;
		this.type = purchaseServerType;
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
		
		
		// The server type goes into the number request as well as into prepareRequest. The result
		// is stored before it is checked, so even a failed response replaces any earlier
		// smsResponse.
		IapBase.smsResponse = RequestFactory.createDotoriSmsNumberRequest(owner.context, type, IapBase.userKey);
		owner.state = MessageType.APP_DOTORI_SMSAUTH_NUMBER_REQ;
		
		if (!IapBase.checkResponse(owner, IapBase.smsResponse)) {
			if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
				owner.subErrorCode = 0;
				IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				IapBase.notifyResult(owner, 2021, owner.errorMessage);
			
			return false;
		}
		
		owner.state = MessageType.APP_DOTORI_SMSAUTH_REQ_OK;
		IapBase.notifyResult(owner, 1136, null);
		return true;
		
	}
}
