/*
 * Set by SmsAuthDialog in showAuthPopup; a cancel calls onClose on that dialog's callback, the
 * same object its parser received.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class SmsAuthCancelListener implements DialogInterface.OnCancelListener {

	final SmsAuthDialog owner;

	SmsAuthCancelListener(SmsAuthDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.callback.onClose();
	}
}
