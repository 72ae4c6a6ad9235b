package com.cynetix.iap;

import com.cynetix.iap.purchase.EtcInfo;
import com.cynetix.iap.purchase.ItemInfo;
import com.cynetix.iap.purchase.ItemUseConfirmMessage;

/**
 * Receives the results of IAPActivity's purchase.
 */
public interface an {
	/** Item checked; TRUE goes on to the charge. */
	Boolean a();

	/** Charge completed. */
	void b();

	/** A request failed: result code and sub error. */
	void a(int error, int subError);

	/** Closed after an error. */
	void c();

	/** Purchase declined. */
	void d();

	/** Item auth info of the signed-in user. */
	void a(EtcInfo info);

	/** Item use reply. */
	void a(ItemUseConfirmMessage info);

	/** Whole item list. */
	void a(ItemInfo[] items);
}
