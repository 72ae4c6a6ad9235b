/*
 * Worker thread that makes one HTTP request through the Facebook Util helper and reports the
 * outcome to a RequestListener. On success it passes the caller's state object along; each of the
 * three IOException kinds goes to its own callback. FacebookHelper.sendQuery builds the parameters
 * and starts it.
 */
package com.ralvevo.themepark;

import android.os.Bundle;

import com.social.facebook.RequestListener;
import com.social.facebook.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class RequestThread extends Thread {

	final FacebookHelper helper;
	private final Bundle params;
	private final String url;
	private final String httpMethod;
	private final RequestListener callback;
	private final Object callbackState;

	RequestThread(FacebookHelper helper, Bundle params, String url, String httpMethod, RequestListener callback, Object callbackState) {
		super();
		this.helper = helper;
		this.params = params;
		this.url = url;
		this.httpMethod = httpMethod;
		this.callback = callback;
		this.callbackState = callbackState;
	}

	@Override
	public final void run() {
		try {
			// request a JSON response
			params.putString("format", "json");
			// The token is added only while the session is valid, so an expired session sends the
			// query without one; these puts change the caller's Bundle.
			if (helper.facebook.isSessionValid())
				params.putString("access_token", helper.facebook.getAccessToken());
			String resp = Util.openUrl(url, httpMethod, params);
			// The listener is called on this worker thread, not on the handler's thread.
			callback.onComplete(resp, callbackState);
			
		} catch (FileNotFoundException e) {
			callback.onFileNotFoundException(e);
			
		} catch (MalformedURLException e) {
			callback.onMalformedURLException(e);
			
		} catch (IOException e) {
			callback.onIOException(e);
		}
	}

}
