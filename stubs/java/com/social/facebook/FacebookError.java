// Stand-in for the Facebook Android SDK's FacebookError (obfuscated as com.a.a.i).
package com.social.facebook;

public class FacebookError extends RuntimeException {
}
