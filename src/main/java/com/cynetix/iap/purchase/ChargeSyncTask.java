package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class ChargeSyncTask implements Callable<Boolean> {
    private int mode = 0;
    final IapBase owner;

    public ChargeSyncTask(IapBase owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final Boolean call() {
        if (this.owner.prepareRequest(this.mode, null, null)) {
            this.owner.response = RequestFactory.requestInit();
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                // The sync reply goes to syncResponse, so owner.response still holds the init
                // reply afterwards.
                this.owner.syncResponse = RequestFactory.requestChargeSync();
                this.owner.state = MessageType.APP_CHARGE_ITEM;
                if (IapBase.checkResponse(this.owner, this.owner.syncResponse)) {
                    this.owner.state = MessageType.APP_CHARGE_ITEM_OK;
                    IapBase.notifyResult(this.owner, 1107, null);
                    return Boolean.valueOf(true);
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    IapBase.notifyResult(this.owner, 2004, this.owner.errorMessage);
                    return Boolean.valueOf(false);
                }
            } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                this.owner.subErrorCode = 0;
                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                return Boolean.valueOf(false);
            } else {
                // Init failures use 2017 here, the same code the other init-first tasks use.
                IapBase.notifyResult(this.owner, 2017, this.owner.errorMessage);
                return Boolean.valueOf(false);
            }
        }
        return Boolean.valueOf(false);
    }
}
