package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class OcbPointInfoTask implements Callable<Boolean> {
    final IapBase owner;

    private int mode;

    public OcbPointInfoTask(IapBase owner, int mode, String ocbParam) {
        this.owner = owner;
        this.mode = 0;
        this.mode = mode;
        // The parameter goes into a static field when the task is built, not when it runs.
        // Creating a second task before the first runs therefore replaces the value the first one
        // sends.
        IapBase.ocbParam = ocbParam;
    }

    @Override
    public final Boolean call() {
        if (this.owner.prepareRequest(this.mode, null, null)) {
            this.owner.response = RequestFactory.requestInit();
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                // getUserKey is called directly on IapBase.etcInfo, so etcInfo must already be
                // set, for example by ImeiAuthTask's etc info step.
                Log.i("IAPBase", IapBase.etcInfo.getUserKey());
                IapBase.ocbPointInfo = RequestFactory.requestOcbPointInfo(IapBase.etcInfo.getUserKey(), IapBase.ocbParam);
                // The pending request runs under the card-update state. Success switches the state
                // to APP_OCBPOINTINFO_REQ, not a separate OK state.
                this.owner.state = MessageType.APP_OCBCARD_UPDATE_REQ;
                if (IapBase.checkResponse(this.owner, IapBase.ocbPointInfo)) {
                    this.owner.state = MessageType.APP_OCBPOINTINFO_REQ;
                    IapBase.notifyResult(this.owner, 1134, IapBase.ocbPointInfo);
                    return Boolean.valueOf(true);
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    // Non-network point info failures forward errorMessage with 2019.
                    IapBase.notifyResult(this.owner, 2019, this.owner.errorMessage);
                    return Boolean.valueOf(false);
                }
            } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                this.owner.subErrorCode = 0;
                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                return Boolean.valueOf(false);
            } else {
                IapBase.notifyResult(this.owner, 2017, this.owner.errorMessage);
                return Boolean.valueOf(false);
            }
        }
        return Boolean.valueOf(false);
    }
}
