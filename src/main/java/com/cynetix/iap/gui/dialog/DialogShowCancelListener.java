/*
 * On cancel, calls show on the owning controller's helper; the cancelled dialog argument is
 * unused, and the owner is fixed at construction.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class DialogShowCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	DialogShowCancelListener(DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.helper.show();
	}
}
