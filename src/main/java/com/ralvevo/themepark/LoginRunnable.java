/*
 * Starts the Facebook authorize flow with the helper's activity and current permission list, run
 * on the helper's handler thread after authorizePublish posts it.
 */
package com.ralvevo.themepark;

final class LoginRunnable implements Runnable {
	
	final FacebookHelper facebookHelper;
	
	LoginRunnable(FacebookHelper helper) {
		super();
		this.facebookHelper = helper;
	}

	@Override
	public final void run() {
		
		// A garbage collection is requested first; if authorize still runs out of memory the error
		// is swallowed and no login event is sent.
		System.gc();
		try {
			facebookHelper.facebook.authorize(facebookHelper.activity, facebookHelper.permissions, new LoginDialogListener(facebookHelper));
		} catch (java.lang.OutOfMemoryError e) {
			// ignore
		}
		
	}
	
}
