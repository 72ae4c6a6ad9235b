package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class PurchaseDismissTask implements Callable<Boolean> {
    final IapBase owner;

    private String itemId;
    private int mode;

    public PurchaseDismissTask(IapBase owner, int mode, String itemId) {
        this.owner = owner;
        this.itemId = null;
        this.mode = 0;
        this.mode = mode;
        this.itemId = itemId;
    }

    @Override
    public final Boolean call() {
        // A null itemId returns false before prepareRequest, so nothing is sent or notified.
        if (this.itemId == null) {
            return Boolean.valueOf(false);
        } else if (this.owner.prepareRequest(this.mode, null, null)) {
            this.owner.response = RequestFactory.requestInit();
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                this.owner.response = RequestFactory.requestPurchaseDismiss(this.itemId);
                // The state reads APP_CHARGE_ITEM while the dismiss reply is checked, the same
                // state the charge tasks use.
                this.owner.state = MessageType.APP_CHARGE_ITEM;
                Log.i("IAPBase", "CallPurchaseDismiss Function ");
                if (IapBase.checkResponse(this.owner, this.owner.response)) {
                    this.owner.state = MessageType.APP_AUTOMATIC_PAYMENT_DISMISS;
                    // The success notification carries the owner's errorMessage as its payload,
                    // not the dismiss reply.
                    IapBase.notifyResult(this.owner, 1123, this.owner.errorMessage);
                    return Boolean.valueOf(true);
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    // Non-network dismiss failures report 2012 with errorMessage.
                    IapBase.notifyResult(this.owner, 2012, this.owner.errorMessage);
                    return Boolean.valueOf(false);
                }
            } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                this.owner.subErrorCode = 0;
                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                return Boolean.valueOf(false);
            } else {
                // Init failures that are not network codes report 2017, as the other init-first
                // tasks do.
                IapBase.notifyResult(this.owner, 2017, this.owner.errorMessage);
                return Boolean.valueOf(false);
            }
        } else {
            return Boolean.valueOf(false);
        }
    }
}
