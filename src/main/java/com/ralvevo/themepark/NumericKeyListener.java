/*
 * Key listener for the cash field: it accepts only digits, with no sign or decimal point, and asks
 * for a phone-style keypad.
 */
package com.ralvevo.themepark;

import android.text.InputType;
import android.text.method.DigitsKeyListener;

public final class NumericKeyListener extends DigitsKeyListener {
	final InputDialog dialog;

	public NumericKeyListener(InputDialog dialog) {
		super(false, false);
		this.dialog = dialog;
	}

	@Override
	public final int getInputType() {
		return InputType.TYPE_CLASS_PHONE;
	}
}
