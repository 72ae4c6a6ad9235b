// Stand-in for the Facebook Android SDK's AsyncFacebookRunner.RequestListener (obfuscated as com.a.a.c).
package com.social.facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface RequestListener {

	void onComplete(String response, Object state);

	void onIOException(IOException e);

	void onFileNotFoundException(FileNotFoundException e);

	void onMalformedURLException(MalformedURLException e);

	void onFacebookError(FacebookError e);
}
