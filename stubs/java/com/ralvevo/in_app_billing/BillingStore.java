// Stand-in for Google Play In-app Billing v2's PurchaseDatabase: no purchase is ever stored.
package com.ralvevo.in_app_billing;

import android.content.Context;

public class BillingStore {

	public BillingStore(Context context) {
	}

	public void close() {
	}
}
