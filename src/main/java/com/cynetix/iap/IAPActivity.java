package com.cynetix.iap;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.cynetix.iap.purchase.EtcInfo;
import com.cynetix.iap.purchase.IapBase;

/**
 * T store purchase screen: a(ao) configures it, a(item, name, tid, extra) buys. The purchase runs
 * IMEI auth and item info, the item check, then the charge, and reports to the an listener.
 */
public class IAPActivity extends Activity {

	private an listener = null;

	private String itemId, itemName, tid, extra;

	private final IapBase base = new IapBase(this) {
		@Override
		protected void onResult(final int code, final Object payload) {
			runOnUiThread(new Runnable() {
				public void run() {
					handleResult(code, payload);
				}
			});
		}
	};

	public final void a(ao config) {
		IapBase.appId = config.a;
		listener = config.d;
	}

	public final void a(String itemId, String itemName, String tid, Object extra) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.tid = tid;
		this.extra = extra == null ? null : String.valueOf(extra);
		IapBase.queryItemId = itemId;
		IapBase.queryItemName = itemName;
		IapBase.queryExtra1 = tid;
		IapBase.queryExtra2 = this.extra;
		try {
			base.imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			// Without the phone permission there is no IMEI, and the IMEI auth fails.
		}
		base.authorize();
	}

	private void handleResult(int code, Object payload) {
		if (code == 1104) {
			listener.a((EtcInfo) payload);
			base.queryItem(itemId, itemName, tid, extra);
		} else if (code == 1105) {
			if (Boolean.TRUE.equals(listener.a())) {
				base.chargeItem(itemId, itemName, tid, extra);
			} else {
				listener.d();
			}
		} else if (code == 1106) {
			listener.b();
		} else {
			listener.a(code, base.subErrorCode);
			listener.c();
		}
	}
}
