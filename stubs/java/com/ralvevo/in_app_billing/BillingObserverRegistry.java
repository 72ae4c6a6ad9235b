// Stand-in for Google Play In-app Billing v2's ResponseHandler observer registration: one observer at a time.
package com.ralvevo.in_app_billing;

public final class BillingObserverRegistry {

	static BillingObserver observer = null;

	public static synchronized void register(BillingObserver billingObserver) {
		observer = billingObserver;
	}

	public static synchronized void unregister() {
		observer = null;
	}
}
