/*
 * When run, asks the activity's billing manager to start a purchase for the stored package name.
 * Nothing happens without a billing manager. If requestPurchase throws any exception, the user
 * sees a message to upgrade the Google Play Store.
 */
package com.ralvevo.themepark;

final class StoreOpenRunnable implements Runnable {
    final BuildScene panel;
    private final String packageName;

    StoreOpenRunnable(BuildScene panel, String packageName) {
        this.panel = panel;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        BillingManager billing = this.panel.activity.getBillingManager();
        if (billing != null) {
            boolean opened = true;
            String packageName = this.packageName;
            try {
                billing.requestPurchase(packageName);
            } catch (Exception e) {
                opened = false;
            }
            if (!opened) {
                this.panel.activity.showMessage("Please upgrade Google Play Store.");
            }
        }
    }
}
