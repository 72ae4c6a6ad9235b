/*
 * Installed by CultureLoginDialog when showCultureLogin builds its view; a cancel calls onCancel
 * on that dialog's model, the same callback its parser received.
 */
package com.cynetix.iap.gui.dialog;

import android.content.DialogInterface;

final class CultureLoginCancelListener implements DialogInterface.OnCancelListener {

	final CultureLoginDialog owner;

	CultureLoginCancelListener(CultureLoginDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.model.onCancel();
	}
}
