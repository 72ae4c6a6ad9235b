// Stand-in for Google Play In-app Billing v2's BillingService: billing is supported and nothing is restored. A purchase
// answers unpaid unless a test has called payNextPurchase(); then that one purchase is paid as the library would report it.
package com.ralvevo.in_app_billing;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingService {

	private Context context;
	private boolean payNext = false;

	public void setContext(Context context) {
		this.context = context;
	}

	/** For tests only: the next purchase request is paid, as if the buyer completed the checkout. */
	public synchronized void payNextPurchase() {
		payNext = true;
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

	// Unpaid, the request answers that the user cancelled. Paid, it answers OK, the signed order and its signature are
	// stored under the pending-billing keys the game reads, and the observer hears PURCHASED.
	public boolean requestPurchase(String productId) {
		final boolean paid;
		synchronized (this) {
			paid = payNext;
			payNext = false;
		}
		if (paid) {
			storePurchase(productId);
		}
		final BillingObserver o = BillingObserverRegistry.observer;
		if (o != null) {
			o.handler.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(paid ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED);
					if (paid) {
						o.onPurchaseStateChange(PurchaseState.PURCHASED);
					}
				}
			});
		}
		return true;
	}

	// The order in the signed-data shape (orders: orderId, packageName, productId, purchaseTime, purchaseState 0 =
	// purchased), signed SHA1withRSA with a key of the stand-in's own.
	private void storePurchase(String productId) {
		try {
			JSONObject order = new JSONObject().put("orderId", UUID.randomUUID().toString())
					.put("packageName", context.getPackageName()).put("productId", productId)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
			String signedData = new JSONObject().put("orders", new JSONArray().put(order)).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
			signer.update(signedData.getBytes("UTF-8"));
			context.getSharedPreferences("preference-pending-billing", Context.MODE_PRIVATE).edit()
					.putString("google_signed_data", signedData)
					.putString("google_signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The restore succeeds and finds nothing to restore.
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
