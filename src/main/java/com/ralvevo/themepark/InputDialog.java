/*
 * Builds a modal input dialog whose content depends on dialogType: a cash amount, a message, a new
 * name, a friend search, a choice among recoverable players parsed from a JSON payload, a shown or
 * typed recovery code, or a photo source. The constructor stores the app, activity, type and
 * payload, takes the UI scale and builds the view tree once. Every layout ends with an OK/Cancel
 * row. ButtonClickListener reads the tagged widgets into result on OK, CashTextWatcher clamps cash
 * entries, and onStop reports the type and result to the activity.
 */
package com.ralvevo.themepark;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InputDialog extends Dialog {
	ApplicationMain app = null;
	private ActivityMain activity = null;
	/**
	 * Multiplier for every size in buildLayout; it stays 1.0 when the activity has no UI manager.
	 */
	private float scale = 1.0f;

	/**
	 * Gives the cash field digit-only key input with a phone-style keypad.
	 */
	private NumericKeyListener numericKeyListener = new NumericKeyListener(this);
	
	/**
	 * These codes are compared with == in buildLayout and ButtonClickListener. A type matched in
	 * neither, such as TYPE_DEFAULT or TYPE_OTHER, gets only the OK/Cancel row and an empty Bundle
	 * on OK.
	 */
	public static int TYPE_DEFAULT = 0x00;
	public static int TYPE_CASH_INPUT = 0x01;
	public static int TYPE_LEAVE_MESSAGE = 0x02;
	public static int TYPE_NAME_CHANGE = 0x03;
	public static int TYPE_FRIEND_SEARCH = 0x04;
	public static int TYPE_RECOVER_SELECT = 0x05;
	public static int TYPE_RECOVERY_CODE_ISSUED = 0x06;
	public static int TYPE_RECOVERY_CODE_APPLY = 0x07;
	public static int TYPE_PHOTO_CHOOSE = 0x08;
	public static int TYPE_OTHER = 0x63;
	
	int dialogType = TYPE_DEFAULT;
	private String payload = null;
	
	/**
	 * Stays null until OK is tapped, so a cancelled dialog reports null to the activity.
	 */
	Bundle result = null;
	
	public InputDialog(ApplicationMain application, ActivityMain parent, int type, String inputPayload) {
		super(parent);
		app = application;
		activity = parent;
		dialogType = type;
		payload = inputPayload;
		
		result = null;
		
		GameScene scene = activity.getUiManager();
		if (scene != null) {
			scale = scene.scale;
		}
		
		// Must come before buildLayout, because a window feature has to be requested before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		buildLayout();
		
		// The back key and taps outside the dialog cancel it, which leaves result null.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public final void onStop() {
		// Runs when the dialog stops after dismiss or cancel. The activity receives the type
		// together with either the Bundle built on OK or null.
		activity.onDialogResult(dialogType, result);
	}
	
	private void buildLayout() {
		// setTextSize takes scaled pixels, so dividing by density keeps the text near 30 × scale
		// device pixels. For example, scale 1.5 and density 2.0 give 30 × 1.5 / 2 = 22.5.
		final float textSize = 30.0f * scale / app.density;
		
		final float contentHeight = 120.0f * scale;
		// Reference width of 640 scaled. At scale 1.5, 0.8 of it is 768 pixels.
		final float match_w = 640.0f * scale;
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setFocusableInTouchMode(true);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		if (dialogType == TYPE_CASH_INPUT) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.8f), LayoutParams.WRAP_CONTENT);
			textlp.gravity = Gravity.CENTER_HORIZONTAL;
			text.setTextSize(textSize);
			text.setText(R.string.dialog_how_much_cash);
			
			layout.addView(text, textlp);
			
			EditText cashText = new EditText(activity);
			cashText.setTag("edit_text");
			// The key listener limits typing to digits, and the six-character filter caps entries
			// at 999999. The watcher then clamps the value to the available cash.
			cashText.setKeyListener(numericKeyListener);
			cashText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			cashText.setTextSize(textSize);
			cashText.setSingleLine();
			cashText.setHint("0");
			cashText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
			// cashWatcher is already assigned here, because field initializers run before the
			// constructor calls buildLayout.
			cashText.addTextChangedListener(cashWatcher);
			
			layout.addView(cashText);
		}
		
		if (dialogType == TYPE_LEAVE_MESSAGE) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.95f), LayoutParams.WRAP_CONTENT);
			textlp.gravity = Gravity.CENTER_HORIZONTAL;
			text.setTextSize(textSize);
			text.setText(R.string.dialog_leave_message);
			
			layout.addView(text, textlp);
			
			EditText messageText = new EditText(activity);
			messageText.setTag("edit_text");
			messageText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) contentHeight));
			messageText.setTextSize(textSize);
			messageText.setHint("");
			messageText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
			
			layout.addView(messageText);
		}
		
		if (dialogType == TYPE_NAME_CHANGE) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.8f), LayoutParams.WRAP_CONTENT);
			textlp.gravity = Gravity.CENTER_HORIZONTAL;
			text.setTextSize(textSize);
			text.setText(R.string.dialog_title_namechange);
			
			layout.addView(text, textlp);
			
			EditText messageText = new EditText(activity);
			messageText.setTag("edit_text");
			messageText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			messageText.setTextSize(textSize);
			messageText.setSingleLine();
			messageText.setHint("");
			// Up to 16 characters are accepted; ButtonClickListener ignores names shorter than
			// two.
			messageText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			// Prefilled with the current player name, so OK on an unchanged field returns that
			// name.
			messageText.setText(app.playerName);
			
			layout.addView(messageText);
		}
		
		if (dialogType == TYPE_FRIEND_SEARCH) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.8f), LayoutParams.WRAP_CONTENT);
			textlp.gravity = Gravity.CENTER_HORIZONTAL;
			text.setTextSize(textSize);
			text.setText(R.string.dialog_title_friend_search);
			
			layout.addView(text, textlp);
			
			EditText iDText = new EditText(activity);
			iDText.setTag("edit_text");
			iDText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			iDText.setTextSize(textSize);
			iDText.setSingleLine();
			iDText.setHint("");
			// Search text is capped at 20 characters, and text shorter than two is dropped on OK.
			iDText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			
			layout.addView(iDText);
		}
		
		if (dialogType == TYPE_RECOVER_SELECT) {
			ScrollView scrollView = new ScrollView(activity);
			// Weight 1.0 gives the scroll area the vertical space left over in the root layout.
			scrollView.setLayoutParams(new LinearLayout.LayoutParams((int)(match_w * 0.9f), LayoutParams.WRAP_CONTENT, 1.0f));
			layout.addView(scrollView);
			
			LinearLayout selectLayout = new LinearLayout(activity);
			selectLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			selectLayout.setOrientation(LinearLayout.VERTICAL);
			selectLayout.setFocusableInTouchMode(true);
			
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			text.setTextSize(textSize);
			text.setText("Select to Recover");
			text.setGravity(Gravity.CENTER);
			
			selectLayout.addView(text, textlp);
			
			RadioGroup radioGroup = new RadioGroup(activity);
			radioGroup.setOrientation(LinearLayout.VERTICAL);
			// ButtonClickListener finds this group by its tag and returns the checked button's
			// tag.
			radioGroup.setTag("radiogroup_select");
			
			LayoutParams radiolp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			radiolp.gravity = Gravity.CENTER_HORIZONTAL;
			
			String memberSid = null;
			String playerName = null;
			int playerLevel = 0;
			String timeAccessed = null;
			
			try {
				// The payload must be a JSON array. A parse failure throws here before any button
				// exists, so the group is shown empty. Entries that are not objects are skipped.
				JSONArray entryList = new JSONArray(payload);
				JSONObject entry = null;
				
				for (int i = 0; i < entryList.length(); i++) {
					entry = entryList.optJSONObject(i);
					if (entry != null) {
						// optString returns an empty string for a missing key, so absent fields
						// show as blanks in the label and tag.
						memberSid = entry.optString("member_sid");
						playerName = entry.optString("player_name");
						playerLevel = ParkUtils.parseIntOrZero(entry.optString("player_level"));
						timeAccessed = entry.optString("time_accessed");
						
						RadioButton button = new RadioButton(activity);
						button.setTextSize(textSize * 0.7f);
						// The label joins name, level and access time; a level of "12" shows as
						// "(Lv.12)".
						button.setText(playerName + " (Lv." + playerLevel + ") " + timeAccessed);
						// The member id is kept on the button and read back as
						// "recover_member_sid" on OK.
						button.setTag(memberSid);
						button.setGravity(Gravity.CENTER);
						
						radioGroup.addView(button);
					}
				}
			}
			catch(JSONException je) {}
			
			selectLayout.addView(radioGroup, radiolp);
			scrollView.addView(selectLayout);
		}
		
		if (dialogType == TYPE_RECOVERY_CODE_ISSUED) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.9f), LayoutParams.WRAP_CONTENT);
			textlp.gravity = Gravity.CENTER_HORIZONTAL;
			text.setTextSize(textSize * 0.8f);
			text.setText(R.string.dialog_title_recovery_code_issued);
			
			layout.addView(text, textlp);
			
			EditText codeIssuedText = new EditText(activity);
			codeIssuedText.setTag("edit_text");
			codeIssuedText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			codeIssuedText.setTextSize(textSize);
			codeIssuedText.setSingleLine();
			// Shows the issued code from the payload; OK reads nothing back for this type.
			codeIssuedText.setText(payload);
			
			layout.addView(codeIssuedText);
		}
		
		if (dialogType == TYPE_RECOVERY_CODE_APPLY) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.9f), LayoutParams.WRAP_CONTENT);
			textlp.gravity = Gravity.CENTER_HORIZONTAL;
			text.setTextSize(textSize);
			text.setText(R.string.dialog_title_recovery_code_apply);
			
			layout.addView(text, textlp);
			
			EditText codeApplyText = new EditText(activity);
			codeApplyText.setTag("edit_text");
			codeApplyText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			codeApplyText.setTextSize(textSize);
			codeApplyText.setSingleLine();
			
			layout.addView(codeApplyText);
		}
		
		if (dialogType == TYPE_PHOTO_CHOOSE) {
			TextView text = new TextView(activity);
			LayoutParams textlp = new LinearLayout.LayoutParams((int)(match_w * 0.8f), LayoutParams.WRAP_CONTENT);
			text.setTextSize(textSize);
			text.setText(R.string.dialog_photo_choose_type);
			text.setGravity(Gravity.CENTER);
			
			layout.addView(text, textlp);
			
			RadioGroup radioGroup = new RadioGroup(activity);
			radioGroup.setOrientation(LinearLayout.VERTICAL);
			radioGroup.setTag("radiogroup_photo");
			
			LayoutParams radiolp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			radiolp.gravity = Gravity.CENTER_HORIZONTAL;
			
			// Two fixed choices, and none is checked at first, so OK without a choice leaves
			// "photo_input" out.
			for (int i = 0; i < 2; i++) {
				RadioButton button = new RadioButton(activity);
				button.setTextSize(textSize);
				if (i == 0) {
					button.setText(R.string.dialog_photo_take_new);
					button.setTag("input_camera");
				}
				else {
					button.setText(R.string.dialog_photo_from_album);
					button.setTag("input_album");
				}
				
				button.setGravity(Gravity.CENTER);
				radioGroup.addView(button);
			}
			
			layout.addView(radioGroup, radiolp);
		}
		
		// This row must stay a direct child of layout, because ButtonClickListener goes up two
		// parents from the OK button to find the tagged widgets.
		LinearLayout leftlayout = new LinearLayout(activity);
		leftlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		leftlayout.setOrientation(LinearLayout.HORIZONTAL);
		
		Button okButton = new Button(activity);
		// Both buttons have weight 1.0, so they split the row's width equally.
		LayoutParams projlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		okButton.setLayoutParams(projlp);
		okButton.setTextSize(textSize);
		okButton.setText(R.string.dialog_ok);
		okButton.setTag("ok");
		okButton.setOnClickListener(buttonListener);
		leftlayout.addView(okButton);

		Button cancelButton = new Button(activity);
		LayoutParams upwardlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		cancelButton.setLayoutParams(upwardlp);
		cancelButton.setTextSize(textSize);
		cancelButton.setText(R.string.dialog_cancel);
		cancelButton.setTag("cancel");
		cancelButton.setOnClickListener(buttonListener);
		leftlayout.addView(cancelButton);
		
		layout.addView(leftlayout);
		setContentView(layout);
	}
	
	/**
	 * Field initializers run in textual order before the constructor body, so these listeners are
	 * set even though they are declared after the code that uses them.
	 */
	private View.OnClickListener buttonListener = new ButtonClickListener(this);
	private TextWatcher cashWatcher = new CashTextWatcher(this);
}
