package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class ControllerShowCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerB owner;

	ControllerShowCancelListener(final DialogControllerB _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Cancelling this dialog brings up the owner's helper.
		owner.helper.show();
	}
}
