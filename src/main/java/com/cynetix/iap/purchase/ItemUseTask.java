package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class ItemUseTask implements Callable<Boolean> {
    final IapBase owner;

    private String itemId;
    private int mode;

    public ItemUseTask(IapBase owner, int mode, String itemId) {
        this.owner = owner;
        this.itemId = null;
        this.mode = 0;
        this.mode = mode;
        this.itemId = itemId;
    }

    @Override
    public final Boolean call() {
        // A null itemId returns false before prepareRequest runs, so no state changes and nothing
        // is notified.
        if (this.itemId == null) {
            return Boolean.valueOf(false);
        } else if (this.owner.prepareRequest(this.mode, null, null)) {
            this.owner.response = null;
            this.owner.response = RequestFactory.requestInit();
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                this.owner.itemUseResponse = RequestFactory.requestItemUse(this.itemId);
                this.owner.state = MessageType.APP_CHARGE_ITEM;
                Log.i("IAPBase", "CallItemItemUse Function ");
                if (IapBase.checkResponse(this.owner, this.owner.itemUseResponse)) {
                    this.owner.state = MessageType.APP_CHARGE_ITEM_OK;
                    IapBase.notifyResult(this.owner, 1108, null);
                    return Boolean.valueOf(true);
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    // -11, -12 and -13 are reported as a network connection problem
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    // Non-network item use failures pass the owner's errorMessage with 2006.
                    IapBase.notifyResult(this.owner, 2006, this.owner.errorMessage);
                    return Boolean.valueOf(false);
                }
            } else {
                // This is the network check written in negated form. Codes other than -11, -12 and
                // -13 report 2017 and return here, while the three network codes fall through to
                // the reset and 2008. For example, -12 makes the first test false and falls
                // through, while 5 passes both tests and reports 2017.
                if (!(this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12)) {
                    if (this.owner.subErrorCode != -13) {
                        IapBase.notifyResult(this.owner, 2017, this.owner.errorMessage);
                        return Boolean.valueOf(false);
                    }
                }
                // Only the network codes reach this reset, so other sub error codes stay on the
                // owner after a 2017 report.
                this.owner.subErrorCode = 0;
                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                return Boolean.valueOf(false);
            }
        } else {
            return Boolean.valueOf(false);
        }
    }
}
