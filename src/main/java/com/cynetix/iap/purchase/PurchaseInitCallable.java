package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.ResponseStore;
import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class PurchaseInitCallable implements Callable {
	final IapBase owner;
	private int type = 0;
	private String userKey = null, token = null, key = null, secret = null;

	/**
	 * Shared by the public constructor to set owner, userKey and token.
	 */
	private PurchaseInitCallable(IapBase owner, String userKey, String token) {
		this.owner = owner;
		this.userKey = userKey;
		this.token = token;
	}
	
	public PurchaseInitCallable(IapBase owner, int purchaseServerType, String userKey, String token, String key, String secret) {
		this(owner, userKey, token);
		this.type = purchaseServerType;
		this.key = key;
		this.secret = secret;
	}

	@Override
	public final Object call() {
		// A null userKey returns false with no callback.
		if (userKey == null) {
			return false;
		}
		
		if (!owner.validate(type, null, key)) {
			return false;
		}
		
		// Stored statically before any request so that other callables can read userKey.
		IapBase.userKey = userKey;
		IapBase.token = token;
		IapBase.key = key;
		IapBase.secret = secret;
		
		owner.response = RequestFactory.createInitRequest(owner.context);
		
		// A successful init ends at once with 1131. Only errorCode 1 goes on through auth, version
		// check, item query, version and query.
		if (!owner.sendRequest(owner.response)) {
			if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
				owner.errorCode = 0;
				owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else if (owner.errorCode == 1) {
				
				owner.response = null;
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
				
				
				// 버전 체크
				owner.response = null;
				owner.response = RequestFactory.createVersionCheckRequest(null, null, null, null, null, 0, 0, 0, 0);
				
				if (!owner.sendRequest(owner.response)) {
					if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
						// Network failures of the version check report 2009, not 2008.
						Log.e("IAPBase", "subErrorCode: " + owner.errorCode);
						owner.errorCode = 0;
						owner.appCallback(2009, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					else
						owner.appCallback(2023, owner.errorMessage);
					
					return false;
				}
				
				
				owner.response = null;
				
				owner.lastMessage = MessageType.APP_VALID_USER;
				
				owner.response = RequestFactory.createItemQueryRequest(userKey, token, key, secret);
				
				owner.lastMessage = MessageType.APP_QUERY_ITEM;
				if (!owner.sendRequest(owner.response)) {
					if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13 ) {
						owner.errorCode = 0;
						owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					// 사용자 인증 실패
					else if (owner.errorCode == 1) {
						owner.lastMessage = MessageType.APP_USER_CERTI_FAIL;
						owner.appCallback(1119, null);
					}
					// 결제 한도 초과
					else if (owner.errorCode == 6 || owner.errorCode == 7) {
						Log.e("IAPBase", "subErrorCode: " + owner.errorCode);
						IapBase.limitExceeded = true;
						owner.lastMessage = MessageType.APP_LIMIT_EXCESS;
						owner.appCallback(1125, owner.errorMessage);
					}
					else
						owner.appCallback(2002, owner.errorMessage);
					
					return false;
				}
				
				// errorCode 3 은 실패로 보지 않는다
				IapBase.serverResponse = RequestFactory.createVersionRequest(IapBase.userKey);
				// errorCode 3 counts as success here, so that response is still stored.
				if (!owner.sendRequest(IapBase.serverResponse) && owner.errorCode != 3) {
					if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
						owner.errorCode = 0;
						owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					else {
						owner.appCallback(2024, owner.errorMessage);
						Log.i("IAPBase", owner.errorMessage);
					}
					return false;
				}
				
				ResponseStore.store(IapBase.serverResponse);
				
				IapBase.queryResult = RequestFactory.createQueryRequest(userKey);
				
				owner.lastMessage = MessageType.APP_QUERY_ITEM;
				
				if (!owner.sendRequest(IapBase.queryResult)) {
					if (owner.errorCode == -11 || owner.errorCode == -12 || owner.errorCode == -13) {
						owner.errorCode = 0;
						owner.appCallback(2008, ErrorMessages.getString(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					else if (owner.errorCode == 7) {
						Log.e("IAPBase", "정식판 전환용 - subErrorCode : " + owner.errorCode);
						IapBase.queryResult.setFinalVersionCheck();
						
						owner.lastMessage = MessageType.APP_FINAL_VERSION_CHECK;
						owner.appCallback(1117, IapBase.queryResult);
					}
					else if (owner.errorCode == 8) {
						IapBase.queryResult.setAutomaticPayment();
						owner.lastMessage = MessageType.APP_AUTOMATIC_PAYMENT;
						owner.appCallback(1104, IapBase.queryResult);
					}
					else
						owner.appCallback(2001, owner.errorMessage);
					
					return false;
				}
				
				owner.lastMessage = MessageType.APP_QUERY_ITEM_OK;
				
				owner.appCallback(1104, IapBase.queryResult);
				return true;
			}
			else
				owner.appCallback(2015, owner.errorMessage);
			
			return false;
		}
		
		owner.lastMessage = MessageType.APP_IMEI_AUTH_POPUP;
		owner.appCallback(1131, null);
		return true;
		
	}
}
