package com.ralvevo.themepark;

/**
 * Forwards b() to the activity's loggedOutCallback and holds no other state.
 */
final class ActivityMainListener implements com.a.a.q {
	final ActivityMain activity;

	ActivityMainListener(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public final void b() {
		this.activity.loggedOutCallback();
	}
}
