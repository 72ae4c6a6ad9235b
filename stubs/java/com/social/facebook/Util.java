// Stand-in for the Facebook Android SDK's Util (obfuscated as com.a.a.r): no Graph/FQL server, so every query finds no rows.
package com.social.facebook;

import android.os.Bundle;

import java.io.IOException;

public final class Util {

	// The stand-in knows no Facebook users, so an FQL query answers an empty JSON array.
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		return "[]";
	}
}
