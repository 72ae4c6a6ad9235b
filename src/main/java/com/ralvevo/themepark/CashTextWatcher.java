/*
 * Keeps the cash field of an InputDialog between zero and the player's current cash from
 * gameDataManager. It rewrites the field with the clamped number, and copies it into dialog.result
 * only when a result Bundle already exists.
 */
package com.ralvevo.themepark;

import android.text.Editable;
import android.text.TextWatcher;

final class CashTextWatcher implements TextWatcher {
	// set while the text is rewritten below, so the change is not handled again
	private boolean updating;
	final InputDialog dialog;

	CashTextWatcher(InputDialog dialog) {
		this.dialog = dialog;
		updating = false;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		if (!updating) {
			int cashUpperLimit = dialog.app.gameDataManager.getCash();
			int inputCash = ParkUtils.parseIntOrZero(s.toString());
			inputCash = Math.max(inputCash, 0);
			inputCash = Math.min(inputCash, cashUpperLimit);
			if (dialog.result != null) {
				dialog.result.putInt("input_cash", inputCash);
			}
			// clear and append call this watcher again, and the flag makes those nested calls do
			// nothing. Example: with 500 cash, typing "750" is rewritten to "500".
			updating = true;
			s.clear();
			s.append("" + inputCash);
			updating = false;
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
