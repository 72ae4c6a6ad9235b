package com.cynetix.iap.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.cynetix.iap.gui.parser.ParserCallback;
import com.cynetix.iap.gui.parser.ParserXML;
import com.cynetix.iap.util.Density;

/**
 * Otp popup; its ParserCallback model is also handed to the parser and gets onClose when the popup is
 * cancelled.
 */
public final class OtpPopupDialog extends Dialog {

	private ParserXML parser = null;
	private int scale = 0;

	private View.OnClickListener listener = null;
	ParserCallback model = null;

	public OtpPopupDialog(Context context, int theme, ParserCallback cb) {
		super(context, theme);
		scale = Density.scale(context);
		parser = new ParserXML(context, cb);
		model = cb;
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
	 * @param paramInt
	 *            The code of the key which is pushed
	 * @param paramKeyEvent
	 *            The event which is having the key event
	 * @return True, if the key is handled. Otherwise the default result.
	 */
	@Override
	public final boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		if (paramInt == KeyEvent.KEYCODE_MENU) {
			// Tracking lets the long press reach onKeyLongPress; returning true keeps the menu key
			// from the dialog.
			paramKeyEvent.startTracking();
			return true;
		} else {
			return super.onKeyDown(paramInt, paramKeyEvent);
		}
	}

	/**
	 * Long key-press event
	 * 
	 * @category KeyDown
	 * @param paramInt
	 *            The code of the key which is pressed
	 * @param paramKeyEvent
	 *            The event which is having the key event
	 * @return True if long press is processed. Otherwise false.
	 */
	@Override
	public final boolean onKeyLongPress(int paramInt, KeyEvent paramKeyEvent) {
		if (paramInt == KeyEvent.KEYCODE_MENU) {
			// Also swallows the menu long press.
			return true;
		} else {
			return super.onKeyLongPress(paramInt, paramKeyEvent);
		}
	}

	// ===========================================================
	// Additional showing method
	// ===========================================================

	public final void showOtpPopup(View.OnClickListener listener, int _pixel) {
		// Kept on the dialog as well as handed to the parser; each call overwrites it.
		this.listener = listener;
		String resPath = "/xml/otpPopup_";
		View v = parser.createPopupView(resPath, listener, _pixel);

		setContentView(v);
		// Set only here, so a cancel before showOtpPopup does not call onClose; each call replaces
		// the listener.
		setOnCancelListener(new OtpPopupCancelListener(OtpPopupDialog.this));
	}

	public final void showDialog() {
		show();
	}

	public final void dismissDialog() {
		dismiss();
	}
}
