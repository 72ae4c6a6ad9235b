/*
 * Turns a cancel of the dialog into a click on the owning controller's listener with a null view,
 * so that listener's onClick must accept null.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class ButtonCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	ButtonCancelListener(DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.listener.onClick(null);
	}
}
