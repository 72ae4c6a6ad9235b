/*
 * Raises the logout-finish event in SessionEvents when run; PostDialogListener posts it to the
 * helper's handler.
 */
package com.ralvevo.themepark;

import com.social.facebook.SessionEvents;

final class PostCompleteRunnable implements Runnable {
	
	final PostDialogListener parentListener;
	
	PostCompleteRunnable(PostDialogListener parent) {
		super();
		this.parentListener = parent;
	}

	@Override
	public final void run() {
		SessionEvents.onLogoutFinish();
	}
	
}
