/*
 * Posted by BillingEventListener on the manager's handler; it asks the billing service to restore
 * transactions and appends " Restoring" to the current status message.
 */
package com.ralvevo.themepark;

final class RestoreTransactionsTask implements Runnable {

    final BillingManager manager;

    /**
     * @param _manager The parent BillingManager
     */
    RestoreTransactionsTask(final BillingManager _manager) {
        manager = _manager;
    }

    @Override
    public void run() {
        manager.billingService.restoreTransactions();
        manager.statusMessage += " Restoring";
    }
}
