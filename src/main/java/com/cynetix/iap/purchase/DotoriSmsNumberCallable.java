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
		if (!owner.validate(type, null, null)) {
			return false;
		}
		
		// Auth must succeed first; a failure there reports 2017, or 2008 for network codes.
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
		
		
		// Kept in static smsResponse, which DotoriSmsAuthCallable later reads for serial and
		// number.
		IapBase.smsResponse = RequestFactory.createDotoriSmsNumberRequest(owner.context, type, IapBase.userKey);
		owner.lastMessage = MessageType.APP_DOTORI_SMSAUTH_NUMBER_REQ;
		
		if (!owner.sendRequest(IapBase.smsResponse)) {
			if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
				owner.errorCode = 0;
				owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else
				owner.appCallback(2021, owner.errorMessage);
			
			return false;
		}
		
		owner.lastMessage = MessageType.APP_DOTORI_SMSAUTH_REQ_OK;
		owner.appCallback(1136, null);
		return true;
		
	}
}
