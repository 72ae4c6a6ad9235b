package com.cynetix.iap.gui.parser;

/**
 * What a popup reports back to the screen that opened it.
 */
public interface ParserCallback {
	void onCancel();

	void onClose();

	void onConfirm();
}
