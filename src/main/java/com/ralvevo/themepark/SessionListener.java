/*
 * Keeps the stored Facebook session in step with session events: auth success saves the token,
 * logout finish wipes it, and auth failures are only logged.
 */
package com.ralvevo.themepark;

import android.util.Log;

import com.social.facebook.AuthListener;
import com.social.facebook.LogoutListener;

final class SessionListener implements AuthListener, LogoutListener {
	
	final FacebookHelper helper;
	
	SessionListener(FacebookHelper helper) {
		super();
		this.helper = helper;
	}

    @Override
    public final void onAuthSucceed() {
    	helper.saveSession();
    }

    @Override
    public final void onAuthFail(String error) {
        Log.d("ThemePark", "SessionListener. onAuthFail " + error.toString());
    }
    
    @Override
    public final void onLogoutFinish() {
    	helper.clearSession();
    }
    
}
