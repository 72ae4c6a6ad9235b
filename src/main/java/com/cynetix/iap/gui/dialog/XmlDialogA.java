package com.cynetix.iap.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.cynetix.iap.gui.model.PopupModel;
import com.cynetix.iap.gui.parser.ParserCallback;
import com.cynetix.iap.gui.parser.ParserXML;

/**
 * Popup whose content comes from ParserXML; a cancel is reported to the same callback the parser
 * was given.
 */
public final class XmlDialogA extends Dialog {

	private ParserXML parser = null;
	ParserCallback callback = null;

	/**
	 * Create the XML popup.
	 * 
	 * @category Constructor
	 * @param _context
	 *            The context for the popup
	 * @param _theme
	 *            The theme for the popup
	 * @param _callback
	 *            The button action of the popup
	 */
	public XmlDialogA(Context _context, int _theme, ParserCallback _callback) {
		super(_context, _theme);
		parser = new ParserXML(_context, _callback);
		callback = _callback;
		// Installed in the constructor, so a cancel reaches the callback even before loadLayout is
		// called.
		setOnCancelListener(new XmlDialogCancelListener(this));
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
			// Tracking the menu key-down lets onKeyLongPress receive the long press; returning
			// true keeps the menu key from the dialog.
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
			// Consumes the tracked long press, so the menu key does nothing in this popup.
			return true;
		} else {
			return super.onKeyLongPress(_keyCode, _event);
		}
	}

	/**
	 * Create the popup with XML.
	 * 
	 * @category View
	 * @param _layoutID
	 *            The layout to display
	 * @param _model
	 *            The data source shown on the GUI
	 */
	public final void loadLayout(int _layoutID, PopupModel _model) {
		View v = parser.createView(_layoutID, _model);
		// Replaces any earlier content, so calling this again swaps the layout.
		setContentView(v);
	}

	/**
	 * Show the popup.
	 * 
	 * @category Show
	 */
	public final void showDialog() {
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
