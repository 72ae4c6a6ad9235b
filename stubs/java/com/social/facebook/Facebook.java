// Stand-in for the Facebook Android SDK's Facebook session (obfuscated as com.a.a.f); sign-in completes locally with a new token.
package com.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	// No login dialog: the session gets a new token that never expires, and the listener is called on this thread.
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString());
		values.putString("expires_in", "0");
		setAccessToken(values.getString("access_token"));
		setAccessExpires(0);
		listener.onComplete(values);
	}

	// authorize starts no activity, so there is no result to take.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
