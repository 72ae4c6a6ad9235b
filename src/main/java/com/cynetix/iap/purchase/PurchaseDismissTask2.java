/*
 * Runs a purchase-dismiss exchange as a Callable and returns Boolean true only when both the
 * session reply and the dismiss reply pass IapBase.checkResponse. A failed check stops the task.
 * Subcodes -11, -12 and -13 reset subErrorCode to 0 and report 2008 with the network-check
 * message. Other failures report 2017 for the session step or 2012 for the dismiss step.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

/**
 * Sends a session request, then a purchase-dismiss request built from manager.purchaseData. Unlike
 * the SMS tasks, success reports nothing through notifyResult, and only the Boolean true tells the
 * caller.
 */
final class PurchaseDismissTask2 implements Callable {
	final IapBase manager;
    private int type;
    
    @Override
	public final Object call() {
    	Boolean result = false;
    	// prepareRequest gets only type, with null for its other arguments; if it returns false,
    	// call returns false with no notifyResult from this task.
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
            	// Overwrites manager.response, so the session request is no longer reachable from
            	// it once this step starts.
            	this.manager.response = RequestFactory.requestPurchaseDismiss(this.manager.purchaseData);
                // The state is set before the check and not changed later, so it reads
                // APP_CHARGE_ITEM after both success and failure.
                this.manager.state = MessageType.APP_CHARGE_ITEM;
                Log.i("IAPBase", "CallPurchaseDismiss Function ");
                if (!IapBase.checkResponse(this.manager, this.manager.response)) {
                	if ((this.manager.subErrorCode != -11) && (this.manager.subErrorCode != -12) 
                			&& (this.manager.subErrorCode != -13)) {
                        IapBase.notifyResult(this.manager, 2012, this.manager.errorMessage);
                    } else {
                        this.manager.subErrorCode = 0;
                        IapBase.notifyResult(this.manager, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    }
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * type is set to 0 and then overwritten, so the stored value is always the argument.
     */
    public PurchaseDismissTask2(IapBase iapBase, int type) {
        this.manager = iapBase;
        this.type = 0;
        
        this.type = type;
    }
}
