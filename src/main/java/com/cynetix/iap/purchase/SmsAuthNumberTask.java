/*
 * Builds the auth-number request from param, type, the manager's userInfo and extra, and stores it
 * in manager.smsAuthMessage, which SmsAuthTask also writes, so the last task to run leaves its
 * message there. The network subcodes -11, -12 and -13 are tested with == here instead of !=, but
 * the branches match the other tasks: those subcodes reset subErrorCode to 0 and report 2008.
 * Other session failures report 2017. An accepted auth-number reply goes to listeners with code
 * 1126.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

/**
 * Runs the SMS auth-number exchange: a session request first, then the auth-number request. Each
 * outcome is reported through notifyResult. Returns Boolean true only when both sends succeed.
 */
final class SmsAuthNumberTask implements Callable {
    final IapBase manager;
    private int type;
    private String param;
    private String extra;

    @Override
	public final Object call() {
        Boolean result = false;
    	// prepareRequest gets type, with null for its other two arguments; if it returns false,
    	// call returns false without a notifyResult call here.
    	if (!this.manager.prepareRequest(this.type, null, null)) {
            result = false;
        } else {
            this.manager.response = RequestFactory.requestInit();

            if (!IapBase.checkResponse(this.manager, this.manager.response)) {
                if (this.manager.subErrorCode == -11 || this.manager.subErrorCode == -12 
                		|| this.manager.subErrorCode == -13) {
                    this.manager.subErrorCode = 0;
                    IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                } else {
                    IapBase.notifyResult(this.manager, 2017, this.manager.errorMessage);
                }
                result = false;
            } else {
            	this.manager.smsAuthMessage = RequestFactory.createSmsAuthNumberRequest(this.param, this.type, this.manager.userInfo, this.extra);
                // Set before the send and switched to the _OK type only on success, so after a
                // failure state still names the request that failed.
                this.manager.state = MessageType.APP_LGU_SMSAUTHN_UMBER_REQ;
                Log.i("IAPBase", "Call LGUSmsAuthNumberReq Function ");

                if (!IapBase.checkResponse(this.manager, this.manager.smsAuthMessage)) {
                    if (this.manager.subErrorCode == -11 || this.manager.subErrorCode == -12 
                    		|| this.manager.subErrorCode == -13) {
                        this.manager.subErrorCode = 0;
                        IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    } else {
                        // Subcode 15 is the only failure that also clears the user info in
                        // ResponseStore; other non-network failures report 2013 and leave it as it
                        // was.
                        if (this.manager.subErrorCode == 15) {
                        	com.cynetix.iap.ResponseStore.setUserInfo(null);
                        }
                        
                        IapBase.notifyResult(this.manager, 2013, this.manager.errorMessage);
                    }
                    result = false;
                } else {
                    this.manager.state = MessageType.APP_LGU_SMSAUTHN_UMBER_REQ_OK;
                    IapBase.notifyResult(this.manager, 1126 , this.manager.smsAuthMessage);
                    result = true;
                }
            }
        }
    	return result;
    }
    
    /**
     * Fields are first set to 0 and null and then overwritten, so every argument, null included,
     * ends up stored.
     */
    public SmsAuthNumberTask(IapBase iapBase, int type, String param, String extra) {
        this.manager = iapBase;
        this.type = 0;
        this.param = null;
        this.extra = null;
        
        this.type = type;
        this.param = param;
        this.extra = extra;
    }
}
