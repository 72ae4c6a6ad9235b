package com.cynetix.iap.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.cynetix.iap.gui.parser.ParserXML;
import com.cynetix.iap.gui.parser.ParserCallback;
import com.cynetix.iap.util.Density;

/**
 * SMS authentication popup; a cancel calls onClose on the ParserCallback, the same object handed to
 * the parser.
 */
public final class SmsAuthDialog extends Dialog {

	private ParserXML parser = null;
	ParserCallback callback = null;
	private int scale = 0;

	/**
	 * Create the SMS authentication popup.
	 * 
	 * @category Constructor
	 * @param _context
	 *            The context for the popup
	 * @param _model
	 *            The button action of the popup
	 * @param _theme
	 *            The theme for the popup
	 */
	public SmsAuthDialog(Context _context, ParserCallback _model, int _theme) {
		super(_context, _theme);
		scale = Density.scale(_context);
		parser = new ParserXML(_context, _model);
		callback = _model;
	}

	// ===========================================================
	// Event Handler
	// ===========================================================

	/**
	 * Processes the key down action.
	 * <ul>
	 * <li>The menu key is consumed; other keys get the default handling.</li>
	 * </ul>
	 * 
	 * @category KeyDown
	 * @param _keyCode
	 *            The code of the key which is pushed
	 * @param _event
	 *            The event which is having the key event
	 * @return True, if the key is handled. Otherwise the default result.
	 */
	@Override
	public final boolean onKeyDown(int _keyCode, KeyEvent _event) {
		if (_keyCode == KeyEvent.KEYCODE_MENU) {
			// Tracking lets the long press reach onKeyLongPress; returning true keeps the menu key
			// from the dialog.
			_event.startTracking();
			return true;
		} else {
			return super.onKeyDown(_keyCode, _event);
		}
	}

	/**
	 * Long key-press event
	 * 
	 * @category KeyDown
	 * @param _keyCode
	 *            The code of the key which is pressed
	 * @param _event
	 *            The event which is having the key event
	 * @return True if long press is processed. Otherwise false.
	 */
	@Override
	public final boolean onKeyLongPress(int _keyCode, KeyEvent _event) {
		if (_keyCode == KeyEvent.KEYCODE_MENU) {
			// Also swallows the menu long press.
			return true;
		} else {
			return super.onKeyLongPress(_keyCode, _event);
		}
	}

	// ===========================================================
	// Additional showing method
	// ===========================================================

	/**
	 * Create the popup with XML.
	 * 
	 * @category View
	 * @param _listener
	 *            The button action for the popup
	 * @param _pixel
	 *            The size value passed to the parser
	 */
	public final void showAuthPopup(View.OnClickListener _listener, int _pixel) {
		// Passed to the parser unchanged, trailing underscore included, together with the click
		// listener and pixel value.
		String resPath = "/xml_kt_lg/lgusmsauthpopup_";
		View v = parser.createPopupView(resPath, _listener, _pixel);

		setContentView(v);
		// Set only when the popup is built, so a cancel before showAuthPopup does not call
		// onClose; repeat calls replace the listener.
		setOnCancelListener(new SmsAuthCancelListener(this));
	}

	/**
	 * Show the popup.
	 * 
	 * @category Show
	 */
	public final void showPopup() {
		// Build with showAuthPopup first so there is content to show.
		show();
	}

	/**
	 * Hide the popup.
	 * 
	 * @category Show
	 */
	public final void dismissPopup() {
		dismiss();
	}
}
