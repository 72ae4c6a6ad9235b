/*
 * Sends a session request and then an SMS auth request built from param and extra, and returns
 * Boolean true only when both replies pass IapBase.checkResponse. Subcodes -11, -12 and -13 reset
 * subErrorCode to 0 and report 2008 with the network-check message. Other failures report 2017 for
 * the session step or 2014 for the auth step. Success reports 1128 with the reply.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class SmsAuthTask implements Callable {
    final IapBase manager;
    private int type;
    private String param;
    private String extra;

    @Override
	public final Object call() {
    	Boolean result = false;
    	if (!this.manager.prepareRequest(this.type, null, null)) {
            result = false;
        } else {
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
            	// The request is cast to SmsAuthNumberMessage to fit the manager's smsAuthMessage
            	// field, which SmsAuthNumberTask also writes; an object of any other type would
            	// throw ClassCastException out of call.
            	this.manager.smsAuthMessage = (SmsAuthNumberMessage)RequestFactory.createSmsAuthRequest(this.param, this.extra);
                // The state is set before the send, so a failure is reported under
                // APP_LGU_SMSAUTH_REQ; only success moves it to the _OK type.
                this.manager.state = MessageType.APP_LGU_SMSAUTH_REQ;
                Log.i("IAPBase", "Call LGUSmsAuthReq Function ");
                if (!IapBase.checkResponse(this.manager, this.manager.smsAuthMessage)) {
                    if ((this.manager.subErrorCode != -11) && (this.manager.subErrorCode != -12)
                    	&& (this.manager.subErrorCode != -13)) {
                        IapBase.notifyResult(this.manager, 2014, this.manager.errorMessage);
                    } else {
                        this.manager.subErrorCode = 0;
                        IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    }
                    result = false;
                } else {
                    this.manager.state = MessageType.APP_LGU_SMSAUTH_REQ_OK;
                    IapBase.notifyResult(this.manager, 1128 , this.manager.smsAuthMessage);
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * type is passed only to prepareRequest; unlike SmsAuthNumberTask, this task builds its auth
     * request without it.
     */
    public SmsAuthTask(IapBase iapBase, int type, String param, String extra) {
        this.manager = iapBase;
        this.type = 0;
        this.param = null;
        this.extra = null;
        
        this.type = type;
        this.param = param;
        this.extra = extra;
    }
}
