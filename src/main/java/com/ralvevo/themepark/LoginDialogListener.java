/*
 * Turns the outcome of the Facebook login dialog into SessionEvents calls. Completion reports
 * login success, while a Facebook error, a dialog error and a cancel all report a login error, the
 * cancel with the fixed text "Action Canceled", so auth listeners see cancelling as a failed
 * login.
 */
package com.ralvevo.themepark;

import android.os.Bundle;
import android.util.Log;

import com.social.facebook.DialogError;
import com.social.facebook.DialogListener;
import com.social.facebook.FacebookError;
import com.social.facebook.SessionEvents;

final class LoginDialogListener implements DialogListener {
	
	final FacebookHelper helper;
	
	LoginDialogListener(FacebookHelper helper) {
		super();
		this.helper = helper;
	}

	@Override
	public final void onComplete(Bundle values) {
		// the values hold the access token, so they are not logged
		Log.d("ThemePark", "LoginDialogListener. onComplete");
		SessionEvents.onLoginSuccess();
	}

	@Override
	public final void onFacebookError(FacebookError e) {
		Log.d("ThemePark", "LoginDialogListener. onFacebookError " + e.toString());
		SessionEvents.onLoginError(e.getMessage());
	}

	@Override
	public final void onError(DialogError e) {
		Log.d("ThemePark", "LoginDialogListener. onError " + e.toString());
		SessionEvents.onLoginError(e.getMessage());
	}

	@Override
	public final void onCancel() {
		Log.d("ThemePark", "LoginDialogListener. onCancel.");
		SessionEvents.onLoginError("Action Canceled");
	}

}
