// Stand-in for the Facebook Android SDK example's SessionEvents.LogoutListener (obfuscated as com.a.a.q).
package com.social.facebook;

public interface LogoutListener {

	void onLogoutFinish();
}
