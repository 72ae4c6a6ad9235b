/*
 * Set by OtpPopupDialog in showOtpPopup; a cancel calls onClose, not onCancel, on that dialog's
 * model, the same callback its parser holds.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class OtpPopupCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final OtpPopupDialog owner;

	OtpPopupCancelListener(final OtpPopupDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.model.onClose();
	}
}
