/*
 * Builds an AlertDialog whose content is a horizontal row of an indeterminate spinner and white
 * message text, and keeps it for later show and dismiss calls. The cancel listener passed to the
 * constructor is attached at once and fires on a cancel, but dismiss detaches it before closing.
 */
package com.cynetix.iap.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialogHelper {
	private Dialog dialog = null;

	public ProgressDialogHelper(Context _context, String _message,
			DialogInterface.OnCancelListener _listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);

		LinearLayout lYout = new LinearLayout(_context);
		lYout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView textView = new TextView(_context);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		textView.setTextColor(Color.WHITE);
		// Padding values are raw pixels while setTextSize uses scaled pixels, so the text follows
		// font settings but the padding does not.
		textView.setTextSize(16.0f);
		textView.setPadding(10, 10, 10, 10);
		textView.setText(_message);

		ProgressBar progressBar = new ProgressBar(_context);
		progressBar.setPadding(10, 10, 10, 10);

		// Adding the bar before the text puts the spinner on the left of the message.
		lYout.addView(progressBar);
		lYout.addView(textView);

		builder.setView(lYout);

		dialog = builder.create();
		dialog.setOnCancelListener(_listener);
	}

	public final void show() {
		dialog.show();
	}

	public final void dismiss() {
		// Detaching the listener first means no later cancel of this dialog can reach the caller's
		// callback once the helper has been dismissed.
		dialog.setOnCancelListener(null);
		dialog.dismiss();
	}

}
