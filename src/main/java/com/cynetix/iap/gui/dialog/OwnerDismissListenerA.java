package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class OwnerDismissListenerA implements DialogInterface.OnCancelListener {

	/** The management object of the dialog. */
	final DialogControllerC owner;

	/**
	 * Create the listener that controls the popup canceling.
	 * 
	 * @category OnCancelListener
	 * @param _owner
	 *            The dialog manager whose helper dialog is dismissed.
	 */
	OwnerDismissListenerA(DialogControllerC _owner) {
		owner = _owner;
	}

	/**
	 * Dismiss the owner's helper dialog when the popup is cancelled.
	 * 
	 * @category OnCancelListener
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// The helper is read from the owner when the cancel happens, so the owner must have set it
		// by then.
		owner.helper.dismiss();
	}
}
