/*
 * On cancel, dismisses the owning controller's helper; the dialog passed to onCancel is ignored,
 * so the target is fixed when the listener is constructed.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class DialogDismissCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	DialogDismissCancelListener(DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.helper.dismiss();
	}
}
