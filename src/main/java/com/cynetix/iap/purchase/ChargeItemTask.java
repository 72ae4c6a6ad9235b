/*
 * Sends one item charge request and reports the outcome. call() builds the request with
 * RequestFactory, stores the reply in the owner's shared response field and checks it with
 * IapBase.checkResponse. It then reports through IapBase.notifyResult and returns whether the
 * charge passed. The owner's state is APP_CHARGE_ITEM while the reply is checked and becomes
 * APP_CHARGE_ITEM_OK only on success. Failures split two ways: sub error codes -11, -12 and -13
 * are reported as 2009 with the network-check message, and anything else as 2003 with the owner's
 * errorMessage.
 */
package com.cynetix.iap.purchase;

import android.util.Log;

import com.cynetix.iap.ResponseStore;
import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class ChargeItemTask implements Callable<Boolean> {
    final IapBase owner;

    private String itemId;
    private String itemName;
    private Boolean flag;
    private String extra1;
    private String extra2;
    private Boolean extra3;

    /**
     * Each field is first set to a default and then overwritten by the arguments, so a null flag
     * argument leaves flag null rather than false.
     */
    private ChargeItemTask(IapBase owner, String itemId, String itemName, Boolean flag) {
        this.owner = owner;
        this.itemId = null;
        this.itemName = null;
        this.flag = Boolean.valueOf(false);
        this.extra1 = null;
        this.extra2 = null;
        this.extra3 = Boolean.valueOf(false);
        this.itemId = itemId;
        this.itemName = itemName;
        this.flag = flag;
    }

    public ChargeItemTask(IapBase owner, String itemId, String itemName, Boolean flag, String extra1, String extra2, Boolean extra3) {
        this(owner, itemId, itemName, flag);
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    @Override
    public final Boolean call() {
        // Without an item id nothing is sent and nothing is notified, so the caller only sees the
        // false result.
        if (this.itemId == null) {
            return Boolean.valueOf(false);
        }
        this.owner.response = RequestFactory.requestChargeItem(this.itemId, this.itemName, this.flag, this.extra1, this.extra2, this.extra3);
        this.owner.state = MessageType.APP_CHARGE_ITEM;
        if (IapBase.checkResponse(this.owner, this.owner.response)) {
            this.owner.state = MessageType.APP_CHARGE_ITEM_OK;
            // The charged mark is stored in ResponseStore before the 1106 notification carries the
            // reply.
            ResponseStore.setCharged(Boolean.valueOf(true).booleanValue());
            IapBase.notifyResult(this.owner, 1106, this.owner.response);
            return Boolean.valueOf(true);
        }
        if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
            Log.e("IAPBase", "subErrorCode: " + this.owner.subErrorCode);
            // Resetting the shared sub error code keeps this network code from being seen by
            // whatever reads the owner next.
            this.owner.subErrorCode = 0;
            IapBase.notifyResult(this.owner, 2009, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
            return Boolean.valueOf(false);
        }
        IapBase.notifyResult(this.owner, 2003, this.owner.errorMessage);
        return Boolean.valueOf(false);
    }
}
