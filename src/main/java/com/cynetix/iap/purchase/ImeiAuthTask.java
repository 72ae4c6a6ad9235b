package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.ResponseStore;
import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class ImeiAuthTask implements Callable<Boolean> {
    final IapBase owner;

    private int mode;

    public ImeiAuthTask(IapBase owner, int mode) {
        this.owner = owner;
        this.mode = 0;
        this.mode = mode;
    }

    @Override
    public final Boolean call() {
        // Unlike most tasks, prepareRequest gets IapBase.queryExtra1 as its third argument instead
        // of null. If it refuses, the method ends at the final return false without notifying.
        if (this.owner.prepareRequest(this.mode, null, IapBase.queryExtra1)) {
            this.owner.response = RequestFactory.requestImeiAuth(this.owner.imei);
            this.owner.state = MessageType.APP_IMEI_AUTH_REQ;
            Log.i("IAPBase", "Call iapSendImeiAuthReq Function ");
            if (IapBase.checkResponse(this.owner, this.owner.response)) {
                this.owner.response = RequestFactory.requestInit();
                if (IapBase.checkResponse(this.owner, this.owner.response)) {
                    this.owner.response = null;
                    // Payment info is requested with all-null and zero arguments. Its failures use
                    // 2023, or 2009 for network codes, the same pair QueryItemTask uses for its
                    // payment step.
                    this.owner.response = RequestFactory.requestPaymentInfo(null, null, null, null, null, 0, 0, 0, 0);
                    if (!IapBase.checkResponse(this.owner, this.owner.response)) {
                        if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                            Log.e("IAPBase", "subErrorCode: " + this.owner.subErrorCode);
                            this.owner.subErrorCode = 0;
                            IapBase.notifyResult(this.owner, 2009, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                            return Boolean.valueOf(false);
                        }
                        IapBase.notifyResult(this.owner, 2023, this.owner.errorMessage);
                        return Boolean.valueOf(false);
                    }
                    this.owner.response = null;
                    // APP_VALID_USER is overwritten by APP_QUERY_ITEM right after the query
                    // request, and nothing in this method reads it in between.
                    this.owner.state = MessageType.APP_VALID_USER;
                    this.owner.response = RequestFactory.requestQueryItem(IapBase.queryItemId, IapBase.queryItemName, IapBase.queryExtra1, IapBase.queryExtra2);
                    this.owner.state = MessageType.APP_QUERY_ITEM;
                    if (IapBase.checkResponse(this.owner, this.owner.response)) {
                        IapBase.userInfo = RequestFactory.requestUserInfo(IapBase.queryItemId);
                        // sub error 3 is not treated as a failure here
                        if (IapBase.checkResponse(this.owner, IapBase.userInfo) || this.owner.subErrorCode == 3) {
                            // When the user info check fails with sub error 3, this reply is still
                            // stored in ResponseStore and the etc info request still runs.
                            ResponseStore.setUserInfo(IapBase.userInfo);
                            IapBase.etcInfo = RequestFactory.requestEtcInfo(IapBase.queryItemId);
                            this.owner.state = MessageType.APP_QUERY_ITEM;
                            if (IapBase.checkResponse(this.owner, IapBase.etcInfo)) {
                                this.owner.state = MessageType.APP_QUERY_ITEM_OK;
                                IapBase.notifyResult(this.owner, 1104, IapBase.etcInfo);
                                return Boolean.valueOf(true);
                            } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                                this.owner.subErrorCode = 0;
                                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                                return Boolean.valueOf(false);
                            } else if (this.owner.subErrorCode == 7) {
                                Log.e("IAPBase", "\uc815\uc2dd\ud310 \uc804\ud658\uc6a9 - subErrorCode : " + this.owner.subErrorCode);
                                IapBase.etcInfo.setFinalVersion();
                                this.owner.state = MessageType.APP_FINAL_VERSION_CHECK;
                                IapBase.notifyResult(this.owner, 1117, IapBase.etcInfo);
                                return Boolean.valueOf(false);
                            } else if (this.owner.subErrorCode == 8) {
                                IapBase.etcInfo.setAutomaticPayment();
                                this.owner.state = MessageType.APP_AUTOMATIC_PAYMENT;
                                IapBase.notifyResult(this.owner, 1104, IapBase.etcInfo);
                                return Boolean.valueOf(false);
                            } else {
                                IapBase.notifyResult(this.owner, 2001, null);
                                return Boolean.valueOf(false);
                            }
                        } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                            this.owner.subErrorCode = 0;
                            IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                            return Boolean.valueOf(false);
                        } else {
                            IapBase.notifyResult(this.owner, 2024, this.owner.errorMessage);
                            Log.i("IAPBase", this.owner.errorMessage);
                            return Boolean.valueOf(false);
                        }
                    } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                        this.owner.subErrorCode = 0;
                        IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                        return Boolean.valueOf(false);
                    } else if (this.owner.subErrorCode == 1) {
                        this.owner.state = MessageType.APP_USER_CERTI_FAIL;
                        IapBase.notifyResult(this.owner, 1119, null);
                        return Boolean.valueOf(false);
                    } else if (this.owner.subErrorCode == 6 || this.owner.subErrorCode == 7) {
                        Log.e("IAPBase", "subErrorCode: " + this.owner.subErrorCode);
                        this.owner.state = MessageType.APP_LIMIT_EXCESS;
                        IapBase.notifyResult(this.owner, 1125, this.owner.errorMessage);
                        return Boolean.valueOf(false);
                    } else {
                        // Remaining query failures report 2002 with errorMessage, matching
                        // QueryItemTask's query step.
                        IapBase.notifyResult(this.owner, 2002, this.owner.errorMessage);
                        return Boolean.valueOf(false);
                    }
                } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                    this.owner.subErrorCode = 0;
                    IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                    return Boolean.valueOf(false);
                } else {
                    // Init failures report 2017.
                    IapBase.notifyResult(this.owner, 2017, this.owner.errorMessage);
                    return Boolean.valueOf(false);
                }
            } else if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                this.owner.subErrorCode = 0;
                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                return Boolean.valueOf(false);
            } else {
                // IMEI auth failures report 2016, or 2008 for the network codes.
                IapBase.notifyResult(this.owner, 2016, this.owner.errorMessage);
                return Boolean.valueOf(false);
            }
        }
        return Boolean.valueOf(false);
    }
}
