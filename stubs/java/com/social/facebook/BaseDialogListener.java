// Stand-in for the Facebook Android SDK example's base request listener: errors are dropped, subclasses handle completion.
package com.social.facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseDialogListener implements RequestListener {

	public void onIOException(IOException e) {
	}

	public void onFileNotFoundException(FileNotFoundException e) {
	}

	public void onMalformedURLException(MalformedURLException e) {
	}

	public void onFacebookError(FacebookError e) {
	}
}
