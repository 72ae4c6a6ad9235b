// Stand-in for Google Play In-app Billing v2's PurchaseObserver: answers reach it through its Handler.
package com.ralvevo.in_app_billing;

import android.app.Activity;
import android.os.Handler;

public abstract class BillingObserver {

	final Handler handler;

	public BillingObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState);

	public abstract void onRequestPurchaseResponse(ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(ResponseCode responseCode);
}
