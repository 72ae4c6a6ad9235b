/*
 * Wraps a Facebook client for the game. It restores a stored access token from the
 * "facebook-session" preferences, adds auth and logout listeners to SessionEvents, runs login
 * through a Handler-posted LoginRunnable and sends FQL queries on RequestThread workers. Profile
 * pictures use a two-step handshake: getPicture records at most one pending user id, loadPicture
 * then reads that id from a local file or starts a ProfilePictureFetcher thread, and cachePicture
 * stores the result and clears the pending id so the next request can start.
 */
package com.ralvevo.themepark;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.social.facebook.AsyncFacebookRunner;
import com.ralvevo.themepark.AuthListener;
import com.social.facebook.Facebook;
import com.social.facebook.LogoutListener;
import com.social.facebook.RequestListener;
import com.social.facebook.SessionEvents;

import java.io.File;
import java.util.HashMap;

public final class FacebookHelper {
	
	/* === Constants === */
	
	static String fqlUrl = "https://api.facebook.com/method/fql.query";
	
	public static int MODE_NONE = 0;
	public static int QUERY_APP_FRIENDS = 1;
	public static int MODE_PICTURE = 2;
	public static int MODE_FEED = 6;
	
	/* === Fields === */
	
	Application application = null;
	Activity activity = null;
	Handler handler = null;
	
	// core facebook
	Facebook facebook = null;
	String[] permissions = null;
	
	// listeners
	private static boolean sessionListening = false;
	private SessionListener sessionListener = null;
	private AuthListener authListener = null;
	private LogoutListener logoutListener = null;
	private RequestListener requestListener = null;
		
	// picture loading
	private volatile long pendingPictureId = 0; // also doubles as a lock
	private boolean loadingPicture = false;
	private float pictureScale = 0.0f;
	private HashMap pictureCache = new HashMap();

	
	/* === Lifecycle === */
	
	public FacebookHelper(Application application, Activity activity) {
		super();
		this.application = application;
		this.activity = activity;
		// The Handler is bound to the thread that builds the helper, so posted login and logout
		// work runs there.
		this.handler = new Handler();
		this.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		
		// restore the stored session
		SharedPreferences session = application.getSharedPreferences("facebook-session", 0);
		// saveSession writes the same keys, so a token saved there is picked up by the next helper
		// built; missing values give a null token and a 0 expiry.
		this.facebook.setAccessToken(session.getString("access_token", null));
		this.facebook.setAccessExpires(session.getLong("expires_in", 0));
		this.facebook.isSessionValid();
		
		// Static flag: when set, each helper's SessionListener saves the session on auth success
		// and clears it when logout finishes.
		if (sessionListening) {
			this.sessionListener = new SessionListener(this);
			SessionEvents.addAuthListener(this.sessionListener);
			SessionEvents.addLogoutListener(this.sessionListener);
		}
	}


	/* === Listeners === */
	
	public final void setListeners(AuthListener authorizeHandler, LogoutListener logoutHandler, RequestListener requestHandler) {
		// Both listeners join the global SessionEvents lists and removeListeners takes them out
		// again; the request listener is only kept here for sendQuery.
		this.authListener = authorizeHandler;
		this.logoutListener = logoutHandler;
		SessionEvents.addAuthListener(this.authListener);
		SessionEvents.addLogoutListener(this.logoutListener);
		this.requestListener = requestHandler;
	}
	
	public final void removeListeners() {
		
		if (sessionListening) {
			SessionEvents.removeAuthListener(sessionListener);
			SessionEvents.removeLogoutListener(sessionListener);
		}
		
		if (this.authListener != null) {
			SessionEvents.removeAuthListener(this.authListener);
			this.authListener = null;
		}
		if (this.logoutListener != null) {
			SessionEvents.removeLogoutListener(this.logoutListener);
			this.logoutListener = null;
		}
	}
	
	public final Facebook getFacebook() {
		return facebook;
	}
	

	/* === Authentication === */
	
	public final boolean isLoggedIn() {
		return facebook.isSessionValid();
	}
	
	public final void authorizePublish() {
		// Replaces any earlier permission list; LoginRunnable reads this field when it runs on the
		// handler's thread.
		permissions = new String[]{"publish_stream"};
		handler.post(new LoginRunnable(this));
	}
	
	public final void logout() {
        // Nothing happens without a valid session; otherwise listeners hear the logout begin now,
        // and PostDialogListener reports the finish once the async logout completes.
        if (facebook.isSessionValid()) {
            SessionEvents.onLogoutBegin();
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
            asyncRunner.logout(activity, new PostDialogListener(this));
        }
	}
	

	/* === Session === */
	
	public final String saveSession() {
		SharedPreferences.Editor editor = activity.getSharedPreferences("facebook-session", 0).edit();
		editor.putString("access_token", facebook.getAccessToken());
		editor.putLong("expires_in", facebook.getAccessExpires());
		editor.commit();
		return facebook.getAccessToken();
	}
	
	public final void clearSession() {
		SharedPreferences session = activity.getSharedPreferences("facebook-session", 0);
		SharedPreferences.Editor editor = session.edit();
		editor.clear();
		editor.commit();
	}
	
	
	/* === Requests === */
	
	public final void sendQuery(String query, int requestCode) {
		Bundle parameters = new Bundle();
		parameters.putString("query", query);
		
		String url = fqlUrl;
		RequestListener requestListener = this.requestListener;
		RequestState state = new RequestState(requestCode);
		
		// Without a request listener the query is dropped, since nothing would receive the
		// response.
		if (requestListener != null) {
		    Thread thread = new RequestThread(this, parameters, url, "GET", requestListener, state);
		    thread.setName("fb_async_request");
		    thread.start();
		}
	}
	
	
	/* === Pictures === */
	
	public final void clearPictureCache() {
		synchronized (pictureCache) {
			pictureCache.clear();
		}
	}
	
	/**
	 * Returns the cached bitmap, or null when the id is not positive, the picture is not cached,
	 * or another load is still pending, even if this id is cached. On a miss with nothing pending
	 * it records the id and scale for loadPicture to act on.
	 */
	public final Bitmap getPicture(long userId, float scale) {
		Bitmap cached = null;
		
		// no loading pending
		if (pendingPictureId == 0) {
	
			// valid id
			if (userId > 0) {
	
				// already cached
				synchronized (pictureCache) {
					cached = (Bitmap) pictureCache.get(userId);
					if (cached != null)
						return cached;
				}
	
				// store the id for loading
				pendingPictureId = userId;
				pictureScale = scale;
			}
		}

		return cached;
	}
	
	public final void loadPicture() {
		
		// Acts only while an id is pending and no fetcher is running, so calling it every frame
		// starts at most one fetch.
		if (pendingPictureId != 0 && ! loadingPicture) {
		
			// check for the file locally
			String fileName = application.getFilesDir() + "/fb_picture_" + pendingPictureId;
			// Pictures are stored as fb_picture_<id> in the app's files directory; a local file is
			// decoded on the calling thread, and an out-of-memory failure leaves the picture null.
			File local = new File(fileName);
			if (local.exists()) {
				
				Bitmap picture = null;
				try {
					picture = BitmapFactory.decodeFile(fileName);
				} catch (OutOfMemoryError e) {
					// fail to get the profile
				}
				cachePicture(pendingPictureId, picture);
				
			} else {
				// Stays true until cachePicture resets it, which keeps loadPicture from starting a
				// second fetcher.
				loadingPicture = true;
				ProfilePictureFetcher fetcher = new ProfilePictureFetcher(this, pendingPictureId, pictureScale);
				fetcher.setName("fb_async_picture");
				fetcher.start();
			}
			
		}
	}
	
	public final void cachePicture(long userId, Bitmap bitmap) {
		// assign the new bitmap to the cache
		if (bitmap != null) {
			synchronized (pictureCache) {
				pictureCache.put(userId, bitmap);
			}
			
		// bitmap is not available right now
		} else {
			// A null result blocks the calling thread for 2 s before the pending id is released,
			// which delays the next picture request.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		
		// we can move on now
		pendingPictureId = 0;
		loadingPicture = false;
	}
	
	
}
