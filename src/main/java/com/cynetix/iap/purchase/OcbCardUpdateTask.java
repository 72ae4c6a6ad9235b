package com.cynetix.iap.purchase;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class OcbCardUpdateTask implements Callable<Boolean> {
    final IapBase owner;

    private int mode;
    private String cardId;
    private String cardInfo;

    /**
     * Defaults are written first and then replaced by every argument, so null arguments reach the
     * request unchanged.
     */
    public OcbCardUpdateTask(IapBase owner, int mode, String cardId, String cardInfo) {
        this.owner = owner;
        this.mode = 0;
        this.cardId = null;
        this.cardInfo = null;
        this.mode = mode;
        this.cardId = cardId;
        this.cardInfo = cardInfo;
    }

    @Override
    public final Boolean call() {
        if (this.owner.prepareRequest(this.mode, null, null)) {
            this.owner.response = RequestFactory.requestInit();
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                // The update reply overwrites owner.response, so the init reply is gone after this
                // point.
                this.owner.response = RequestFactory.requestOcbCardUpdate(this.cardId, this.cardInfo);
                this.owner.state = MessageType.APP_OCBCARD_UPDATE_REQ;
                if (IapBase.checkResponse(this.owner, this.owner.response)) {
                    this.owner.state = MessageType.APP_OCBCARD_UPDATE_REQ_OK;
                    IapBase.notifyResult(this.owner, 1133, null);
                    return Boolean.valueOf(true);
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    // Clearing the network sub error prevents the next task on this owner from
                    // seeing it.
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    // Non-network update failures forward the owner's errorMessage with 2018.
                    IapBase.notifyResult(this.owner, 2018, this.owner.errorMessage);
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
