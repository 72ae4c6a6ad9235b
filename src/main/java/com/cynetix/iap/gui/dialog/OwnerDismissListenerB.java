/*
 * On cancel, dismisses the owning controller's helper, the same action as OwnerDismissListenerA
 * and DialogDismissCancelListener; the dialog argument is ignored.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class OwnerDismissListenerB implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	OwnerDismissListenerB(DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.helper.dismiss();
	}
}
