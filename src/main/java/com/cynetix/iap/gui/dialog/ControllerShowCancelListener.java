/*
 * When the dialog is cancelled, calls show on the owning controller's helper instead of closing
 * anything; the dialog passed to onCancel is not used.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class ControllerShowCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	ControllerShowCancelListener(final DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		owner.helper.show();
	}
}
