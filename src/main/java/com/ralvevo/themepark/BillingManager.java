/*
 * Holds the in-app billing objects for one ActivityMain and exposes a status string for display.
 * The constructor creates the Handler, listener, service and store together; registerObserver and
 * unregisterObserver add and remove the listener in BillingObserverRegistry, and dispose clears
 * owned items, closes the store and unbinds the service.
 */
package com.ralvevo.themepark;

import android.os.Handler;

import com.ralvevo.in_app_billing.BillingObserverRegistry;
import com.ralvevo.in_app_billing.BillingService;
import com.ralvevo.in_app_billing.BillingStore;

import java.util.HashSet;
import java.util.Set;

public final class BillingManager {

    ActivityMain activity = null;
    /**
     * volatile so a write made on one thread is visible to a reader on another.
     */
    public volatile String statusMessage = "Status Unknown";
    public boolean billingSupported = false;
    boolean purchaseInProgress = false;
    private BillingEventListener billingListener = null;
    BillingService billingService = null;
    private BillingStore billingStore = null;
    private Set ownedItems = new HashSet();
    Handler handler;

    public BillingManager(ActivityMain act) {
        activity = act;
        // The no-argument Handler binds to the looper of the thread running this constructor,
        // which must have one.
        handler = new Handler();
        billingListener = new BillingEventListener(this, handler);
        billingService = new BillingService();
        billingService.setContext(activity);
        billingStore = new BillingStore(activity);
    }
    
    public void dispose() {
        ownedItems.clear();
        billingStore.close();
        billingService.unbind();
    }
    
    public void registerObserver() {
        BillingObserverRegistry.register(billingListener);
    }

    public void unregisterObserver() {
        BillingObserverRegistry.unregister();
    }

    public void checkBillingSupport() {
        statusMessage = "Checking InAppBilling Support.";
        if (!billingService.checkBillingSupported()) {
            statusMessage = "InAppBilling Not Supported.";
        }
    }
    
    public void requestPurchase(final String productId) {
        if (billingService.requestPurchase(productId)) {
            statusMessage = "Purchase Requested.";
        } else {
            statusMessage = "Purchase Request Failed.";
        }
    }
}
