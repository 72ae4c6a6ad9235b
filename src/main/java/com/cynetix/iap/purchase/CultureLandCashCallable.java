/*
 * Runs a culture-land cash request as a Callable task on a shared IapBase owner. It prepares the
 * owner, sends an init request, and then sends the cash request built from the user key, pin and
 * serial. A failed step reports a 2xxx code through IapBase.notifyResult and returns false.
 * Success keeps the response in IapBase.cultureLandResponse, reports 1135 with it and returns
 * true.
 */
package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

/**
 * Because Callable is raw, call returns a boxed Boolean as Object; a caller reading the task's
 * Future gets true only when both requests pass checkResponse.
 */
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
		// A failed prepare returns false before any request is sent, and this method reports no
		// code for it.
		if (!owner.prepareRequest(type, null, null)) {
			return false;
		}
		
		owner.response = RequestFactory.requestInit();
		if (!IapBase.checkResponse(owner, owner.response)) {
			// Codes -11, -12 and -13 clear subErrorCode to 0 and report 2008.
			if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
				owner.subErrorCode = 0;
				IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				IapBase.notifyResult(owner, 2017, owner.errorMessage);
			
			return false;
		}
		
		// The response goes into a static IapBase field, so it is shared by every owner, and the
		// same object is handed to the listener on success.
		IapBase.cultureLandResponse = RequestFactory.createCultureLandCashRequest(IapBase.userKey, pin, serial);
		// The state is set before the check, so a failure leaves the owner in the request state
		// rather than the OK state.
		owner.state = MessageType.APP_CULTURELAND_CASH_REQ;
		
		// 서버에 요청에 실패
		if (!IapBase.checkResponse(owner, IapBase.cultureLandResponse)) {
			if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
				owner.subErrorCode = 0;
				IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				IapBase.notifyResult(owner, 2020, owner.errorMessage);
			
			return false;
		}
		
		owner.state = MessageType.APP_CULTURELAND_CASH_REQ_OK;
		IapBase.notifyResult(owner, 1135, IapBase.cultureLandResponse);
		return true;
		
	}
}
