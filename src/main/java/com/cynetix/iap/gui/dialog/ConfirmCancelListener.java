/*
 * Treats a dialog cancel as a confirmation by calling onConfirm on the owning controller's model;
 * the cancelled dialog argument itself is never read.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class ConfirmCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	ConfirmCancelListener(final DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		owner.model.onConfirm();
	}
}
