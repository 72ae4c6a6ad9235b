package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class QueryItemTask implements Callable<Boolean> {
    final IapBase owner;

    private int mode = 0;
    private String itemId = null;
    private String itemName = null;
    private String extra1 = null;
    private String extra2 = null;
    private String extra3 = null;
    private int extra4 = 0;
    private int extra5 = 0;
    private int extra6 = 0;
    private int extra7 = 0;

    /**
     * Only three fields are set here, so the others keep their field initialisers until the public
     * constructor assigns them.
     */
    private QueryItemTask(IapBase owner, String itemId, String itemName) {
        this.owner = owner;
        this.itemId = itemId;
        this.itemName = itemName;
    }

    public QueryItemTask(IapBase owner, int mode, String itemId, String itemName, String extra1, String extra2, String extra3, int extra4, int extra5, int extra6, int extra7) {
        this(owner, itemId, itemName);
        this.mode = mode;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
        this.extra5 = extra5;
        this.extra6 = extra6;
        this.extra7 = extra7;
    }

    @Override
    public final Boolean call() {
        if (this.itemId == null) {
            return Boolean.valueOf(false);
        } else if (this.owner.prepareRequest(this.mode, null, this.extra1)) {
            this.owner.response = RequestFactory.requestInit();
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                this.owner.response = null;
                IapBase base = this.owner;
                EtcInfo etcInfo = IapBase.etcInfo;
                ExtraInfo extraInfo = IapBase.extraInfo;
                OcbPointInfo ocbPointInfo = IapBase.ocbPointInfo;
                // IapBase.etcInfo is dereferenced for getUserKey, so it must already be set, for
                // example by ImeiAuthTask. ocbParam is whatever the most recently built
                // OcbPointInfoTask stored.
                base.response = RequestFactory.requestPaymentInfo(etcInfo, extraInfo, IapBase.etcInfo.getUserKey(), IapBase.ocbParam, this.extra3, this.extra4, this.extra5, this.extra6, this.extra7);
                if (IapBase.checkResponse(this.owner, this.owner.response)) {
                    this.owner.response = null;
                    this.owner.response = RequestFactory.requestQueryItem(this.itemId, this.itemName, this.extra1, this.extra2);
                    this.owner.state = MessageType.APP_QUERY_ITEM;
                    if (IapBase.checkResponse(this.owner, this.owner.response)) {
                        this.owner.state = MessageType.APP_QUERY_ITEM_OK;
                        IapBase.notifyResult(this.owner, 1105, null);
                        return Boolean.valueOf(true);
                    } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                        this.owner.subErrorCode = 0;
                        IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                        return Boolean.valueOf(false);
                    } else if (IapBase.ignoreLimitError && (this.owner.subErrorCode == 6 || this.owner.subErrorCode == 7)) {
                        IapBase.ignoreLimitError = false;
                        this.owner.state = MessageType.APP_QUERY_ITEM_OK;
                        IapBase.notifyResult(this.owner, 1105, null);
                        return Boolean.valueOf(false);
                    } else {
                        IapBase.notifyResult(this.owner, 2002, this.owner.errorMessage);
                        return Boolean.valueOf(false);
                    }
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    // Network failures at the payment step are logged and reported as 2009, not
                    // the 2008 used for the init and query steps.
                    Log.e("IAPBase", "subErrorCode: " + this.owner.subErrorCode);
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2009, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    // Other payment info failures report 2023 with errorMessage.
                    IapBase.notifyResult(this.owner, 2023, this.owner.errorMessage);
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
        } else {
            // A refusal by prepareRequest returns false without any notification.
            return Boolean.valueOf(false);
        }
    }
}
