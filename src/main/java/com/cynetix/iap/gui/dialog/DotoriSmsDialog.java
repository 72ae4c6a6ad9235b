package com.cynetix.iap.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.cynetix.iap.gui.parser.ParserXML;
import com.cynetix.iap.gui.parser.ParserCallback;

/**
 * Dotori SMS popup; its ParserCallback model is also given to the parser and gets onClose on cancel.
 */
public final class DotoriSmsDialog extends Dialog {

	private ParserXML parser = null;
	ParserCallback model = null;

	/**
	 * Create the Dotori SMS authentication popup.
	 * 
	 * @category Constructor
	 * @param _context
	 *            The context for the popup
	 * @param _theme
	 *            The theme for the popup
	 * @param _model
	 *            The button action of the popup
	 */
	public DotoriSmsDialog(Context _context, int _theme, ParserCallback _model) {
		super(_context, _theme);
		parser = new ParserXML(_context, _model);
		model = _model;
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

	/**
	 * Create the popup with XML.
	 * 
	 * @category View
	 * @param _listener
	 *            The button action for the popup
	 * @param _pixel
	 *            The size value passed to the parser
	 */
	public final void showDotoriSmsAuth(View.OnClickListener _listener,
			int _pixel) {
		// Passed to createPopupView unchanged, trailing underscore included, along with the
		// listener and pixel value.
		String resPath = "/xml/dotori_sms_auth_";
		View v = parser.createPopupView(resPath, _listener, _pixel);

		setContentView(v);
		// Set only here, so a cancel before showDotoriSmsAuth does not call onClose; each call
		// replaces the listener.
		setOnCancelListener(new DotoriSmsCancelListener(this));
	}

	/**
	 * Show the popup.
	 * 
	 * @category Show
	 */
	public final void showDialog() {
		// Build with showDotoriSmsAuth first so there is content to show.
		show();
	}

	/**
	 * Hide the popup.
	 * 
	 * @category Show
	 */
	public final void dismissDialog() {
		dismiss();
	}
}
