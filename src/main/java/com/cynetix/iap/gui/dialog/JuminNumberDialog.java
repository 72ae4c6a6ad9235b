package com.cynetix.iap.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.cynetix.iap.gui.parser.ParserCallback;
import com.cynetix.iap.gui.parser.ParserXML;

/**
 * Popup loaded from a fixed XML file; the same ParserCallback is given to the parser and receives the
 * cancel.
 */
public final class JuminNumberDialog extends Dialog {

	private ParserXML parser = null;
	ParserCallback model = null;

	/**
	 * Create the Jumin number popup.
	 * 
	 * @category Constructor
	 * @param _context
	 *            The context for the popup
	 * @param _theme
	 *            The theme for the popup
	 * @param _model
	 *            The button action of the popup
	 */
	public JuminNumberDialog(Context _context, int _theme, ParserCallback _model) {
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
	 */
	public final void showJuminNumberPopup() {
		View v = parser.createViewFromFile("/xml_kt_lg/pop_Juminnumber.xml", null, null);

		setContentView(v);
		// Set only here, so a cancel before showJuminNumberPopup does not notify the model; each
		// call installs a fresh listener.
		setOnCancelListener(new JuminNumberCancelListener(this));
	}

	/**
	 * Show the popup.
	 * 
	 * @category Show
	 */
	public final void showDialog() {
		// Call showJuminNumberPopup first, or no content has been set.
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
