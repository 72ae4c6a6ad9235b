package com.cynetix.iap.gui.dialog;

import android.view.View;

import com.cynetix.iap.gui.parser.ParserCallback;
import com.cynetix.iap.gui.parser.ParserXML;

/**
 * Owner that the cancel listeners act on: its progress helper, click listener, popup callback and
 * parser.
 */
final class DialogControllerC {
	ProgressDialogHelper helper = null;
	View.OnClickListener listener = null;
	ParserCallback model = null;
	ParserXML parser = null;
}
