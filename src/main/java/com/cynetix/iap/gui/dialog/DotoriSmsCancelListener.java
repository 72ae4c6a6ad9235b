/*
 * Set by DotoriSmsDialog in showDotoriSmsAuth; a cancel calls onClose on that dialog's model, the
 * callback its parser was also given.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class DotoriSmsCancelListener implements DialogInterface.OnCancelListener {

	final DotoriSmsDialog owner;

	DotoriSmsCancelListener(DotoriSmsDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.model.onClose();
	}
}
