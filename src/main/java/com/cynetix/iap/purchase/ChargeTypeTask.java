package com.cynetix.iap.purchase;

import com.cynetix.iap.ResponseStore;
import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.util.concurrent.Callable;

final class ChargeTypeTask implements Callable<Boolean> {
    final IapBase owner;

    private String itemId;
    private String itemName;
    private String flag;
    private int chargeType;
    private String extra1;
    private String extra2;
    private boolean extra3;
    private String extra4;

    /**
     * Defaults are written first and then replaced by every argument, so the defaults (chargeType
     * -1) only matter if this order is changed.
     */
    public ChargeTypeTask(IapBase owner, String itemId, String itemName, String flag, int chargeType, String extra1, String extra2, boolean extra3, String extra4) {
        this.owner = owner;
        this.itemId = null;
        this.itemName = null;
        this.flag = null;
        this.chargeType = -1;
        this.extra1 = null;
        this.extra2 = null;
        this.extra3 = false;
        this.extra4 = null;
        this.itemId = itemId;
        this.itemName = itemName;
        this.flag = flag;
        this.chargeType = chargeType;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
    }

    @Override
    public final Boolean call() {
        // The guard is on itemName, not itemId, so a null itemId is still sent to RequestFactory.
        if (this.itemName == null) {
            return Boolean.valueOf(false);
        }
        // Clearing response first means a chargeType other than 2 or 3 reaches checkResponse with
        // null rather than a previous task's reply. For example, chargeType 1 sends nothing and
        // goes straight to the check with null.
        this.owner.response = null;
        if (this.chargeType == 2) {
            this.owner.response = RequestFactory.requestChargeType2(this.itemId, this.itemName, this.flag, this.chargeType, this.extra1, this.extra2, this.extra3, this.extra4);
        } else if (this.chargeType == 3) {
            this.owner.response = RequestFactory.requestChargeType3(this.itemId, this.itemName, this.flag, this.chargeType, this.extra1, this.extra2, this.extra3, this.extra4);
        }
        this.owner.state = MessageType.APP_CHARGE_ITEM;
        // The resets come after the request but before the check, so a failed charge leaves
        // ResponseStore cleared, while success sets the charged mark back to true.
        ResponseStore.resetCharge();
        ResponseStore.resetResult();
        if (IapBase.checkResponse(this.owner, this.owner.response)) {
            this.owner.state = MessageType.APP_CHARGE_ITEM_OK;
            ResponseStore.setCharged(Boolean.valueOf(true).booleanValue());
            IapBase.notifyResult(this.owner, 1106, this.owner.response);
            return Boolean.valueOf(true);
        }
        // Codes -11, -12 and -13 count as network trouble, are cleared from the owner and are
        // reported with the fixed network-check message instead of errorMessage.
        if (this.owner.subErrorCode == -11 || this.owner.subErrorCode == -12 || this.owner.subErrorCode == -13) {
            this.owner.subErrorCode = 0;
            IapBase.notifyResult(this.owner, 2009, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
            return Boolean.valueOf(false);
        }
        IapBase.notifyResult(this.owner, 2003, this.owner.errorMessage);
        return Boolean.valueOf(false);
    }
}
