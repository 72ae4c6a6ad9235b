/*
 * Routes a dialog cancel to the owning controller's model as onClose; the dialog passed in is
 * ignored and only the controller given at construction is used.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class CloseCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	CloseCancelListener(final DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		owner.model.onClose();
	}
}
