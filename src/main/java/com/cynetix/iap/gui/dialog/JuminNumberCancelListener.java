/*
 * Set by JuminNumberDialog in showJuminNumberPopup; a cancel calls onCancel on that dialog's
 * model, so cancels before the popup is built notify nobody.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class JuminNumberCancelListener implements DialogInterface.OnCancelListener {

	final JuminNumberDialog owner;

	JuminNumberCancelListener(JuminNumberDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.model.onCancel();
	}
}
