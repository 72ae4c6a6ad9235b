/*
 * Turns billing callbacks into state on the owning BillingManager: each callback sets
 * statusMessage, and the results also update billingSupported, purchaseInProgress or a stored
 * preference. When support is confirmed and the activity's private preferences do not yet record a
 * completed restore, a RestoreTransactionsTask is posted on the manager's handler. A successful
 * restore response stores that flag, so later support checks post no restore.
 */
package com.ralvevo.themepark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ralvevo.in_app_billing.BillingObserver;
import com.ralvevo.in_app_billing.PurchaseState;
import com.ralvevo.in_app_billing.ResponseCode;

final class BillingEventListener extends BillingObserver {

    final BillingManager manager;

    public BillingEventListener(BillingManager parent, Handler handler) {
        // Reads parent.activity here, so the manager's activity must already be set;
        // BillingManager builds this listener after assigning it.
        super(parent.activity, handler);
        manager = parent;
    }

    @Override
    public void onBillingSupported(final boolean supported) {
        if (supported) {
            manager.statusMessage = "InAppBilling Support Check OK.";
            manager.billingSupported = true;
            if (!manager.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("billing_db_initialized", false)) {
                manager.handler.post(new RestoreTransactionsTask(manager));
            }
        } else {
            manager.statusMessage = "InAppBilling Support Check Failed.";
        }
    }

    @Override
    public void onPurchaseStateChange(PurchaseState pState) {
        if (pState == PurchaseState.PURCHASED) {
            manager.statusMessage = "Purchase OK.";
        } else if (pState == PurchaseState.CANCELED) {
            manager.statusMessage = "Purchase Canceled.";
        } else if (pState == PurchaseState.REFUNDED) {
            manager.statusMessage = "Purchase Refunded.";
        }
        // Cleared for every state, including states not matched above, which leave the message as
        // it was.
        manager.purchaseInProgress = false;
    }

    @Override
    public void onRequestPurchaseResponse(ResponseCode purchaseRequestResponseCode) {
        if (purchaseRequestResponseCode == ResponseCode.RESULT_OK) {
            manager.statusMessage = "Purchase In Progress.";
        } else if (purchaseRequestResponseCode == ResponseCode.RESULT_USER_CANCELED) {
            manager.statusMessage = "User Canceled Purchase.";
        } else if (purchaseRequestResponseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE) {
            manager.statusMessage = "Item Not Exists.";
        } else {
            manager.statusMessage = "Purchase Failed.";
        }
    }

    @Override
    public void onRestoreTransactionsResponse(ResponseCode restoreTransactionsResponseCode) {
        if (restoreTransactionsResponseCode == ResponseCode.RESULT_OK) {
            final SharedPreferences p = manager.activity.getPreferences(Context.MODE_PRIVATE);
            final SharedPreferences.Editor e = p.edit();
            e.putBoolean("billing_db_initialized", true);
            // commit writes synchronously, so the flag is stored before the status text reports
            // success.
            e.commit();
            manager.statusMessage = "Restore Transactions OK.";
        } else {
            manager.statusMessage = "Restore Transactions Failed.";
        }
    }
}
