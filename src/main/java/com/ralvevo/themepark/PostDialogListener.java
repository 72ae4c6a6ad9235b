/*
 * Receives the async logout result and posts a PostCompleteRunnable to the helper's Handler, so
 * the logout-finish event is raised on that handler's thread.
 */
package com.ralvevo.themepark;

import com.social.facebook.BaseDialogListener;

final class PostDialogListener extends BaseDialogListener {
	
	final FacebookHelper helper;
	
	PostDialogListener(FacebookHelper helper) {
		super();
		this.helper = helper;
	}
	
	@Override
	public final void onComplete(String response, Object state) {
		helper.handler.post(new PostCompleteRunnable(this));
	}
	
}
