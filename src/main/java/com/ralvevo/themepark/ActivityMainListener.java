package com.ralvevo.themepark;

/**
 * Forwards onLogoutFinish() to the activity's loggedOutCallback and holds no other state.
 */
final class ActivityMainListener implements com.social.facebook.LogoutListener {
	final ActivityMain activity;

	ActivityMainListener(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public final void onLogoutFinish() {
		this.activity.loggedOutCallback();
	}
}
