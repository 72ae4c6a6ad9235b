/*
 * Themed dialog holding a ParserXML built from an ItemList; it sets no content view itself, and
 * only offers dismissPopup for closing.
 */
package com.cynetix.iap.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cynetix.iap.gui.parser.ItemList;
import com.cynetix.iap.gui.parser.ParserXML;
import com.cynetix.iap.util.Density;

public final class PermissionDialog extends Dialog {

	private ParserXML parser = null;
	private int scale = 0;
	private View.OnClickListener listener = null;

	public PermissionDialog(Context context, ItemList items, int theme) {
		super(context, theme);
		scale = Density.scale(context);
		// Unlike the other popups here, the parser gets an item list and the name
		// "PermissionPopup" instead of a ParserCallback.
		parser = new ParserXML(context, items, "PermissionPopup");
	}

	public final void dismissPopup() {
		dismiss();
	}
}
