/*
 * Turns an OK or Cancel tap in an InputDialog into the dialog's result. onClick reads the tapped
 * view's string tag. On "ok" it climbs from the button to its row and then to the dialog's root
 * layout, passes that root to saveResult and dismisses; any other string tag cancels, and a
 * missing or non-string tag does nothing. saveResult sets dialog.result to a fresh Bundle and, by
 * dialogType, copies in the entry or the checked choice found through the tags that buildLayout
 * set, so InputDialog.onStop can pass it on.
 */
package com.ralvevo.themepark;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class ButtonClickListener implements View.OnClickListener {
	final InputDialog dialog;

	ButtonClickListener(InputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		Object tag = v.getTag();
		// A missing or non-string tag falls through, so the dialog stays open.
		if (tag != null && tag instanceof String) {
			String buttonTag = (String) tag;
			if (buttonTag.compareTo("ok") == 0) {
				// the button row sits inside the dialog's root layout
				ViewParent layout = v.getParent();
				if (layout != null) {
					ViewParent bigLayout = layout.getParent();
					if (bigLayout != null && bigLayout instanceof ViewGroup) {
						ViewGroup content = (ViewGroup) bigLayout;
						saveResult(content);
					}
				}
				// The dialog is dismissed even when the root layout cannot be reached; result then
				// keeps its earlier value, which is null from the constructor.
				dialog.dismiss();
			} else if (buttonTag.compareTo("cancel") == 0) {
				dialog.cancel();
			} else {
				// An unexpected tag is handled like Cancel, so result is not rebuilt.
				dialog.cancel();
			}
		}
	}

	private void saveResult(ViewGroup content) {
		if (content != null) {
			// The Bundle is created on every OK, so OK always reports a non-null result. Types
			// with no section below (default, issued code, other) report it empty.
			dialog.result = new Bundle();
			if (dialog.dialogType == InputDialog.TYPE_CASH_INPUT) {
				View editText = content
						.findViewWithTag("edit_text");
				if (editText != null && editText instanceof EditText) {
					EditText cashText = (EditText) editText;
					int inputCash = ParkUtils.parseIntOrZero(cashText.getText()
							.toString());
					dialog.result.putInt("input_cash", inputCash);
				}
			}

			if (dialog.dialogType == InputDialog.TYPE_LEAVE_MESSAGE) {
				View editText = content
						.findViewWithTag("edit_text");
				if (editText != null && editText instanceof EditText) {
					EditText messageText = (EditText) editText;
					Editable editable = messageText.getText();
					dialog.result.putString("input_board", editable.toString());
				}
			}

			if (dialog.dialogType == InputDialog.TYPE_NAME_CHANGE) {
				View editText = content
						.findViewWithTag("edit_text");
				if (editText != null && editText instanceof EditText) {
					EditText nameText = (EditText) editText;
					String nameChange = nameText.getText().toString();
					// Names shorter than two characters are dropped, and the Bundle then has no
					// "player_name" key.
					if (nameChange.length() >= 2) {
						dialog.result.putString("player_name", nameChange);
					}
				}
			}

			if (dialog.dialogType == InputDialog.TYPE_FRIEND_SEARCH) {
				View editText = content
						.findViewWithTag("edit_text");
				if (editText != null && editText instanceof EditText) {
					EditText iDText = (EditText) editText;
					String searchText = iDText.getText().toString();
					if (searchText.length() >= 2) {
						dialog.result.putString("search_text", searchText);
					}
				}
			}

			if (dialog.dialogType == InputDialog.TYPE_RECOVER_SELECT) {
				View radioGroup = content.findViewWithTag("radiogroup_select");
				if (radioGroup != null && radioGroup instanceof RadioGroup) {
					RadioGroup group = (RadioGroup) radioGroup;
					// Only the first checked button's tag is stored. With no button checked,
					// "recover_member_sid" is absent. The break ends the scan at the checked
					// button even when its tag is null.
					for (int i = 0; i < group.getChildCount(); i++) {
						View child = group.getChildAt(i);
						if (child instanceof RadioButton) {
							RadioButton childButton = (RadioButton) child;
							if (childButton.isChecked()) {
								Object memberSid = childButton.getTag();
								if (memberSid != null) {
									dialog.result.putString(
											"recover_member_sid",
											memberSid.toString());
								}
								break;
							}
						}
					}
				}
			}

			if (dialog.dialogType == InputDialog.TYPE_RECOVERY_CODE_APPLY) {
				View editText = content
						.findViewWithTag("edit_text");
				if (editText != null && editText instanceof EditText) {
					EditText codeApplyText = (EditText) editText;
					String recoveryCode = codeApplyText.getText().toString();
					// An empty code leaves "recovery_code" out of the Bundle.
					if (recoveryCode.length() > 0) {
						dialog.result.putString("recovery_code", recoveryCode);
					}
				}
			}

			if (dialog.dialogType == InputDialog.TYPE_PHOTO_CHOOSE) {
				View radioGroup = content.findViewWithTag("radiogroup_photo");
				if (radioGroup != null && radioGroup instanceof RadioGroup) {
					RadioGroup group = (RadioGroup) radioGroup;
					for (int i = 0; i < group.getChildCount(); i++) {
						View child = group.getChildAt(i);
						if (child instanceof RadioButton) {
							RadioButton childButton = (RadioButton) child;
							// Same scan as the recover list: the first checked button's tag,
							// "input_camera" or "input_album", becomes "photo_input".
							if (childButton.isChecked()) {
								Object inputType = childButton.getTag();
								if (inputType != null) {
									dialog.result.putString("photo_input",
											inputType.toString());
								}
								break;
							}
						}
					}
				}
			}
		}
	}
}
