/*
 * Looks up one item as a Callable and returns Boolean true only when the session, user-info and
 * item-info replies all pass IapBase.checkResponse. After each check, call reads
 * manager.subErrorCode to choose the code it sends to IapBase.notifyResult, and it stops at the
 * first failure. Subcodes -11, -12 and -13 all become code 2008: subErrorCode is reset to 0 and
 * the network-check message is sent. manager.state is moved forward along the way, so listeners
 * can tell which stage sent a report.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

/**
 * Three sends in order: session, then a pre-query for IapBase.appId, then the item query for
 * itemCode. Results land in the static IapBase.userInfo and etcInfo, which every
 * instance shares.
 */
final class ItemQueryTask implements Callable {
	/**
	 * The call steps read and write this manager's response, state, subErrorCode and errorMessage
	 * fields.
	 */
	final IapBase manager;
    private int type;
    private String itemCode;
    private String payload;
    private String subCode;
    private String extra;
    
    /**
     * Every field is set to its default before itemCode and payload are stored, so type stays 0
     * and subCode and extra stay null unless the public constructor sets them.
     */
    private ItemQueryTask(IapBase iapBase, String itemCode, String payload) {
        this.manager = iapBase;
        this.type = 0;
        this.itemCode = null;
        this.payload = null;
        this.subCode = null;
        this.extra = null;
        
        this.itemCode = itemCode;
        this.payload = payload;
    }
    
    
    /**
     * type and subCode set here are later passed to prepareRequest.
     */
    public ItemQueryTask(IapBase iapBase, int type, String itemCode, String payload, String subCode, String extra) {
        this(iapBase, itemCode, payload);
        
        this.type = type;
        this.subCode = subCode;
        this.extra = extra;
    }

	@Override
	public final Object call() {	
		Boolean result = false;
    	
    	// A null itemCode returns false before any request is sent and without any notifyResult
    	// call; a false prepareRequest also returns false with no report from here.
    	if (this.itemCode == null) {
            result = false;
        } else if (!this.manager.prepareRequest(this.type, null, this.subCode)) {
            result = false;
        } else {
        	// Clearing response first means that if requestInit throws, the field holds null
        	// instead of an earlier reply.
        	this.manager.response = null;
            this.manager.response = RequestFactory.requestInit();
            if (!IapBase.checkResponse(this.manager, this.manager.response)) {
                if ((this.manager.subErrorCode != -11) && (this.manager.subErrorCode != -12) 
                		&& (this.manager.subErrorCode != -13)) {
                    IapBase.notifyResult(this.manager, 2017, this.manager.errorMessage);
                } else {
                    this.manager.subErrorCode = 0;
                    IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                }
                result = false;
            } else {
                IapBase.userInfo = RequestFactory.requestUserInfo(IapBase.appId);
                
                // Subcode 3 is let through: when the user-info check fails with subErrorCode 3,
                // this test is false, so the task stores userInfo and queries the item just as on
                // success.
                if ((!IapBase.checkResponse(this.manager, IapBase.userInfo )) 
                		&& this.manager.subErrorCode != 3) {
                	if ((this.manager.subErrorCode != -11) && (this.manager.subErrorCode != -12) 
                			&& (this.manager.subErrorCode != -13)) {
                        IapBase.notifyResult(this.manager, 2024, this.manager.errorMessage);
                        Log.i("IAPBase", this.manager.errorMessage);
                    } else {
                        this.manager.subErrorCode = 0;
                        IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    }
                    result = false;
                } else {
                    // Only an accepted user-info reply, subcode 3 included, is written to
                    // ResponseStore; a failed one leaves what was stored before.
                    com.cynetix.iap.ResponseStore.setUserInfo(IapBase.userInfo);
                    IapBase.etcInfo = RequestFactory.requestEtcInfo(this.itemCode);
                    // State is set before the check, so a plain failure (2001 or 2008) is reported
                    // under APP_QUERY_ITEM; subcodes 7 and 8 replace the state first.
                    this.manager.state = MessageType.APP_QUERY_ITEM;
                	if (!IapBase.checkResponse(this.manager, IapBase.etcInfo)) {
                        if (this.manager.subErrorCode != -11 && this.manager.subErrorCode != -12 
                        		&& this.manager.subErrorCode != -13) {
                        	// 정식판 전환
                            if (this.manager.subErrorCode == 7){
                                Log.e("IAPBase", "\uc815\uc2dd\ud310 \uc804\ud658\uc6a9 - subErrorCode : " + this.manager.subErrorCode);
                                // Subcode 7 is not reported as an error: the marked etcInfo goes
                                // to listeners with code 1117, yet call still returns false.
                                IapBase.etcInfo.setFinalVersion();
                                this.manager.state = MessageType.APP_FINAL_VERSION_CHECK;
                                IapBase.notifyResult(this.manager, 1117, IapBase.etcInfo);
                                result = false;
                            } else if (this.manager.subErrorCode == 8){
                                // Subcode 8 marks etcInfo for automatic payment and returns false,
                                // even though listeners get 1104.
                                IapBase.etcInfo.setAutomaticPayment();
                                this.manager.state = MessageType.APP_AUTOMATIC_PAYMENT;
                                IapBase.notifyResult(this.manager, 1104, IapBase.etcInfo);
                                result = false;                                
                            } else {
                                IapBase.notifyResult(this.manager, 2001, this.manager.errorMessage);
                                result = false;
                            }
                        } else {
                            this.manager.subErrorCode = 0;
                            IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                            result = false;
                        }
                    } else {
                    	this.manager.state = MessageType.APP_QUERY_ITEM_OK;
                        // Success also reports 1104 with the same message; only state
                        // (APP_QUERY_ITEM_OK versus APP_AUTOMATIC_PAYMENT) differs between the
                        // two.
                        IapBase.notifyResult(this.manager,1104,IapBase.etcInfo);
                        result = true;
                    }
                }
            }
        }        
        return result;
    }
}
