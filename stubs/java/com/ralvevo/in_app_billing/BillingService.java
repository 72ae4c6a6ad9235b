// Stand-in for Google Play In-app Billing v2's BillingService: billing is supported, nothing is ever paid and nothing is restored.
package com.ralvevo.in_app_billing;

import android.content.Context;

public class BillingService {

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		final BillingObserver o = BillingObserverRegistry.observer;
		if (o != null) {
			o.handler.post(new Runnable() {
				public void run() {
					o.onBillingSupported(true);
				}
			});
		}
		return true;
	}

	// No payment is taken: the purchase request answers that the user cancelled.
	public boolean requestPurchase(String productId) {
		final BillingObserver o = BillingObserverRegistry.observer;
		if (o != null) {
			o.handler.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(ResponseCode.RESULT_USER_CANCELED);
				}
			});
		}
		return true;
	}

	// No purchase was ever made, so the restore succeeds with nothing to restore.
	public boolean restoreTransactions() {
		final BillingObserver o = BillingObserverRegistry.observer;
		if (o != null) {
			o.handler.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(ResponseCode.RESULT_OK);
				}
			});
		}
		return true;
	}

	public void unbind() {
	}
}
