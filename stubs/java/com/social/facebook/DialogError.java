// Stand-in for the Facebook Android SDK's DialogError.
package com.social.facebook;

public class DialogError extends Throwable {
}
