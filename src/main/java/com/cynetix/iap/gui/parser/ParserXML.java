package com.cynetix.iap.gui.parser;

import android.content.Context;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynetix.iap.gui.model.PopupModel;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Builds popup views from the popup XML files on the class path: a popup element holding text
 * (text attribute), edit (id, hint) and button (id, text) elements, stacked vertically. Buttons and
 * edits carry their id as tag; buttons call the click listener.
 */
public final class ParserXML {

	private final Context context;
	private ParserCallback callback = null;
	private ItemList items = null;
	private String name = null;

	public ParserXML(Context context, ParserCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public ParserXML(Context context, ItemList items, String name) {
		this.context = context;
		this.items = items;
		this.name = name;
	}

	/**
	 * Builds the popup from path + pixel + ".xml", e.g. "/xml/otpPopup_" and 160.
	 */
	public View createPopupView(String path, View.OnClickListener listener, int pixel) {
		return createViewFromFile(path + pixel + ".xml", listener, null);
	}

	/**
	 * Builds the popup in the file; a non-null parent receives it.
	 */
	public View createViewFromFile(String path, View.OnClickListener listener, ViewGroup parent) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		try {
			InputStream in = ParserXML.class.getResourceAsStream(path);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String tag = parser.getName();
					TextView view;
					if (tag.equals("text")) {
						view = new TextView(context);
					} else if (tag.equals("edit")) {
						view = new EditText(context);
						view.setHint(parser.getAttributeValue(null, "hint"));
					} else if (tag.equals("button")) {
						view = new Button(context);
						view.setOnClickListener(listener);
					} else {
						continue;
					}
					view.setTag(parser.getAttributeValue(null, "id"));
					view.setText(parser.getAttributeValue(null, "text"));
					layout.addView(view);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("popup " + path, e);
		}
		if (parent != null) {
			parent.addView(layout);
		}
		return layout;
	}

	public View createView(int layoutId, PopupModel model) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	/**
	 * Cancelling the popup is reported to the callback.
	 */
	public void cancel() {
		if (callback != null) {
			callback.onCancel();
		}
	}
}
