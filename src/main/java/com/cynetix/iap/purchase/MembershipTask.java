package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class MembershipTask implements Callable<Boolean> {
    final IapBase owner;

    private int mode = 0;
    private String itemId = null;
    private String itemName = null;
    private String extra1 = null;
    private String extra2 = null;
    private String extra3 = null;

    public MembershipTask(IapBase owner, int mode, String itemId, String itemName, String extra1, String extra2, String extra3) {
        this.owner = owner;
        this.mode = mode;
        this.itemId = itemId;
        this.itemName = itemName;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    @Override
    public final Boolean call() {
        // The guard is on itemName, which feeds MembershipInfo, so a null itemId still goes into
        // the membership request.
        if (this.itemName == null) {
            return Boolean.valueOf(false);
        } else if (!this.owner.prepareRequest(this.mode, null, null)) {
            return Boolean.valueOf(false);
        }
        this.owner.response = RequestFactory.requestInit();
        if (!IapBase.checkResponse(this.owner, this.owner.response)) {
            if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
                this.owner.subErrorCode = 0;
                IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
                return Boolean.valueOf(false);
            }
            // Init failures other than the network codes report 2017.
            IapBase.notifyResult(this.owner, 2017, this.owner.errorMessage);
            return Boolean.valueOf(false);
        }
        this.owner.response = RequestFactory.requestMembership(this.mode, this.itemId);
        // The state is set after the membership request returns and stays APP_MEMBERSHIP unless
        // the success branch below upgrades it.
        this.owner.state = MessageType.APP_MEMBERSHIP;
        Log.i("IAPBase", "CallItemMembership Function ");
        if (IapBase.checkResponse(this.owner, this.owner.response)) {
            // A passing check with a nonzero sub error returns true without any notification. For
            // example, with sub error 3 the caller gets true, the listener hears nothing and the
            // state stays APP_MEMBERSHIP.
            if (this.owner.subErrorCode == 0) {
                this.owner.state = MessageType.APP_MEMBERSHIP_OK;
                IapBase.notifyResult(this.owner, 1120, new MembershipInfo(this.itemName, this.extra1, this.extra2, this.extra3));
            }
            return Boolean.valueOf(true);
        }
        Log.e("IAPBase", "subErrorCode: " + this.owner.subErrorCode);
        // Unlike the other tasks, -1 is grouped with the network codes and reported with the
        // network-check message.
        if (this.owner.subErrorCode == -1 || this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
            this.owner.subErrorCode = 0;
            IapBase.notifyResult(this.owner, 2008, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
            return Boolean.valueOf(false);
        } else if (this.owner.subErrorCode == 11) {
            IapBase.notifyResult(this.owner, 2011, "\uc2dc\uc2a4\ud15c \uc810\uac80 \uc911\uc785\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \uc774\uc6a9\ud574\uc8fc\uc138\uc694.");
            return Boolean.valueOf(false);
        } else {
            IapBase.notifyResult(this.owner, 2011, this.owner.errorMessage);
            Log.e("IAPBase", this.owner.errorMessage);
            return Boolean.valueOf(false);
        }
    }
}
