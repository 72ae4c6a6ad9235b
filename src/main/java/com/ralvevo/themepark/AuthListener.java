package com.ralvevo.themepark;

/**
 * Facebook login listener that stores the session and sends the token after a login, and shows
 * the failure alert otherwise.
 */
final class AuthListener implements com.social.facebook.AuthListener {
	final ActivityMain activity;

	AuthListener(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public final void onAuthSucceed() {
		ActivityMain.onFacebookLogin(this.activity);
		this.activity.sendFacebookToken();
	}

	@Override
	public final void onAuthFail(String error) {
		this.activity.showAlert(this.activity.facebookAuthFailText, false);
	}
}
