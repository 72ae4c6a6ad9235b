/*
 * Initializes purchasing for a user. It checks the user key, prepares the owner with the key, and
 * copies the user key, token, key and secret into static IapBase fields that the other purchase
 * callables read. It then sends an init request. The fallback chain runs its requests in a fixed
 * order, and a failure at any step ends the call with that step's own code and false. The chain's
 * final success reports 1104 with etcInfo.
 */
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
	 * The private constructor holds the shared assignments; the public one chains to it and then
	 * sets type, key and secret.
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
		// A null user key returns false before any static field or owner state is touched, and
		// nothing is reported.
		if (userKey == null) {
			return false;
		}
		
		if (!owner.prepareRequest(type, null, key)) {
			return false;
		}
		
		// These statics are set only after prepareRequest succeeds, so a failed prepare keeps
		// whatever values earlier calls left.
		IapBase.userKey = userKey;
		IapBase.token = token;
		IapBase.key = key;
		IapBase.secret = secret;
		
		owner.response = RequestFactory.createInitRequest(owner.context);
		
		// A successful init ends at once with 1131. Only subErrorCode 1 goes on through auth, version
		// check, item query, version and query.
		if (!IapBase.checkResponse(owner, owner.response)) {
			if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
				owner.subErrorCode = 0;
				IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			else if (owner.subErrorCode == 1) {
				
				owner.response = null;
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
				
				
				// 버전 체크
				owner.response = null;
				owner.response = RequestFactory.requestPaymentInfo(null, null, null, null, null, 0, 0, 0, 0);
				
				// A network failure on this version check reports 2009, while every other step in
				// this method reports 2008.
				if (!IapBase.checkResponse(owner, owner.response)) {
					if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
						Log.e("IAPBase", "subErrorCode: " + owner.subErrorCode);
						owner.subErrorCode = 0;
						IapBase.notifyResult(owner, 2009, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					else
						IapBase.notifyResult(owner, 2023, owner.errorMessage);
					
					return false;
				}
				
				
				owner.response = null;
				
				// APP_VALID_USER holds only until the item query returns; the state is then
				// APP_QUERY_ITEM before the check, so any failure is reported under that state.
				owner.state = MessageType.APP_VALID_USER;
				
				owner.response = RequestFactory.requestQueryItem(userKey, token, key, secret);
				
				owner.state = MessageType.APP_QUERY_ITEM;
				if (!IapBase.checkResponse(owner, owner.response)) {
					if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13 ) {
						owner.subErrorCode = 0;
						IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					// 사용자 인증 실패
					else if (owner.subErrorCode == 1) {
						owner.state = MessageType.APP_USER_CERTI_FAIL;
						IapBase.notifyResult(owner, 1119, null);
					}
					// 결제 한도 초과
					else if (owner.subErrorCode == 6 || owner.subErrorCode == 7) {
						// Codes 6 and 7 both set the static limitExceeded flag, and nothing in
						// this method clears it again.
						Log.e("IAPBase", "subErrorCode: " + owner.subErrorCode);
						IapBase.limitExceeded = true;
						owner.state = MessageType.APP_LIMIT_EXCESS;
						IapBase.notifyResult(owner, 1125, owner.errorMessage);
					}
					else
						IapBase.notifyResult(owner, 2002, owner.errorMessage);
					
					return false;
				}
				
				// subErrorCode 3 은 실패로 보지 않는다
				IapBase.userInfo = RequestFactory.requestUserInfo(IapBase.userKey);
				// subErrorCode 3 counts as success here, so that response is still stored.
				if (!IapBase.checkResponse(owner, IapBase.userInfo) && owner.subErrorCode != 3) {
					if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
						owner.subErrorCode = 0;
						IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					else {
						IapBase.notifyResult(owner, 2024, owner.errorMessage);
						Log.i("IAPBase", owner.errorMessage);
					}
					return false;
				}
				
				// User info is stored in ResponseStore only once it passed the check or came back
				// with code 3.
				ResponseStore.setUserInfo(IapBase.userInfo);
				
				IapBase.etcInfo = RequestFactory.requestEtcInfo(userKey);
				
				owner.state = MessageType.APP_QUERY_ITEM;
				
				// Codes 7 and 8 mark etcInfo and pass it to the listener even though the call
				// returns false; code 8 reports the same 1104 as success and differs only in the
				// APP_AUTOMATIC_PAYMENT state and the false return.
				if (!IapBase.checkResponse(owner, IapBase.etcInfo)) {
					if (owner.subErrorCode == -11 || owner.subErrorCode == -12 || owner.subErrorCode == -13) {
						owner.subErrorCode = 0;
						IapBase.notifyResult(owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
					}
					else if (owner.subErrorCode == 7) {
						Log.e("IAPBase", "정식판 전환용 - subErrorCode : " + owner.subErrorCode);
						IapBase.etcInfo.setFinalVersion();
						
						owner.state = MessageType.APP_FINAL_VERSION_CHECK;
						IapBase.notifyResult(owner, 1117, IapBase.etcInfo);
					}
					else if (owner.subErrorCode == 8) {
						IapBase.etcInfo.setAutomaticPayment();
						owner.state = MessageType.APP_AUTOMATIC_PAYMENT;
						IapBase.notifyResult(owner, 1104, IapBase.etcInfo);
					}
					else
						IapBase.notifyResult(owner, 2001, owner.errorMessage);
					
					return false;
				}
				
				owner.state = MessageType.APP_QUERY_ITEM_OK;
				
				IapBase.notifyResult(owner, 1104, IapBase.etcInfo);
				return true;
			}
			else
				IapBase.notifyResult(owner, 2015, owner.errorMessage);
			
			return false;
		}
		
		owner.state = MessageType.APP_IMEI_AUTH_POPUP;
		IapBase.notifyResult(owner, 1131, null);
		return true;
		
	}
}
