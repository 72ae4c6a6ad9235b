/*
 * On cancel, dismisses the owning controller's helper; it acts like DialogDismissCancelListener
 * and never looks at which dialog was cancelled.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class PermissionCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	PermissionCancelListener(DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.helper.dismiss();
	}
}
