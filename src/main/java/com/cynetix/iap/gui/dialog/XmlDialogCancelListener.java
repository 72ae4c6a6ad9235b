/*
 * Installed by XmlDialogA's constructor, so from creation on every cancel calls onCancel on the
 * callback that dialog also gave its parser.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class XmlDialogCancelListener implements DialogInterface.OnCancelListener {

	final XmlDialogA owner;

	XmlDialogCancelListener(XmlDialogA _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.callback.onCancel();
	}
}
