/*
 * On cancel, calls cancel on the owning controller's parser; the dialog passed in is unused, so
 * the target is fixed at construction.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class ParserCancelListener implements DialogInterface.OnCancelListener {

	final DialogControllerC owner;

	ParserCancelListener(DialogControllerC _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.parser.cancel();
	}
}
