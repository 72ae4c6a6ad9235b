// Stand-in for the Facebook Android SDK example's SessionEvents.AuthListener (obfuscated as com.a.a.p).
package com.social.facebook;

public interface AuthListener {

	void onAuthSucceed();

	void onAuthFail(String error);
}
